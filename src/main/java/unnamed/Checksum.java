package unnamed;

/**
 * The CRC-32 that PNG chunks and zlib use: reflected polynomial 0xEDB88320, initial value and
 * final XOR 0xFFFFFFFF.
 */
public final class Checksum {
	private static int[] table;

	public static int crc(final byte[] buf, final int off, final int len) {
		// The table is built on the first call and kept; each entry is the CRC of one byte value
		// after eight shift steps.
		if (table == null) {
			final int[] t = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				t[n] = c;
			}
			table = t;
		}
		int c = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			c = table[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
		}
		return c ^ 0xFFFFFFFF;
	}
}
