package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.GameCore;

/**
 * Draws one-line text in one colour and font into the game frame (GameCore.frameGraphics). Unlike
 * Graphics.drawString it also takes VCENTER.
 */
public final class TextRenderer {
	private int color;
	private Font font = DrawUtil.defaultFont;

	public TextRenderer(int color) {
		this.color = color;
	}

	public final void setFont(Font font) {
		this.font = font;
	}

	public final void drawText(String text, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			// MIDP drawString does not accept VCENTER, so it is swapped for TOP and y raised by
			// half the font height, e.g. 8 px for a 16 px font.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= this.font.getHeight() / 2;
		}
		GameCore.frameGraphics.setFont(this.font);
		GameCore.frameGraphics.setColor(this.color);
		GameCore.frameGraphics.drawString(text, x, y, anchor);
	}
}
