package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * TileSet - one tile sheet of a map.
 *
 * TileMap fills the fields from the map header and loads the image. Tiles are indexed over the
 * sheet as the map shows it: drawMode (a MIDP Sprite transform, 0..7) turns the whole stored
 * image, so rotations 90 and 270 swap its sides (TileMap counts columns and rows that way).
 */
public final class TileSet {

    public TileMap owner = null;
    public String name = null;
    public String paletteName = null;
    public int count = 0;                  // tiles in this set
    public int firstIndex = 0;             // global index of the first tile
    public int tileWidth = 16;
    public int tileHeight = 16;
    /**
     * The low nibble holds the mirror and the high nibble the rotation.
     */
    public byte flags = 0;                 // low nibble mirror, high nibble rotation
    public int drawMode = 0;
    /**
     * Three bytes per animated tile: the tile, an unused byte and a frame offset.
     */
    public byte[] frameTable = null;       // 3 bytes per animated tile: tile, unused, frame offset
    public Image image = null;
    public int columns = 0;                // in 16-pixel steps
    public int rows = 0;                   // in tileHeight steps

    public TileSet(TileMap owner) {
        this.owner = owner;
    }

    /**
     * Draws local tile {@code tile} with its left-bottom corner at (x, y). {@code mode} is 1 at
     * every call and is not used.
     */
    public final void draw(Graphics graphics, int tile, int mode, int x, int y) {
        // Without an image or columns nothing is drawn; this also avoids the division by zero
        // below.
        if (image == null || columns <= 0) return;
        // Only the low byte selects a tile, so local indexes run 0..255.
        tile &= 0xff;
        // The cell in the sheet as shown, then the same rectangle in the stored image.
        int cellX = tile % columns << 4;
        int cellY = tile / columns * tileHeight;
        int width = image.getWidth();
        int height = image.getHeight();
        int sourceX = cellX;
        int sourceY = cellY;
        int sourceWidth = tileWidth;
        int sourceHeight = tileHeight;
        // Maps the shown cell back into the stored image. For example, TRANS_MIRROR with image
        // width 64, cellX 16 and tileWidth 16 gives sourceX 32.
        switch (drawMode) {
            case Sprite.TRANS_MIRROR_ROT180:
                sourceY = height - cellY - tileHeight;
                break;
            case Sprite.TRANS_MIRROR:
                sourceX = width - cellX - tileWidth;
                break;
            case Sprite.TRANS_ROT180:
                sourceX = width - cellX - tileWidth;
                sourceY = height - cellY - tileHeight;
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                sourceX = cellY;
                sourceY = cellX;
                break;
            case Sprite.TRANS_ROT90:
                sourceX = cellY;
                sourceY = height - cellX - tileWidth;
                break;
            case Sprite.TRANS_ROT270:
                sourceX = width - cellY - tileHeight;
                sourceY = cellX;
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                sourceX = width - cellY - tileHeight;
                sourceY = height - cellX - tileWidth;
                break;
            default:
                break;
        }
        // Transforms 4..7 turn the image by 90 or 270 degrees, so the stored region has width and
        // height swapped.
        if (drawMode >= 4) {
            sourceWidth = tileHeight;
            sourceHeight = tileWidth;
        }
        // A region outside the stored image is skipped, since drawRegion throws on one.
        if (sourceX < 0 || sourceY < 0 || sourceX + sourceWidth > width || sourceY + sourceHeight > height) return;
        // Anchored by its top-left corner: the phone (MicroEmulator) draws regions anchored at the
        // bottom one pixel low.
        graphics.drawRegion(image, sourceX, sourceY, sourceWidth, sourceHeight, drawMode, x, y - tileHeight, Graphics.TOP | Graphics.LEFT);
    }
}
