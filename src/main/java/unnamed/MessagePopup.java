/*
 * Shows a text box centred on screen, sized to its text and capped to fit the screen, as a Panel.
 * handleKey closes it when a key is taken or the 0 key is held, or else once timeoutMs has passed
 * since push.
 */
package unnamed;

import game.GameCore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessagePopup extends Panel {
    private String text = null;
    private long timeoutMs = -1L;
    private long shownAt = 0L;

    public MessagePopup(final String text, final long timeoutMs) {
        this.timeoutMs = timeoutMs;
        this.text = text;
        // Example: on a 240-pixel screen the width cap is 210; text 100 wide with a border offset
        // of 6 gives a width of 112.
        int innerWidth = GameCore.screenWidth - 30;
        final int w = DrawUtil.measureFormattedWidth(text) + (Panel.borderOffsetX << 1);
        if (w < innerWidth) {
            innerWidth = w;
        }
        // The 6 is 3 pixels of padding above and below the text. Lines past maxLines still count,
        // but the box stops growing at maxLines.
        final int maxLines = (GameCore.screenHeight - 30 - 6) / DrawUtil.lineHeight;
        final int lineCount = DrawUtil.countLines(text, innerWidth - 12);
        int boxHeight;
        if (lineCount > maxLines) {
            boxHeight = maxLines * DrawUtil.lineHeight + 6;
        } else {
            boxHeight = lineCount * DrawUtil.lineHeight + 6;
        }
        this.x = (GameCore.screenWidth - innerWidth) / 2;
        this.y = GameCore.screenHeight / 2 - boxHeight / 2;
        this.width = innerWidth;
        this.height = boxHeight;
    }

    @Override
    public final void push() {
        super.push();
        // The timeout is measured from this moment, not from construction.
        this.shownAt = System.currentTimeMillis();
    }

    @Override
    public final boolean handleKey(final int key, final int held) {
        // With no key taken and the 0 key not held, the popup closes only once the timeout has passed;
        // -1 means it never times out. A key taken, or the 0 key held, closes it at once.
        if (key == 0 && held != Canvas.KEY_NUM0) {
            if (this.timeoutMs != -1L && this.shownAt + this.timeoutMs < System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final void paint(final Graphics graphics, final int left, final int top) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // The text is clipped to the box, so lines beyond the capped height are cut off.
        graphics.clipRect(this.x, this.y, this.width, this.height);
        drawGradient(graphics, Colors.boxColors[0], Colors.boxColors[1], this.x, this.y, this.width, this.height);
        DrawUtil.drawFormattedText(graphics, this.text, Colors.textColor, top + 3, left + Panel.borderOffsetX, top + 3, this.width - (Panel.borderOffsetX << 1), this.height - 6);
        this.paint(graphics);
        // Restores the caller's clip saved above.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
