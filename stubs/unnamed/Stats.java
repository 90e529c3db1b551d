package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import game.MainMIDlet;

/**
 * Stands in for the operator SDK's billing, account and score service. There is no such service
 * here: billing answers unpaid and nobody is signed in, unless a test sets paid or account.
 */
public final class Stats {
	/** Set only by a test: then purchase answers paid. */
	public static boolean paid = false;
	/** The signed-in account; [2] is its key, empty while nobody is signed in. Set only by a test. */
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
	 * A score counts as submitted only for a signed-in account.
	 */
	public static boolean submitScore(MIDlet midlet, Displayable display, String gameCode, String score, String text) {
		return account[2].length() > 0;
	}

	public static String[] getAccount() {
		return account;
	}

	/**
	 * There is no sign-in here, so the account stays as it is.
	 */
	public static void register(MIDlet midlet, Displayable display, String gameCode) {
	}
}
