package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The game's texts, looked up by id. Each language has its own resource "/text<n>.dat" in the
 * format of {@link DrawUtil#readStringArray}: a big-endian short count, then that many UTF strings.
 */
public final class StringTable {
	/** Index of the language whose file load() reads. */
	public static int language = 0;
	private static String[] strings = new String[0];

	/**
	 * A missing or unreadable file leaves the table as it was.
	 */
	public static void load() {
		InputStream input = StringTable.class.getResourceAsStream("/text" + language + ".dat");
		if (input == null) return;
		try {
			final DataInputStream data = new DataInputStream(input);
			final String[] table = new String[data.readShort()];
			for (int i = 0; i < table.length; i++) {
				table[i] = data.readUTF();
			}
			strings = table;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * An id the table does not hold gives the empty string.
	 */
	public static String get(final int id) {
		if (id < 0 || id >= strings.length) return "";
		return strings[id];
	}
}
