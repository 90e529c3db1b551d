package unnamed;

/**
 * The game's texts, looked up by id. Each language has its own resource "/text<n>.dat" in the
 * format of {@link DrawUtil#readStringArray}: a big-endian short count, then that many UTF strings.
 */
public final class StringTable {
	/** Index of the language whose file load() reads. */
	public static int language = 0;
	/**
	 * Empty until load succeeds, so every get returns "" before then.
	 */
	private static String[] strings = new String[0];

	/**
	 * A missing or unreadable file leaves the table as it was.
	 */
	public static void load() {
		// For example, language 1 reads "/text1.dat".
		final String[] table = DrawUtil.readStringArray("/text" + language + ".dat");
		if (table != null) strings = table;
	}

	/**
	 * An id the table does not hold gives the empty string.
	 */
	public static String get(final int id) {
		if (id < 0 || id >= strings.length) return "";
		return strings[id];
	}
}
