package game;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet MicroEmulator starts for the tests. It does nothing itself: it gives the tests a
 * phone (display, record stores, resources) in which they run the game's own classes.
 */
public final class PhoneMIDlet extends MIDlet {
	/**
	 * Empty: the tests start the game's MainMIDlet themselves through Phone.start.
	 */
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}
}
