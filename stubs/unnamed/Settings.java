package unnamed;

/**
 * Stands in for the phone's key-code settings, whose entries [2] and [3] name the soft keys. The
 * MicroEmulator phone sends the standard -6 and -7 for them, so there is nothing to remap: null.
 */
public final class Settings {
	public static String[] loadKeyCodes() {
		return null;
	}
}
