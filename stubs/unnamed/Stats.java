package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import game.MainMIDlet;

/**
 * Stands in for the operator SDK's billing, account and score service. There is no such service
 * here: billing answers unpaid unless a test sets paid, sign-in signs a player in on this machine
 * and every score is taken; the stats upload goes to Stats.server (stubs/ScoreServer.java).
 */
public final class Stats {
	/** Set only by a test: then purchase answers paid. */
	public static boolean paid = false;
	/** The signed-in account; [2] is its key, empty while nobody is signed in. */
	public static String[] account = new String[] { "", "", "" };
	/** Where Action sends the stats upload: the JAD property Score-Server, else this machine. */
	public static String server = serverSetting();

	private static String serverSetting() {
		String url = MainMIDlet.instance == null ? null : MainMIDlet.instance.getAppProperty("Score-Server");
		return url == null ? "http://localhost:8081" : url;
	}

	public static boolean purchase(MIDlet midlet, Displayable display, String itemKey, String gameCode, String itemCode, String price, int timeout) {
		return paid;
	}

	public static void report(String itemCode, int result) {
	}

	/**
	 * Signs in through register when nobody is signed in; then the score is taken.
	 */
	public static boolean submitScore(MIDlet midlet, Displayable display, String gameCode, String score, String text) {
		if (account[2].length() == 0) {
			register(midlet, display, gameCode);
		}
		return true;
	}

	public static String[] getAccount() {
		return account;
	}

	/**
	 * Signs a player in on this machine: the account is filled, its key included.
	 */
	public static void register(MIDlet midlet, Displayable display, String gameCode) {
		account = new String[] { "local", "Player", "local-key" };
	}
}
