package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.PhoneRunner;

/**
 * The string table, the colour table, the pak archives and the PNG checksum, read from the files
 * the game ships.
 */
@RunWith(PhoneRunner.class)
public class FoundationTest {
	@Test
	public void theStringTableLoadsTheChosenLanguage() {
		AssetLoader.applyLanguage(0);
		final String english = StringTable.get(125);
		// Entry 125 is read in English before the switch, so the comparison shows that language 1
		// replaced the table's text.
		AssetLoader.applyLanguage(1);
		assertFalse(english.length() == 0);
		assertFalse(english.equals(StringTable.get(125)));
		// Index 1000 is expected to give an empty string, not an exception.
		assertEquals("", StringTable.get(1000));
	}

	@Test
	public void theColourTableReadsTheWholeFile() throws Exception {
		final InputStream stream = "".getClass().getResourceAsStream("/ao_color.dat");
		Colors.load(new DataInputStream(stream));
		// read() gives -1 at the end of the stream, so -1 + 1 = 0 shows the load consumed the
		// whole file.
		assertEquals(0, stream.read() + 1);
		assertEquals(3, Colors.barColorsB.length);
	}

	@Test
	public void aPakEntryReadsBackAsTheImageItHolds() {
		final PakFile pak = PakFile.open("/cache.pak");
		final Image border = pak.getImage("border.png");
		assertEquals(4, border.getWidth());
		// A missing entry and a missing archive both give null rather than throwing.
		assertNull(pak.readFile("missing.png"));
		assertNull(PakFile.open("/missing.pak"));
	}

	@Test
	public void theChecksumIsThePngChunkCrc() {
		final byte[] png = DrawUtil.readResource("/title.png");
		assertNotNull(png);
		// The IHDR chunk: its type starts at byte 12 and its 13 data bytes are followed by the CRC.
		final int stored = (png[29] & 255) << 24 | (png[30] & 255) << 16 | (png[31] & 255) << 8 | png[32] & 255;
		// The CRC covers the 4 type bytes and 13 data bytes, 17 in all, so it sits at 12 + 17 = 29
		// to 32, big-endian, each byte masked to undo sign extension.
		assertEquals(stored, Checksum.crc(png, 12, 17));
	}
}
