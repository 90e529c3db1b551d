/*
 * A dialogue panel along the bottom of the screen: it wraps text into a three-row window and
 * scrolls it up one line per advance, next to an optional icon or portrait and under an optional
 * name label. Each constructor stores its inputs and calls layout() for the geometry. paint()
 * draws the text and records the renderer's result in truncated, which handleKey() reads next to
 * either scroll another line or return true. An optional popup tracks an anchor and is disposed,
 * with the images, on pop().
 */
package unnamed;

import game.GameCore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DialogueBox extends Panel {

    /**
     * Shared by every box; fixes the visible text rows and so the panel height.
     */
    private static int rows = 3;
    private String label = null;
    private Image icon = null;
    private Frame portrait = null;
    private int portraitWidth = 102;
    private int flags = 0;
    /**
     * Current top of the text, moved toward targetY; the two are equal whenever no scroll is in
     * progress.
     */
    private int textY = 0;
    private int targetY = 0;
    private int labelWidth = 0;
    private String text = null;
    private boolean truncated = false;
    private Positioned anchor = null;
    private Mover popup = null;

    public DialogueBox(String label, String text, int flags) {
        if (label != null) {
            this.label = label;
            this.labelWidth = DrawUtil.defaultFont.stringWidth(label);
        }

        this.text = text;
        this.flags = flags;
        this.layout();
    }

    public DialogueBox(String label, String text, Image icon, int flags) {
        if (label != null) {
            this.label = label;
            this.labelWidth = DrawUtil.defaultFont.stringWidth(label);
        }

        this.text = text;
        this.icon = icon;
        this.flags = flags;
        this.layout();
    }

    public DialogueBox(String label, String text, Frame portrait, int flags) {
        if (label != null) {
            this.label = label;
            this.labelWidth = DrawUtil.defaultFont.stringWidth(label);
        }

        this.text = text;
        this.portrait = portrait;
        this.flags = flags;
        this.layout();
    }

    private void layout() {
        // Height is 6 + rows * lineHeight, and y is screenHeight minus that height, so the box
        // sits flush with the bottom; with lineHeight 16 and screenHeight 320, height is 54, y is
        // 266 and textY starts at 269.
        this.y = GameCore.screenHeight - 6 - rows * DrawUtil.lineHeight;
        this.textY = this.y + 3;
        this.targetY = this.textY;
        this.width = GameCore.screenWidth;
        this.height = 6 + rows * DrawUtil.lineHeight;
    }

    private void drawLabelBox(Graphics graphics, int left, int top, int width, int height) {
        if (this.label != null && !"".equals(this.label)) {
            // drawRect covers width + 1 pixels, so passing width - 1 keeps fill and border within
            // width.
            fillRect(graphics, Colors.labelBackground, left, top, width - 1, height);
            graphics.setColor(Colors.labelBorder);
            graphics.drawRect(left, top, width - 1, height);
            TextDraw.drawText(graphics, Colors.labelText, Colors.labelShadow, this.label, left + 3, top + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Disposes the popup and drops the anchor and images.
     */
    public final void pop() {
        super.pop();
        this.anchor = null;
        if (this.popup != null) {
            this.popup.dispose();
            this.popup = null;
        }

        this.icon = null;
        this.portrait = null;
    }

    public final void push() {
        super.push();
        GameCore.refreshScreen();
    }

    public final boolean handleKey(int key, int held) {
        if (this.anchor != null && this.popup != null) {
            // The popup is placed 8 pixels right of and 32 above the anchor, shifted by the map
            // offset, on every key call.
            this.popup.x = this.anchor.x + 8 + WorldScreen.instance.map.offsetX;
            this.popup.y = this.anchor.y - 32 + WorldScreen.instance.map.offsetY;
        }

        // While the text is scrolling, it moves one approach step toward targetY per call, so an
        // advance pressed mid-scroll has no effect.
        if (this.targetY != this.textY) {
            this.textY = DrawUtil.approach(this.textY, this.targetY);
            return false;
        }
        // only a key taken, or the 0 key held, advances the text
        if (key == 0 && held != Canvas.KEY_NUM0) {
            return false;
        }
        // When the last paint returned true, report true instead of scrolling further.
        if (this.truncated) {
            return true;
        }
        // Sets a target one line up; later calls step textY there, during which advances are
        // ignored.
        this.targetY = this.textY - DrawUtil.lineHeight;
        return false;
    }

    /**
     * The incoming textX and textWidth are replaced before use, serving only as working variables.
     */
    public final void paint(Graphics graphics, int textX, int textWidth) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The current clip is saved and restored after the text so that the icon, portrait and
        // label can draw outside the box.
        graphics.clipRect(this.x, this.y, this.width, this.height);
        drawGradient(graphics, Colors.panelGradient[0], Colors.panelGradient[1], this.x, this.y, this.width, this.height);
        textX = this.x + borderOffsetX;
        textWidth = this.width - (borderOffsetX << 1);
        if (this.icon != null) {
            textX = this.x + 3 + this.icon.getWidth();
            textWidth = this.width - this.icon.getWidth() - borderOffsetX;
        }

        // Checked after the icon, so if both are set the portrait width decides the text column
        // while the icon is the one drawn.
        if (this.portrait != null) {
            textX = this.x + 3 + this.portraitWidth;
            textWidth = this.width - this.portraitWidth - borderOffsetX;
        }

        // The truncated flag set here is what handleKey() reads to decide whether the text is
        // finished.
        this.truncated = DrawUtil.drawFormattedText(graphics, this.text, Colors.textColor, this.textY, textX, this.y + 3, textWidth, this.height - 6);
        this.paint(graphics);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.icon != null) {
            // Flag bit 4 puts the icon at the left edge and the label at the right; otherwise the
            // icon is mirrored against the right edge and the label sits at the left.
            if ((this.flags & 4) != 0) {
                graphics.drawImage(this.icon, this.x, this.y + this.height - 3, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                DrawUtil.drawWholeImage(graphics, this.icon, Sprite.TRANS_MIRROR, this.width, this.y + this.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
            }
        } else if (this.portrait != null) {
            this.portrait.draw(graphics, this.x, this.y + this.height - 3);
        }

        if (this.label != null) {
            if ((this.flags & 4) != 0) {
                // The label tab is labelWidth + 6 wide and lineHeight + 3 tall, drawn just above
                // the box; a 40-pixel label gives a 46-pixel tab.
                textX = this.labelWidth + 6;
                textWidth = DrawUtil.lineHeight + 3;
                this.drawLabelBox(graphics, this.x + this.width - textX, this.y - textWidth, textX, textWidth);
            } else {
                textX = this.labelWidth + 6;
                textWidth = DrawUtil.lineHeight + 3;
                this.drawLabelBox(graphics, this.x, this.y - textWidth, textX, textWidth);
            }
        }

    }

    public final void attachPopup(Positioned anchor, Mover popup) {
        this.anchor = anchor;
        this.popup = popup;
    }
}
