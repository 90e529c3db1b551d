package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the operator SDK's portal and SNS pages (more games, community pages, sharing a
 * screenshot). There are no such pages here: launch prints a line saying what it was asked to
 * open, opens nothing and returns at once.
 */
public final class Launcher {
	public static int mode = 0;
	/** The image a share sends; set by the caller around the share. */
	public static Image sharedImage = null;
	/** The page last opened; its cache holds what the page loaded. */
	public static Launcher current = null;
	public Hashtable cache = new Hashtable();
	/** What the last launch was asked to open (a url, or the game code), and the image it was handed. */
	public static String opened = null;
	public static Image shared = null;

	/**
	 * The SDK's choice of portal; nothing here depends on it.
	 */
	public static void setPlatform(byte value) {
	}

	/**
	 * Opens the page url of the portal, or shares sharedImage with the text given as gameCode.
	 */
	public static void launch(MIDlet midlet, Displayable display, String gameCode, int width, int height, int leftKey, int rightKey, String url) {
		open(url, sharedImage == null ? "open " + url : "share \"" + gameCode + "\" with a " + sharedImage.getWidth() + "x"
				+ sharedImage.getHeight() + " image through " + url);
	}

	/**
	 * Opens the portal's page for a game, or shares the title text.
	 */
	public static void launch(MIDlet midlet, Displayable display, String gameCode, String text, String kind, int width, int height, int leftKey, int rightKey) {
		open(gameCode, "open game " + gameCode + ", text \"" + text + "\"");
	}

	/** Records what a launch opened and prints the line saying so. */
	private static void open(String page, String line) {
		current = new Launcher();
		opened = page;
		shared = sharedImage;
		System.out.println("Launcher: " + line);
	}
}
