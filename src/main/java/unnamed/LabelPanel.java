package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel with a header that can host an inner Page.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Draws a header and border around the contents.</li>
 *   <li>Delegates key handling and layout to the embedded inner Page when present.</li>
 * </ul>
 */
public final class LabelPanel extends Panel {
    private Image icon = null;
    private Page innerDialog = null;

    /**
     * Construct a LabelPanel with an embedded Page.
     *
     * @param page the embedded Page, or null
     * @param startX left x coordinate
     * @param startY top y coordinate
     * @param totalWidth panel width
     * @param totalHeight panel height
     */
    public LabelPanel(Page page, int startX, int startY, int totalWidth, int totalHeight) {
        x = startX;
        y = startY;
        width = totalWidth;
        height = totalHeight;
        innerDialog = page;

        if (innerDialog != null) {
            // The header band is a fixed 30 px. paint draws content at originY + 30, so the inner
            // height is the panel height minus 30.
            innerDialog.headerHeight = 30;
            innerDialog.width = width;
            innerDialog.height = height - innerDialog.headerHeight;
            // Lets the inner screen reach this panel, for example through owner.refresh().
            innerDialog.owner = this;
        }

        frameCount = 1;
    }

    /**
     * Paint header and the embedded dialog when present.
     */
    @Override
    public final void paint(Graphics g, int originX, int originY) {
        // Background gradient
        Panel.drawGradient(g, Colors.gradientColors[0], Colors.gradientColors[1], 
                          originX, originY + 30, width, height - 30);

        // With no inner dialog only the gradient body is drawn, with no header or border.
        if (innerDialog != null) {
            String title = innerDialog.title;

            // Header frame
            Panel.drawFramedBorder(g, Colors.headerColors, originX, originY, width, 30);
            
            // Header text (centered)
            TextDraw.drawText(g, Colors.textColor, Colors.shadowColor,
                    title, originX + width / 2, originY + 15 - DrawUtil.lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
            
            // Header border
            Panel.drawBorder(g, originX, originY, width, 30);

            // Embedded content
            innerDialog.paint(g, originX, originY + 30);
            
            // Outer border
            Panel.drawBorder(g, originX, originY + 30, width, height - 30);
        }
    }

    /**
     * Forward key handling to the embedded dialog.
     *
     * @param key the key taken this frame, 0 if none
     * @param held the key held
     * @return true to close the panel
     */
    @Override
    public final boolean handleKey(int key, int held) {
        // With no inner dialog any input closes the panel.
        if (innerDialog == null) {
            return true;
        }

        // Key -7 is consumed here and never reaches the inner dialog.
        if (key == -7) {
            return true;
        }

        return innerDialog.handleKey(key, held);
    }

    /**
     * Refresh the embedded dialog and layout its children.
     */
    public final void refresh() {
        // The inner dialog is refreshed before it is laid out, so layout sees current data.
        super.refresh();
        if (innerDialog != null) {
            innerDialog.onShow();
            innerDialog.layout();
        }
    }
}
