package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the operator SDK's "please wait" screen shown while a request runs. It draws
 * nothing, so the frame stays as it was.
 */
public final class WaitScreen {
	public static void draw(Graphics g) {
	}
}
