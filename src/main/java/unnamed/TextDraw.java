package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static text drawing in the current font of the Graphics.
 */
public final class TextDraw {
	/**
	 * Draws the text in textColor over a one-pixel outline in outlineColor.
	 */
	public static void drawText(final Graphics g, final int textColor, final int outlineColor, final String text, final int x, final int y, final int anchor) {
		// The outline is the text drawn at four one-pixel offsets. It comes first so the text
		// drawn last covers its center.
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		// Leaves the Graphics colour set to textColor.
		drawText(g, textColor, text, x, y, anchor);
	}

	/**
	 * Draws the text in one colour.
	 */
	public static void drawText(final Graphics g, final int color, final String text, final int x, final int y, final int anchor) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
