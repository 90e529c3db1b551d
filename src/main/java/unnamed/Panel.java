package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameCore;

/**
 * Abstract base panel with border drawing and tap detection.
 */
public abstract class Panel extends Screen {

    /** Panel frame image. */
    public static Image frameImage = null;
    /** Corner decoration image. */
    public static Image cornerImage = null;

    public static int borderOffsetX = 0;
    public static int borderOffsetY = 0;

    /** Panel width. */
    public int width = 0;
    /** Panel height. */
    public int height = 0;

    protected int result = 1;

    /** Set by TextChoiceBox (its initialIndex argument) and PageCarousel (2); not read. */
    protected int initialIndex = 0;

    public Panel() {
        super(5);
    }

    /** One frame of input (the key taken, 0 if none, and the key held); true closes the panel. */
    public abstract boolean handleKey(int key, int held);

    /** Draw the panel border. */
    protected final void paint(Graphics g) {
        drawBorder(g, x, y, width, height);
    }

    /** Draw the default outer border at (x, y) with size (width, height). */
    protected static void drawBorder(Graphics g, int x, int y, int width, int height) {
        drawFramedBorder(g, Colors.borderColors, x, y, width, height);
    }

    /**
     * Draw a layered rectangle border. Each entry in {@code colors} produces one
     * outline, each one pixel further inside than the previous.
     * The four corners get a decoration from {@link #cornerImage}.
     */
    public static final void drawFramedBorder(Graphics g, int[] colors, int x, int y, int width, int height) {
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                g.setColor(colors[i]);
                // Each ring moves in one pixel per side. The height term equals height - 2i - 1,
                // the same as the width term. drawRect covers w+1 pixels, hence the -1.
                g.drawRect(x + i, y + i, width - i * 2 - 1, height - 2 * (i + 1) + 1);
            }
        }
        if (cornerImage == null) {
            return;
        }
        // Each corner is drawn with a different transform and anchor so that one image covers all
        // four corners.
        DrawUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT); // top - left
        DrawUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT90, x + width, y, Graphics.TOP | Graphics.RIGHT); // top - right
        DrawUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT180, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT); // bot - right
        DrawUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_ROT270, x, y + height, Graphics.BOTTOM | Graphics.LEFT); // bot - left
    }

    /**
     * Variant of {@link #drawFramedBorder} that takes the corner image as a
     * parameter. It always draws at the left edge (x = 0).
     */
    public static final void drawFramedBorderImage(Graphics g, Image frameImage, int[] colors, int x, int y, int width, int height) {
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                g.setColor(colors[i]);
                // The x argument is ignored here: outlines and corners are placed from 0.
                g.drawRect(0 + i, y + i, width - i * 2 - 1, height - 2 * (i + 1) + 1);
            }
        }
        if (frameImage == null) {
            return;
        }
        DrawUtil.drawImageRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_NONE, 0, y, Graphics.TOP | Graphics.LEFT);  // top left corner
        DrawUtil.drawImageRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT90, 0 + width, y, Graphics.TOP | Graphics.RIGHT);  // top right corner
        DrawUtil.drawImageRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT180, 0 + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);  // bottom right corner
        DrawUtil.drawImageRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), Sprite.TRANS_ROT270, 0, y + height, Graphics.BOTTOM | Graphics.LEFT);  // bottom left corner
    }

    /** Draws the default border outlines with a fixed height of 20. */
    public static void drawDefaultBorder(Graphics g, int x, int y, int width, int height) {
        int[] colors = Colors.borderColors;
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                g.setColor(colors[i]);
                // The height argument is ignored and 20 is used in its place.
                g.drawRect(x + i, y + i, width - i * 2 - 1, 20 - 2 * (i + 1) + 1);
            }
        }
    }

    /** Fill a solid rectangle of the given color at (x, y) with the given size. */
    public static final void fillRect(Graphics g, int colorInt, int x, int y, int w, int h) {
        g.setColor(colorInt);
        g.fillRect(x, y, w, h);
    }

    /**
     * Fill a rectangle with alternating 1-pixel horizontal lines of two
     * colors. If both colors are equal, draws a solid fill.
     */
    public static final void drawGradient(Graphics graphics, int color1, int color2, int x, int y, int w, int h) {
        if (color1 == color2) {
            Panel.fillRect(graphics, color1, x, y, w, h);
            return;
        }
        for (int i = 0; i < h; i++) {
            // Even rows use color2 and odd rows color1, so the first row is color2.
            if ((i & 1) == 1) {
                graphics.setColor(color1);
            } else {
                graphics.setColor(color2);
            }
            graphics.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /** Draw the image at (destX, destY) if it is non-null, always anchored at its top left. */
    public static final void drawImageIfPresent(Graphics g, Image image, int destX, int destY, int ignoredAnchor) {
        if (image == null) {
            return;
        }
        // The anchor argument is ignored; TOP | LEFT is always used.
        g.drawImage(image, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /** Passes this frame's keys to handleKey, then clears the input state. */
    public final boolean tick() {
        boolean closed = this.handleKey(GameCore.takeKey(), GameCore.peekKey());
        // Input is cleared whatever handleKey returns, so one key press is only counted once.
        GameCore.clearKeys();
        // Nothing else repaints a panel's loop, so each frame paints the screen stack.
        GameCore.refreshScreen();
        return closed;
    }

    /**
     * Runs when the panel is pushed, before its first frame, and when a page reopens its owner
     * (owner.refresh()): LabelPanel and PageCarousel ready their page.
     */
    public void refresh() {
    }

    public void push() {
        this.refresh();
        super.push();
    }

    public final int getResult() {
        return this.result;
    }
}
