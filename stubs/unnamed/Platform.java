package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stands in for the SDK's phone checks: the one that picks GameCore's display path and the one
 * that says whether the operator's online services are there. The MicroEmulator phone is
 * double-buffered (the ScreenshotBuffer path); the JAD property Double-Buffer: false selects the
 * plain back-buffer image. The online services are there when the JAD property
 * Online-Services is true.
 */
public final class Platform {
	public static boolean isDoubleBufferPhone(MIDlet midlet) {
		return !"false".equals(midlet.getAppProperty("Double-Buffer"));
	}

	public static boolean hasOnlineServices(MIDlet midlet) {
		return "true".equals(midlet.getAppProperty("Online-Services"));
	}
}
