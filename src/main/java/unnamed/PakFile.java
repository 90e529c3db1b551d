package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An archive of named files. Format: a big-endian short count, then for each entry a UTF name,
 * an int length and that many bytes.
 */
public final class PakFile {
	private Hashtable entries = new Hashtable();

	/**
	 * Returns null when the archive is missing or unreadable.
	 */
	public static PakFile open(final String path) {
		final InputStream input = PakFile.class.getResourceAsStream(path);
		if (input == null) return null;
		try {
			final DataInputStream data = new DataInputStream(input);
			final PakFile pak = new PakFile();
			// A zero or negative count reads no entries and yields an empty archive.
			for (int count = data.readShort(); count > 0; count--) {
				final String name = data.readUTF();
				// A negative length throws and is caught below, so the whole archive comes back
				// null.
				final byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				// A repeated name replaces the earlier entry.
				pak.entries.put(name, bytes);
			}
			return pak;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success, failure and early return alike.
			DrawUtil.closeInput(input);
		}
	}

	/**
	 * The entry's bytes, shared with the archive; null for a missing entry.
	 */
	public final byte[] readFile(final String name) {
		return (byte[]) this.entries.get(name);
	}

	/**
	 * Decodes an image entry; null for a missing entry.
	 */
	public final Image getImage(final String name) {
		final byte[] bytes = this.readFile(name);
		if (bytes == null) return null;
		return Image.createImage(bytes, 0, bytes.length);
	}

	public final void close() {
		// After this, every readFile returns null.
		this.entries.clear();
	}
}
