package unnamed;

import game.GameCore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Centred dialog listing text items, each word-wrapped to the dialog width.
 * The selection moves by whole items; when the wrapped lines do not fit, the
 * list scrolls by lines and a scroll bar is shown.
 */
public final class TextChoiceBox extends Panel {
    // Number of wrapped lines that fit into the dialog.
    private int visibleLines = (GameCore.screenHeight - 30 - 6) / DrawUtil.lineHeight;
    // Whether key -7 closes the dialog.
    private boolean cancelable = true;
    // Wrapped lines of each item: lines[item][line].
    private String[][] lines = null;
    // Wrap width of the text in pixels.
    private int textWidth = 0;
    // Total number of wrapped lines.
    private int lineCount = 0;
    // True when the lines do not all fit and the scroll bar is shown.
    private boolean scrollable = false;
    /**
     * This is an index into lines, one entry per item, not a wrapped-line index.
     */
    private int selectedItem = 0;
    // First visible line: line topOffset of item topItem.
    private int topItem = 0;
    private int topOffset = 0;

    /**
     * Shows a modal dialog with strings 84 and 85 and returns {@code true}
     * if it was confirmed on the first one.
     */
    public static boolean confirm(boolean q) {
        // Item 0 is the confirming choice, and confirm compares the selection with that text.
        String[] titleList = new String[2];
        titleList[0] = StringTable.get(84);
        titleList[1] = StringTable.get(85);
        TextChoiceBox d = new
                TextChoiceBox(titleList,
                        4, 1, true);
        d.runLoop();
        // Result 0 is set only by -6 or key 5, so a cancel with -7 counts as not confirmed.
        return d.getResult() == 0 && d.getSelectedText().equals(StringTable.get(84));
    }

    /**
     * @param items item texts; may be {@code null}
     * @param cancelable whether key -7 closes the dialog
     */
    public TextChoiceBox(String[] items, int winH, int initialIndex,
                         boolean cancelable) {
        this.cancelable = cancelable;
        this.initialIndex = initialIndex;
        int canvasWidth = GameCore.screenWidth;
        int canvasHeight = GameCore.screenHeight;
        int boxWidth = canvasWidth - 30;
        this.textWidth = boxWidth - 6 - 6;
        if (items != null) {
            this.lines = new String[items.length][];
            for (int i = 0; i < items.length; i++) {
                this.lines[i] = DrawUtil.wrapText(items[i],
                        DrawUtil.defaultFont, this.textWidth);
                this.lineCount += this.lines[i].length;
            }
        }
        // Example: canvas height 320 and line height 14 give (320 - 36) / 14 = 20 lines.
        int maxLines = (canvasHeight - 30 - 6) / DrawUtil.lineHeight;
        int innerH;
        // Only the scrolling case gets the extra 6 pixels of width for the gauge.
        if (lineCount > maxLines) {
            innerH = maxLines * DrawUtil.lineHeight + 6;
            this.scrollable = true;
            // Extra width for the scroll bar.
            boxWidth += 6;
        } else {
            innerH = lineCount * DrawUtil.lineHeight + 6;
            this.scrollable = false;
        }
        // canvasWidth - canvasWidth is 0, so x is always 15. That centres the canvasWidth - 30
        // box, before the scroll-bar widening.
        this.x = GameCore.screenWidth - canvasWidth + 15;
        this.y = (canvasHeight - innerH) / 2;
        this.width = boxWidth;
        this.height = innerH;
    }

    /**
     * Scrolls so the selected item is visible: an item above the view becomes
     * the first line; an item whose end lies below the view ends on the last
     * visible line.
     */
    private void ensureVisible() {
        // If this test fails, the selected item starts above the first visible line. This includes
        // the case where its first line has scrolled off.
        if (selectedItem >= topItem && (selectedItem != topItem || topOffset == 0)) {
            // Lines from the first visible line to the end of the selected item.
            int shown;
            // Any index out of range makes shown -1, which counts as fitting, so the view is left
            // as it is.
            if (topItem >= 0 && topItem < lines.length
                    && selectedItem >= 0 && selectedItem < lines.length
                    && topOffset >= 0 && topOffset < lines[topItem].length) {
                shown = lines[topItem].length - topOffset;
                for (int i = topItem + 1; i < selectedItem; i++) {
                    shown += lines[i].length;
                }
                if (selectedItem > topItem) {
                    shown += lines[selectedItem].length;
                }
            } else {
                shown = -1;
            }
            if (shown <= visibleLines) {
                return;
            }
            // Walk back from the selected item until the view is full.
            int remaining = visibleLines;
            // Starting one item past the selection, the walk counts back visibleLines lines. The
            // selected item's last line then ends on the last visible row.
            topItem = selectedItem + 1;
            while (remaining > 0) {
                topItem--;
                if (remaining < lines[topItem].length) {
                    // Only the tail of this item fits. Example: 5 lines with 2 remaining give
                    // topOffset 3.
                    topOffset = lines[topItem].length - remaining;
                    break;
                }
                remaining -= lines[topItem].length;
                topOffset = 0;
            }
            return;
        }
        topItem = selectedItem;
        topOffset = 0;
    }

    /**
     * Returns the number of wrapped lines of the items before {@code index},
     * or 0 if there are no lines or {@code index} is out of range.
     */
    private int linesBefore(int index) {
        int r = 0;
        if (lines != null && index >= 0 && index < lines.length) {
            for (int i = 0; i < index; i++) {
                r += lines[i].length;
            }
        }
        return r;
    }

    /**
     * Returns the text of the selected item, its wrapped lines joined, or
     * {@code null} if the selection is out of range.
     */
    public final String getSelectedText() {
        if (selectedItem < 0 || selectedItem >= lines.length || lines == null) {
            return null;
        }
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < lines[selectedItem].length; i++) {
            s.append(lines[selectedItem][i]);
        }
        return s.toString();
    }

    /** Returns the selected item index. */
    public final int getSelected() {
        return selectedItem;
    }

    /**
     * Key -7 closes the dialog with result 1 if it is cancelable; -6 and key 5
     * close it with result 0; keys 2 / 8 move the selection, wrapping around.
     * Returns {@code true} when the dialog closes.
     */
    public final boolean handleKey(int key, int held) {
        switch (key) {
            case -7:
                if (cancelable) {
                    result = 1;
                    return true;
                }
                break;
            case -6:
            case Canvas.KEY_NUM5:
                result = 0;
                return true;
            case Canvas.KEY_NUM2: {
                // lines must be non-null and non-empty here; an empty array would divide by zero.
                selectedItem = (selectedItem - 1 + lines.length)
                        % lines.length;
                ensureVisible();
                break;
            }
            case Canvas.KEY_NUM8: {
                selectedItem = (selectedItem + 1) % lines.length;
                ensureVisible();
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Paints the dialog background, the visible lines with the selected item
     * highlighted and bracketed, the scroll bar when needed, and the frame.
     */
    public final void paint(Graphics g, int offX, int offY) {
        // Limit painting to the dialog; the previous clip is restored at the end.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the existing clip rather than replacing it.
        g.clipRect(this.x, this.y, this.width, height);
        Panel.drawGradient(g,
                Colors.gradientColors[0],
                Colors.gradientColors[1],
                this.x,
                this.y,
                this.width, height);
        if (lineCount == 0) {
            g.setClip(cx, cy, cw, ch);
            return;
        }
        int li = topItem;
        int lj = topOffset;
        // Height of the highlight band behind the selected item.
        int selectedItemHeight = DrawUtil.lineHeight
                * lines[selectedItem].length;
        // The paint loop stops after the visible lines, so li never runs past the last item.
        int maxScroll = Math.min(visibleLines, lineCount);
        for (int i = 0; i < maxScroll; i++) {
            int textY = this.y + 3 + i * DrawUtil.lineHeight;
            // The band is drawn where the selected item's first line is painted.
            if (li == selectedItem && lj == 0) {
                Panel.fillRect(g,
                        Colors.fillColor,
                        this.x + 3, textY,
                        this.width - 6, selectedItemHeight);
            }
            if (li == selectedItem) {
                TextDraw.drawText(g, Colors.textColor,
                        Colors.shadowColor,
                        "<" + lines[li][lj] + ">",
                        this.x + 3 + textWidth / 2,
                        textY,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                g.setColor(Colors.normalTextColor);
                g.drawString(lines[li][lj],
                        this.x + 3 + textWidth / 2, textY,
                        Graphics.HCENTER | Graphics.TOP);
            }
            // Next line, moving on to the next item after its last line.
            lj++;
            if (lj >= lines[li].length) {
                lj = 0;
                li++;
            }
        }
        if (scrollable) {
            // Index of the first visible line among all wrapped lines.
            int firstLine = linesBefore(topItem);
            DrawUtil.drawVerticalGauge(g,
                    lineCount,
                    firstLine + topOffset,
                    visibleLines,
                    this.x + this.width - 6 - 3 + 2,
                    this.y + Panel.borderOffsetY - 1,
                    height - (Panel.borderOffsetY << 1) + 2);
        }
        paint(g);
        g.setClip(cx, cy, cw, ch);
    }

}
