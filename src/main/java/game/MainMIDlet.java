/*
 * Starts and resumes the game: the first startApp builds the GameCore canvas, shows it and runs it
 * on a new thread; later calls resume the music, and pauseApp stops it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
	public static MainMIDlet instance = null;

	public MainMIDlet() {
		MainMIDlet.instance = this;
	}

	protected void destroyApp(final boolean unconditional) {
	}

	protected void pauseApp() {
		if (GameCore.instance != null) GameCore.instance.hideNotify();
	}

	protected void startApp() {
		if (GameCore.instance == null) {
			GameCore.instance = new GameCore();
			final Display display = Display.getDisplay(this);
			display.setCurrent(GameCore.instance);
			new Thread(GameCore.instance).start();
		} else {
			GameCore.instance.showNotify();
		}
	}
}
