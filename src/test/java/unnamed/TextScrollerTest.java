package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.GameCore;
import game.PhoneRunner;

/** The typewriter text of a scene, when it is longer than a screen. */
@RunWith(PhoneRunner.class)
public class TextScrollerTest {
	private static final int LINE = DrawUtil.lineHeight;

	@Test
	public void longTextStartsAtTheTopAndTurnsAWholePageAtATime() {
		GameCore.screenWidth = 176;
		GameCore.screenHeight = 208;
		// Integer division drops a partly fitting line, so this is the number of whole lines on a
		// screen.
		final int perPage = 208 / LINE;
		final StringBuffer text = new StringBuffer("MMMM");
		for (int i = 1; i < 3 * perPage; i++) {
			text.append("\nMMMM");
		}
		final TextScroller scroller = new TextScroller(text.toString());
		type(scroller, 4); // the first line
		assertTrue(inked(scroller, 0));
		type(scroller, 4 * (perPage + 1) + 2); // the second page's third line, half typed
		// Row 3 staying blank after the first page was fully typed shows a whole page was turned;
		// scrolling line by line would leave every row inked.
		assertTrue(inked(scroller, 0));
		assertTrue(inked(scroller, 2));
		assertFalse(inked(scroller, 3));
	}

	private static void type(final TextScroller scroller, final int ticks) {
		for (int i = 0; i < ticks; i++) {
			scroller.handleKey(0, 0);
		}
	}

	/** Whether anything is drawn in the given text row of the screen. */
	private static boolean inked(final TextScroller scroller, final int row) {
		final Image screen = Image.createImage(176, 208);
		scroller.paint(screen.getGraphics(), 0, 0);
		final int[] rgb = new int[176 * LINE];
		// Reads only the band of one text line, starting LINE pixels down per row.
		screen.getRGB(rgb, 0, 176, 0, row * LINE, 176, LINE);
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is masked off, so only a non-black colour counts as ink.
			if ((rgb[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}
}
