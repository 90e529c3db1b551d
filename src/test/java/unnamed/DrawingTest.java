package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.PhoneRunner;

/**
 * Where the panels, the item grid and the screen buffer put their pixels: each paints into an
 * image and the test reads the pixels back.
 */
@RunWith(PhoneRunner.class)
public class DrawingTest {
	private static final int RED = 0xFF0000;

	@Test
	public void theScreenBufferAndAPanelBorderLandWhereTheyAreAsked() {
		final Image screen = Image.createImage(40, 40);
		final ScreenshotBuffer buffer = new ScreenshotBuffer(10, 10);
		Panel.fillRect(buffer.getGraphics(), RED, 0, 0, 10, 10);
		// Drawn at (5, 20), the buffer's 10 rows cover y 20 to 29.
		buffer.drawTo(screen.getGraphics(), 5, 20);
		assertEquals("the buffer's bottom row at y 20 + 9", RED, pixel(screen, 9, 29));

		final Panel panel = new Panel() {
			public boolean handleKey(final int key, final int held) {
				return false;
			}

			public void paint(final Graphics g, final int left, final int top) {
			}
		};
		// A single red border colour, so the border is easy to find.
		Colors.borderColors = new int[] { RED };
		panel.x = 2;
		panel.y = 24;
		panel.width = 10;
		panel.height = 10;
		final Image bordered = Image.createImage(40, 40);
		panel.paint(bordered.getGraphics());
		assertEquals("the left edge at x 2, halfway down from y 24", RED, pixel(bordered, 2, 29));
	}

	@Test
	public void theLockedCellsScrollWithTheGrid() {
		final ItemGrid grid = new ItemGrid();
		grid.width = 132; // six cells of 22
		grid.height = 88; // four rows
		final Vector items = new Vector();
		// 36 items make six rows of six.
		for (int i = 0; i < 36; i++) {
			items.addElement("item");
		}
		grid.setItems(items);
		grid.overflow = 6; // the first row is free, the rest locked
		final Image screen = Image.createImage(140, 100);
		grid.paint(screen.getGraphics(), 0, 0);
		// the centres of the first cell of the top two rows on screen
		assertFalse(pixel(screen, 13, 13) == pixel(screen, 13, 35));
		// 56 is the key code of 8 (Canvas.KEY_NUM8), which moves the cursor down.
		for (int i = 0; i < 4; i++) {
			grid.handleKey(56); // the fourth press scrolls the view down a row
		}
		grid.paint(screen.getGraphics(), 0, 0);
		assertEquals("rows 1 and 2 on top are both locked", pixel(screen, 13, 35), pixel(screen, 13, 13));
	}

	private static int pixel(final Image image, final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped, so the colours compare as RGB.
		return rgb[0] & 0xFFFFFF;
	}
}
