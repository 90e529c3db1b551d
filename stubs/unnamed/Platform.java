package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the SDK's phone check that picks GameCore's display path. The MicroEmulator
 * phone is double-buffered (the ScreenshotBuffer path); the JAD property Double-Buffer: false
 * selects the plain back-buffer image.
 */
public final class Platform {
	public static boolean isDoubleBufferPhone(MIDlet midlet) {
		return !"false".equals(midlet.getAppProperty("Double-Buffer"));
	}
}
