/*
 * Loads a map from a resource file into tile layers, tile sets, a bit set of blocked cells and
 * arrays of map objects and enemies, then renders it and answers movement and path queries.
 * loadMap must run first; loadTileImages then resolves the tile images and creates the
 * screen-sized scroll buffer and the overview image that draw depends on. Each frame draw keeps
 * the ground layers in a wrapping off-screen buffer and repaints only the strips newly exposed by
 * scrolling. It then draws tall overlay tiles and depth-sorted sprites row by row, using drawnMask
 * to decide where overlays must be drawn again. moveSprite, canOccupy, isTileOpen, findPath and
 * findRoute combine blocked bits with actor positions, and the static enemyUpdating flag, set
 * while updateSprites runs the enemies, changes what counts as blocking.
 */
package unnamed;

import game.GameCore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * TileMap - map data storage and rendering.
 *
 * Loads a map stream, owns the tile layers, tile sets and object lists,
 * renders the tile grid and answers walkability and path queries.
 */
public final class TileMap {

    /* ---- map objects / identity ---- */
    public MapObject[] mapObjects = null;
    /**
     * Enemies read from the map file, also searched by findSprite after the map objects and saved
     * after them by toBytes.
     */
    public Enemy[] enemies = null;
    /**
     * Selects the resource "/map/<id>.m2" read by loadMap and is written as the first byte of
     * toBytes.
     */
    public int mapId = -1;
    public String mapName = null;

    /* ---- dimensions / layout ---- */
    private int layerCount = 1;
    /**
     * Row and column counts come from unsigned bytes, so each is 0 to 255; every cell index in
     * this class is row * columns + column.
     */
    private int rows = 0;
    private int columns = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Scroll position used for the previous draw; draw compares the current scroll against it to
     * choose between an incremental and a full buffer repaint.
     */
    private int lastScrollX = -999;
    private int lastScrollY = -999;
    /**
     * Forces the next draw to repaint the whole buffer; loadTileImages sets it and the
     * full-repaint branch of draw clears it.
     */
    private boolean fullRedraw = true;
    /**
     * Seam of the wrapping buffer, from 0 to the screen width: buffer pixel (bufferOffsetX,
     * bufferOffsetY) is what appears at the screen's top-left corner.
     */
    private int bufferOffsetX = 0;
    private int bufferOffsetY = 0;
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    /**
     * One bit per cell, the same length as blockedBits; draw clears it each frame and setBlocked
     * sets bits under drawn sprites and overlays.
     */
    private byte[] drawnMask = null;       // cells covered by something drawn this frame

    /**
     * Built by loadTileImages at columns by rows pixels through drawOverview.
     */
    public Image overviewImage = null;     // one pixel per tile, walkable cells light
    /**
     * Top-left cell of a 38 by 38 cell window around the view centre, recomputed on every draw
     * that has a buffer.
     */
    public int viewTileX = 0;
    public int viewTileY = 0;

    /**
     * Set by loadMap when the flag byte after the map name is anything other than 1.
     */
    public boolean specialMap = false;

    /* ---- tile data + tile sets ---- */
    private byte[] tiles = null;
    /**
     * Tile sets in file order; a cell's first tile byte indexes this array and the second is the
     * tile inside that set.
     */
    private TileSet[] tileSets = null;
    /**
     * The whole map file, kept after loadMap so loadScript can read it again; release drops it.
     */
    private byte[] rawMapData = null;
    /**
     * One bit per cell read from the map file, where a set bit makes isWalkable return false for
     * that cell.
     */
    private byte[] blockedBits = null;

    /**
     * Screen offset that centres a map smaller than the screen; readMapHeader sets it and it is 0
     * when the map is at least as large as the screen.
     */
    public int offsetX = 0;
    public int offsetY = 0;

    /* ---- screen effect ---- */
    public int effectType = 0;
    /**
     * Screen effect cycle: for effectDelay frames draw applies the effect and returns without
     * drawing the map, then effectDuration frames are drawn normally, then it repeats. With
     * duration 0 the effect runs once; with delay 0 it never appears.
     */
    public int effectDuration = 0;
    private int effectCounter = 0;
    public int effectDelay = 0;
    private int effectStep = 0;
    public int effectParam = 0;

    /* ---- map scripts ---- */
    private boolean hasEndScript = false;
    /**
     * Set by loadMap when a start script with id -3 exists; runPendingStartScript resets that
     * script only when this is set.
     */
    public boolean hasStartScript = false;
    private Action startScript = null;
    private Action endScript = null;
    /**
     * Request flag read and cleared by runPendingStartScript, which preUpdate calls once per
     * frame.
     */
    public static boolean startScriptPending = false;
    /**
     * Set by isFreeOfActors when a kind 2 sprite runs into an actor; moveSprite reads it to skip
     * the sliding step when an actor, not the map, blocked the move.
     */
    private static boolean hitObject = false;
    /**
     * True only while updateSprites runs the enemies; isRectFree, isTileOpen, isFreeOfSprites and
     * expandNode apply different rules while it is set.
     */
    private static boolean enemyUpdating = false;

    /**
     * Per-cell counter kept by markVisit; canWalkTo treats a cell counted 2 or more as closed. The
     * entries are bytes, so more than 127 increments wrap to negative values.
     */
    private byte[] visitCounts = null;
    /**
     * Horizontal shake offset in pixels; tickShake flips its sign each tick so the view moves left
     * and right alternately.
     */
    private int shakeOffset = 0;
    /**
     * Frames of shake left; draw applies shakeOffset only while this is above 0.
     */
    private int shakeTicks = 0;

    /**
     * Shared scratch buffer for tracePath; findPath grows it when a path is longer than its
     * current length.
     */
    private static byte[] pathBuffer = new byte[50];

    /**
     * Raises or lowers the visit count of one cell; coordinates off the map and calls before
     * readMapHeader do nothing, and decreasing stops at 0.
     */
    public final void markVisit(int tileX, int tileY, boolean increase) {
        if (visitCounts == null) return;
        if (tileX >= 0 && tileX < columns && tileY >= 0 && tileY < rows) {
            int index = tileY * columns + tileX;
            if (increase) {
                visitCounts[index]++;
                return;
            }
            if (visitCounts[index] > 0) visitCounts[index]--;
        }
    }

    /**
     * Sets every visit count to 0; does nothing before a map header has been read.
     */
    public final void clearVisits() {
        if (visitCounts == null) return;
        int length = visitCounts.length;
        for (int index = 0; index < length; index++) visitCounts[index] = 0;
    }

    /**
     * Returns the visit count of a cell, or -1 when the cell is off the map or no map header has
     * been read.
     */
    public final int getVisit(int tileX, int tileY) {
        if (visitCounts == null) return -1;
        if (tileX >= 0 && tileX < columns && tileY >= 0 && tileY < rows) {
            return visitCounts[tileY * columns + tileX];
        }
        return -1;
    }

    /**
     * True when a cell has been counted at least twice; canWalkTo uses this to keep walkers off
     * cells they keep returning to.
     */
    public final boolean isHeavilyVisited(int tileX, int tileY) {
        if (visitCounts == null) return false;
        if (tileX >= 0 && tileX < columns && tileY >= 0 && tileY < rows) {
            return visitCounts[tileY * columns + tileX] >= 2;
        }
        return false;
    }

    /**
     * Only stores the id; loadMap and loadTileImages must run before the map can be drawn or
     * queried.
     */
    public TileMap(int mapId) {
        this.mapId = mapId;
    }

    /**
     * Render the tile grid + depth-ordered sprites.
     */
    public final void draw(Graphics graphics) {
        // The effect phase runs first, so an effect frame can return before any map drawing.
        boolean effectActive;
        if (effectType != 0) {
            if (effectStep < effectDelay) {
                effectStep++;
                Graphics screen = GameCore.frameGraphics;
                switch (effectType) {
                    case 1:
                        // Resets the frame translation to the origin, then moves it by a random
                        // offset taken from DrawUtil.randomSigned with effectParam.
                        screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
                        screen.translate(DrawUtil.randomSigned(effectParam), DrawUtil.randomSigned(effectParam));
                        break;
                    case 2:
                        // Fills the frame with effectParam as the colour instead of drawing the
                        // map.
                        GameCore.fillBackground(screen, effectParam);
                        break;
                    default:
                        break;
                }
                if (effectStep >= effectDelay) effectCounter = 0;
                effectActive = true;
            } else if (effectCounter < effectDuration) {
                effectCounter++;
                if (effectCounter >= effectDuration) effectStep = 0;
                effectActive = false;
            } else {
                effectActive = false;
            }
        } else {
            effectActive = false;
        }
        // On effect frames the frame keeps what the effect did and the map is not drawn.
        if (effectActive) return;
        // While AssetLoader.suspended is set the screen is filled with colour 0 and nothing else
        // is drawn.
        if (AssetLoader.suspended) {
            GameCore.fillBackground(graphics, 0);
            return;
        }
        // The buffer exists only after loadTileImages, so until then draw paints nothing.
        if (buffer != null) {
            int savedScrollX = scrollX;
            // While shaking, the scroll used for the buffer is shifted by shakeOffset through
            // DrawUtil.clampRange, bounded by 0 and the map width minus the screen width; it is
            // restored once the buffer is drawn.
            if (shakeTicks > 0 && shakeOffset != 0) {
                scrollX = DrawUtil.clampRange(scrollX, shakeOffset, (columns << 4) - GameCore.screenWidth, 0);
            }
            int deltaX = scrollX - lastScrollX;
            int deltaY = scrollY - lastScrollY;
            // The window is 38 cells around the view centre on each axis. Maps
            // narrower than 38 get a negative start that centres the window.
            viewTileX = (scrollX + GameCore.halfWidth) / 16 - 19;
            viewTileY = (scrollY + GameCore.halfHeight) / 16 - 19;
            if (columns < 38) {
                // Example: with 20 columns the start is (20 - 38) >> 1 = -9, so the 38-cell window
                // extends 9 cells past each edge of the map.
                viewTileX = columns - 38 >> 1;
            } else {
                if (viewTileX < 0) viewTileX = 0;
                if (viewTileX + 38 > columns) viewTileX = columns - 38;
            }
            if (rows < 38) {
                viewTileY = rows - 38 >> 1;
            } else {
                if (viewTileY < 0) viewTileY = 0;
                if (viewTileY + 38 > rows) viewTileY = rows - 38;
            }
            // The incremental path needs a valid buffer and a move smaller than one screen on each
            // axis; anything else repaints the whole buffer.
            if (!fullRedraw && Math.abs(deltaX) < GameCore.screenWidth && Math.abs(deltaY) < GameCore.screenHeight) {
                // The buffer wraps around; only the newly exposed edges are redrawn.
                int width = GameCore.screenWidth;
                int height = GameCore.screenHeight;
                int keptScrollX = scrollX;
                int keptScrollY = scrollY;
                int shiftY;
                int remainderX;
                // When a move would carry the seam past the buffer edge it is split there.
                // Example: width 240, seam at 230, deltaX 20: the first 10 pixels are drawn up to
                // the edge, the seam then restarts at 0 and moves 10 more, with that remainder
                // drawn by redrawScrollEdges below.
                if (deltaX > 0 && bufferOffsetX + deltaX > width) {
                    int step = width - bufferOffsetX;
                    bufferOffsetX = width;
                    // scrollX is set back to the position after only the first part of the move,
                    // so the strips drawn for that part take their tiles from the matching view.
                    scrollX -= deltaX - step;
                    // scrollVertical handles the vertical move with the same split and also draws
                    // the horizontal strip of the first part.
                    shiftY = scrollVertical(deltaY, height, step);
                    remainderX = deltaX - step;
                    bufferOffsetX = 0;
                } else if (deltaX < 0 && bufferOffsetX + deltaX < 0) {
                    int step = -bufferOffsetX;
                    bufferOffsetX = 0;
                    scrollX -= deltaX - step;
                    shiftY = scrollVertical(deltaY, height, step);
                    remainderX = deltaX - step;
                    bufferOffsetX = width;
                } else {
                    bufferOffsetX += deltaX;
                    shiftY = scrollVertical(deltaY, height, deltaX);
                    remainderX = 0;
                }
                bufferOffsetX += remainderX;
                bufferOffsetY += shiftY;
                // Restores the real scroll position changed by the split steps above and inside
                // scrollVertical.
                scrollX = keptScrollX;
                scrollY = keptScrollY;
                // Draws what the split left over: the remaining horizontal pixels at the buffer's
                // left or right edge and any vertical remainder returned by scrollVertical.
                redrawScrollEdges(bufferOffsetX, bufferOffsetY, remainderX, shiftY, scrollX, scrollY);
                // Clears the screen before the quadrants are copied, so gaps left around a map
                // smaller than the screen stay colour 0.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                // Each quadrant is pinned against the seam by its top-left corner: the phone
                // (MicroEmulator) draws regions anchored right or bottom one pixel off.
                DrawUtil.drawImageRegion(graphics, buffer, 0, 0, bufferOffsetX, bufferOffsetY, Sprite.TRANS_NONE, GameCore.screenWidth + offsetX - bufferOffsetX, GameCore.screenHeight + offsetY - bufferOffsetY, Graphics.TOP | Graphics.LEFT);
                // The buffer is copied in four quadrants split at the seam: the part from the seam
                // to the buffer's bottom-right holds the view's top-left and goes to the screen's
                // top-left, and the other three wrap around it.
                DrawUtil.drawImageRegion(graphics, buffer, bufferOffsetX, 0, GameCore.screenWidth - bufferOffsetX, bufferOffsetY, Sprite.TRANS_NONE, offsetX, GameCore.screenHeight + offsetY - bufferOffsetY, Graphics.TOP | Graphics.LEFT);
                DrawUtil.drawImageRegion(graphics, buffer, 0, bufferOffsetY, bufferOffsetX, GameCore.screenHeight - bufferOffsetY, Sprite.TRANS_NONE, GameCore.screenWidth + offsetX - bufferOffsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                DrawUtil.drawImageRegion(graphics, buffer, bufferOffsetX, bufferOffsetY, GameCore.screenWidth - bufferOffsetX, GameCore.screenHeight - bufferOffsetY, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Full repaint: the whole view is drawn at the buffer origin and the seam goes
                // back to (0, 0).
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                drawTileRegion(bufferGraphics, scrollX, scrollY, GameCore.screenWidth, GameCore.screenHeight, 0, 0);
                bufferOffsetX = 0;
                bufferOffsetY = 0;
                graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                fullRedraw = false;
            }
            // The recorded position includes any shake shift, so the next draw's deltas match what
            // the buffer holds.
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            if (shakeTicks > 0 && shakeOffset != 0) scrollX = savedScrollX;

            // The clip is saved here and restored once the sprites and overlays are drawn, because
            // this pass sets its own clip to the full screen.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            // The mask starts empty each frame; only cells marked during this frame cause overlays
            // to be drawn again.
            for (int index = 0; index < drawnMask.length; index++) {
                drawnMask[index] = 0;
            }
            int baseScrollX = scrollX;
            if (shakeTicks > 0 && shakeOffset != 0) {
                scrollX = DrawUtil.clampRange(scrollX, shakeOffset, (columns << 4) - GameCore.screenWidth, 0);
            }
            // Columns start 5 cells left of the view so wide overlays anchored off-screen to the
            // left are still considered; rows run 5 cells past the screen bottom for tall tiles
            // whose upper part reaches into view.
            int firstCol = Math.max(0, scrollX / 16 - 5);
            int firstRow = Math.max(0, scrollY / 16);
            scrollX = baseScrollX;
            int lastCol = Math.min(columns, firstCol + GameCore.screenWidth / 16 + 5);
            int lastRow = Math.min(rows, firstRow + GameCore.screenHeight / 16 + 5);
            // The overlay pass reads the second layer only, whose base is 2 * rows * columns. A map
            // with a single layer has no overlay, so the pass is skipped.
            int layerBase = 2 * rows * columns;
            // drawY is the bottom edge of the row's cells (hence + 16), the same convention
            // drawTileRegion uses.
            int drawY = (firstRow << 4) - scrollY + 16 + offsetY;
            int row = firstRow;
            while (row < lastRow) {
                // The shake shift is applied again for each row's overlay pass and undone before
                // the row's sprites are drawn.
                if (shakeTicks > 0 && shakeOffset != 0) {
                    scrollX = DrawUtil.clampRange(scrollX, shakeOffset, (columns << 4) - GameCore.screenWidth, 0);
                }
                int drawX = (firstCol << 4) - scrollX + offsetX;
                int col = firstCol;
                while (layerCount > 1 && col < lastCol) {
                    // + binds before <<, so the index is layerBase + (row * columns + col) * 2.
                    // Example: 20 columns, row 3, col 4 gives layerBase + 128.
                    int index = layerBase + (row * columns + col << 1);
                    byte set = tiles[index];
                    // Only tiles taller than 16 pixels take part in this pass; tiles 16 pixels
                    // tall stay as drawn in the buffer.
                    if (set != -1 && set < tileSets.length && tileSets[set].tileHeight > 16) {
                        byte tile = tiles[index + 1];
                        if (tileSets[set].image != null) {
                            int widthTiles = tileSets[set].tileWidth / 16;
                            int heightTiles = tileSets[set].tileHeight / 16;
                            // Tall overlay tiles are redrawn only where something was drawn underneath.
                            boolean covered = false;
                            // Scans every cell the tile covers: dx across to the right and dy rows
                            // upward from the anchor row. Example: a 32 by 48 tile at column 5,
                            // row 10 checks columns 5 to 6, rows 8 to 10.
                            for (int dx = widthTiles - 1; dx >= 0 && !covered; dx--) {
                                for (int dy = heightTiles - 1; dy >= 0; dy--) {
                                    int cellY = row - dy;
                                    int cellX = col + dx;
                                    if (cellX >= 0 && cellX < columns && cellY >= 0 && cellY < rows) {
                                        int byteIndex = (cellY * columns + cellX) / 8;
                                        int bit = (cellY * columns + cellX) % 8;
                                        if (byteIndex >= 0 && byteIndex < drawnMask.length
                                                && (drawnMask[byteIndex] & 1 << bit) != 0) {
                                            covered = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (covered) {
                                TileSet tileSet = tileSets[set];
                                byte frameOffset = 0;
                                // The tile index is shifted by the third byte of the first
                                // frame-table entry whose first byte equals the tile; with no
                                // table or no match the offset stays 0.
                                if (tileSet.frameTable != null && tileSet.frameTable.length >= 3) {
                                    for (int frame = 0; frame < tileSet.frameTable.length; frame += 3) {
                                        if (tileSet.frameTable[frame] == tile) {
                                            frameOffset = tileSet.frameTable[frame + 2];
                                            break;
                                        }
                                    }
                                }
                                tileSets[set].draw(graphics, tile + frameOffset, 1, drawX, drawY);
                                // Marks the overlay's own row so overlays in later rows that reach
                                // up over it are drawn on top, keeping depth order.
                                for (int dx = widthTiles - 1; dx >= 0; dx--) {
                                    setBlocked(col + dx, row);
                                }
                            }
                        }
                    }
                    col++;
                    drawX += 16;
                }
                scrollX = baseScrollX;
                int viewX = scrollX;
                int viewY = scrollY;
                // A fresh list per row, so sprites are ordered only against others whose depth row
                // is the same.
                SpriteList sorted = new SpriteList();
                // Per row, the player, pet, map objects, enemies and overlays whose depth row equals
                // this row are merged into one list sorted by y, then drawn. Their cells are
                // marked so the tall tiles in later rows cover them.
                addSorted(WorldScreen.instance.player, sorted, row);
                if (WorldScreen.instance.pet != null && WorldScreen.instance.pet.isActive()) {
                    addSorted(WorldScreen.instance.pet, sorted, row);
                }
                if (mapObjects != null) {
                    // Map objects and enemies are added last-to-first; since addSorted puts a
                    // sprite before the first entry with an equal or greater y, ties end up in
                    // array order.
                    for (int index = mapObjects.length - 1; index >= 0; index--) {
                        addSorted(mapObjects[index], sorted, row);
                    }
                }
                if (enemies != null) {
                    for (int index = enemies.length - 1; index >= 0; index--) {
                        addSorted(enemies[index], sorted, row);
                    }
                }
                SpriteList overlays = WorldScreen.instance.getOverlays();
                overlays.reset();
                while (overlays.hasNext()) {
                    addSorted((Positioned) overlays.next(), sorted, row);
                }
                sorted.reset();
                while (sorted.hasNext()) {
                    Positioned sprite = (Positioned) sorted.next();
                    // Sprites are drawn 8 pixels right and 16 pixels down from their map position,
                    // relative to the unshaken scroll.
                    sprite.draw(graphics, sprite.x - viewX + 8 + offsetX, sprite.y - viewY + 16 + offsetY);
                    int tileX = sprite.getTileX();
                    // Marks the sprite's cell and the cells either side in this row, so overlays
                    // drawn in later rows that cover those cells are drawn over the sprite.
                    setBlocked(tileX - 1, row);
                    setBlocked(tileX, row);
                    setBlocked(tileX + 1, row);
                }
                row++;
                drawY += 16;
            }
            // Restores the clip the caller had before this pass.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Paints one pixel per cell, one colour where isWalkable is true and another where it is
     * false; a zero width or height paints nothing.
     */
    private void drawOverview(Graphics graphics, int width, int height) {
        if (width == 0 || height == 0) return;
        int[] clip = DrawUtil.saveClip(graphics);
        graphics.clipRect(0, 0, width, height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int color = 8684676;
                if (isWalkable(x, y)) color = 14342874;
                graphics.setColor(color);
                graphics.drawLine(x, y, x, y);
            }
        }
        DrawUtil.restoreClip(graphics, clip);
    }

    /**
     * Sets the drawnMask bit of one cell, leaving blockedBits unchanged; coordinates off the map
     * are ignored.
     */
    private void setBlocked(int tileX, int tileY) {
        if (tileX < 0 || tileX >= columns || tileY < 0 || tileY >= rows) return;
        int byteIndex = (tileY * columns + tileX) / 8;
        int bit = (tileY * columns + tileX) % 8;
        if (byteIndex < 0 || byteIndex >= drawnMask.length) return;
        drawnMask[byteIndex] |= 1 << bit;
    }

    /**
     * Adds a sprite to a row's list only if it is active, belongs to this depth row and is
     * horizontally near the view. Example: x 100, width 32 and scrollX 150 give 100 + 24 = 124 <
     * 150, so it is skipped. The list stays sorted by ascending y.
     */
    private void addSorted(Positioned sprite, SpriteList list, int row) {
        if (sprite == null || !sprite.active || sprite.getDepthRow() != row) return;
        if (sprite.x + (sprite.width + 16) / 2 < scrollX || sprite.x - (sprite.width - 16) / 2 > scrollX + GameCore.screenWidth) return;
        int y = sprite.y;
        list.reset();
        boolean insertBefore = false;
        while (list.hasNext()) {
            Positioned other = (Positioned) list.next();
            if (other.y >= y) {
                insertBefore = true;
                break;
            }
        }
        if (insertBefore) list.insertBeforeCurrent(sprite);
        else list.add(sprite);
    }

    /**
     * Vertical counterpart of the horizontal split in draw: moves the seam by deltaY, or up to the
     * buffer edge when it would pass it. It redraws the exposed strips for shiftX and for this
     * step and returns the vertical pixels still to draw. It changes scrollY, which draw restores
     * afterwards.
     */
    private int scrollVertical(int deltaY, int height, int shiftX) {
        int step;
        if (deltaY > 0 && bufferOffsetY + deltaY > height) {
            // Example: height 320, seam at 310, deltaY 20: 10 rows are drawn up to the edge, the
            // seam restarts at 0 and 10 is returned for draw to finish.
            step = height - bufferOffsetY;
            bufferOffsetY = height;
            scrollY -= deltaY - step;
            redrawScrollEdges(bufferOffsetX, bufferOffsetY, shiftX, step, scrollX, scrollY);
            bufferOffsetY = 0;
        } else if (deltaY < 0 && bufferOffsetY + deltaY < 0) {
            step = -bufferOffsetY;
            bufferOffsetY = 0;
            scrollY -= deltaY - step;
            redrawScrollEdges(bufferOffsetX, bufferOffsetY, shiftX, step, scrollX, scrollY);
            bufferOffsetY = height;
        } else {
            step = deltaY;
            bufferOffsetY += deltaY;
            redrawScrollEdges(bufferOffsetX, bufferOffsetY, shiftX, deltaY, scrollX, scrollY);
        }
        return deltaY - step;
    }

    /**
     * Repaints the strips exposed by a move, given the seam after the move and the view position.
     * Each strip crosses the seam on the other axis, so it is drawn in two parts: one from the
     * seam to the buffer end for the start of the view, one from 0 to the seam for the rest.
     */
    private void redrawScrollEdges(int offX, int offY, int shiftX, int shiftY, int viewX, int viewY) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        if (shiftX != 0) {
            if (shiftX > 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(offX - shiftX, 0, shiftX, height);
                // A move right exposes the view's right edge, so tiles come from viewX + width -
                // shiftX and land just left of the seam.
                int sourceX = viewX + width - shiftX;
                int lowerHeight = height - offY;
                int destX = offX - shiftX;
                drawTileRegion(bufferGraphics, sourceX, viewY, shiftX, lowerHeight, destX, offY);
                drawTileRegion(bufferGraphics, sourceX, viewY + height - offY, shiftX, offY, destX, 0);
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(offX, 0, -shiftX, height);
                // A move left exposes the view's left edge at viewX, drawn at the seam.
                int stripWidth = -shiftX;
                drawTileRegion(bufferGraphics, viewX, viewY, stripWidth, height - offY, offX, offY);
                drawTileRegion(bufferGraphics, viewX, viewY + height - offY, stripWidth, offY, offX, 0);
            }
        }
        if (shiftY != 0) {
            if (shiftY > 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, offY - shiftY, width, shiftY);
                // A move down exposes the view's bottom rows, drawn just above the seam and split
                // at the horizontal seam position offX.
                int sourceY = viewY + height - shiftY;
                int rightWidth = width - offX;
                int destY = offY - shiftY;
                drawTileRegion(bufferGraphics, viewX, sourceY, rightWidth, shiftY, offX, destY);
                drawTileRegion(bufferGraphics, viewX + width - offX, sourceY, offX, shiftY, 0, destY);
                return;
            }
            // A move up exposes the view's top rows at viewY, drawn at the seam.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, offY, width, -shiftY);
            int rightWidth = width - offX;
            int stripHeight = -shiftY;
            drawTileRegion(bufferGraphics, viewX, viewY, rightWidth, stripHeight, offX, offY);
            drawTileRegion(bufferGraphics, viewX + rightWidth, viewY, offX, stripHeight, 0, offY);
        }
    }

    /**
     * Draws every layer of the map area starting at (sourceX, sourceY), clipped to a width by
     * height rectangle at (destX, destY). Layers are drawn in order, so layer 1 lies over layer 0.
     */
    private void drawTileRegion(Graphics graphics, int sourceX, int sourceY, int width, int height, int destX, int destY) {
        if (width == 0 || height == 0) return;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(destX, destY, width, height);
        // The scan starts 5 columns left and ends 96 pixels below the area, so wide tiles anchored
        // to the left and tall tiles rising from rows below still reach the clipped area.
        int startCol = sourceX / 16 - 5;
        int startRow = sourceY / 16;
        int endX = sourceX + width;
        int endY = sourceY + height + 96;
        for (int layer = 0; layer < layerCount; layer++) {
            int layerBase = layer * 2 * columns * rows;
            for (int pixelY = startRow << 4; pixelY < endY; pixelY += 16) {
                for (int pixelX = startCol << 4; pixelX < endX; pixelX += 16) {
                    int col = pixelX / 16;
                    int row = pixelY / 16;
                    if (col >= 0 && col < columns && row >= 0 && row < rows) {
                        int index = layerBase + (row * columns + col << 1);
                        byte set = tiles[index];
                        byte tile = tiles[index + 1];
                        if (set != -1 && set < tileSets.length) {
                            int x = pixelX - sourceX + destX;
                            // Tiles are positioned by the bottom edge of their cell, 16 pixels
                            // below the cell's top.
                            int y = pixelY - sourceY + destY + 16;
                            // Tiles that end at or left of x 0 are skipped.
                            if (tileSets[set].tileWidth + x > 0) {
                                tileSets[set].draw(graphics, tile, 1, x, y);
                            }
                        }
                    }
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Centre the camera on an actor's pixel position, clamped to the map.
     */
    public final void centerOn(Positioned actor) {
        if (actor == null) {
            return;
        }
        // This centres the actor and clamps scroll to 0 through map size minus screen size.
        int x = actor.x + 8 - GameCore.halfWidth;
        // Example: actor x 40 with a half width of 120 gives 40 + 8 - 120 = -72, which clamps to
        // 0.
        scrollX = DrawUtil.clampToRange(x, (columns << 4) - GameCore.screenWidth, 0);
        int y = actor.y - 8 - GameCore.halfHeight;
        scrollY = DrawUtil.clampToRange(y, (rows << 4) - GameCore.screenHeight, 0);
    }

    /**
     * Only camera mode 1 moves the view here, by centring on AssetLoader.cameraTarget; other modes
     * leave scroll to adjustScroll or scrollToward.
     */
    public final void updateCamera() {
        switch (AssetLoader.cameraMode) {
            case 1:
                centerOn(AssetLoader.cameraTarget);
                break;
            default:
                break;
        }
    }

    /**
     * Cells are 16 pixels square, so the map is columns * 16 pixels wide.
     */
    public final int getPixelWidth() {
        return columns << 4;
    }

    public final int getPixelHeight() {
        return rows << 4;
    }

    /**
     * Starts a shake of 4 pixels lasting 8 ticks; tickShake flips the offset each tick, so draw
     * moves the view left and right alternately.
     */
    public final void startShake(int strength, int duration) {
        shakeOffset = 4;
        shakeTicks = 8;
    }

    public final void tickShake() {
        if (shakeTicks > 0) {
            shakeTicks--;
            shakeOffset = -shakeOffset;
        }
    }

    /**
     * Updates solid, active map objects, then every enemy, with enemyUpdating set during the enemy
     * loop. While it is set, isRectFree treats the player as blocking, isTileOpen ignores map
     * objects and findRoute's expandNode uses a smaller cost limit.
     */
    public final void updateSprites() {
        if (mapObjects != null && mapObjects.length != 0) {
            for (int index = 0; index < mapObjects.length; index++) {
                MapObject mapObject = mapObjects[index];
                if (mapObject.solid && mapObject.active) mapObject.update(0, 0);
            }
        }
        Enemy.routing = false;
        if (enemies != null && enemies.length != 0) {
            enemyUpdating = true;
            for (int index = 0; index < enemies.length; index++) {
                Enemy enemy = enemies[index];
                enemy.update(0, 0);
            }
            enemyUpdating = false;
            // After the enemy pass, Enemy.blocked takes the value of Enemy.attacking.
            Enemy.blocked = false;
            if (Enemy.attacking) {
                Enemy.blocked = true;
            }
        }
    }

    /**
     * Runs first in each frame: the shake steps on and a pending start script runs.
     */
    public final void preUpdate() {
        tickShake();
        runPendingStartScript();
    }

    public final void runPendingStartScript() {
        if (!startScriptPending) return;
        // The scene runs with Action.sceneId at -3, then back at -99. The start script is
        // reset afterwards so it can run again.
        Action.sceneId = -3;
        WorldScreen.instance.runScene(startScript, true);
        Action.sceneId = -99;
        // startScript can be null when the map has no start script, so reset is guarded by
        // hasStartScript.
        if (hasStartScript) startScript.reset();
        startScriptPending = false;
    }

    /**
     * Reads the map file: name, flag byte, two ints, a skipped block that loadScript reads
     * separately, the header with tile sets and layers, then the map objects. The file bytes are
     * cached, so a second call reuses them. A missing resource returns with nothing changed, and a
     * read error is printed and leaves the map partly loaded.
     */
    public final void loadMap() {
        ByteArrayInputStream stream = null;
        DataInputStream data = null;
        try {
            if (rawMapData == null) {
                rawMapData = DrawUtil.readResource("/map/" + mapId + ".m2");
            }
            if (rawMapData == null) return;
            stream = new ByteArrayInputStream(rawMapData);
            data = new DataInputStream(stream);
            mapName = data.readUTF();
            // Any flag value other than 1 marks the map as special.
            specialMap = data.readByte() != 1;
            int skipLength = data.readInt();
            data.readInt();
            // The first int gives the size of the script block, which is skipped here and read
            // later through loadScript.
            data.skip(skipLength);
            readMapHeader(data);
            // Script ids -3 and -4 are the start and end scripts.
            startScript = loadScript(-3);
            endScript = loadScript(-4);
            if (endScript != null) {
                hasEndScript = true;
            }
            if (startScript != null) {
                hasStartScript = true;
            }
            readMapObjects(data);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            DrawUtil.closeInput(stream);
            DrawUtil.closeInput(data);
        }
    }

    /**
     * Resolves each tile set's image from pak m0, then pak m1, falling back to loose files under
     * /map/ when a pak cannot be opened. allLoaded stays true only when a pass finds no set
     * without an image, so a pass that loaded something is followed by another. Needs loadMap
     * first, since it reads the tile sets and map size.
     */
    public final void loadTileImages() {
        for (int pakIndex = 0; pakIndex < 2; pakIndex++) {
            PakFile pakFile = PakFile.open("/m" + pakIndex + ".pak");
            boolean allLoaded = true;
            for (int setIndex = 0; setIndex < tileSets.length; setIndex++) {
                if (tileSets[setIndex].image == null) {
                    allLoaded = false;
                    TileSet tileSet = tileSets[setIndex];
                    TileMap owner = tileSet.owner;
                    String name = tileSet.name;
                    String palette = tileSet.paletteName;
                    Image image;
                    if (name != null && name.length() != 0) {
                        // Reuse an image already loaded for a tile set with the same name and palette.
                        Image shared = null;
                        // An image is shared when another set has the same name and both palettes
                        // are empty, or both palettes are equal.
                        if (owner.tileSets != null && name != null && name.trim().length() != 0) {
                            for (int other = 0; other < owner.tileSets.length; other++) {
                                if (owner.tileSets[other] != null && owner.tileSets[other].name != null
                                        && owner.tileSets[other].image != null
                                        && owner.tileSets[other].name.equals(name)) {
                                    String otherPalette = owner.tileSets[other].paletteName;
                                    if ((palette == null || palette.trim().length() == 0)
                                            && (otherPalette == null || otherPalette.trim().length() == 0)
                                            || palette != null && otherPalette != null && otherPalette.equals(palette)) {
                                        shared = owner.tileSets[other].image;
                                        break;
                                    }
                                }
                            }
                        }
                        if (shared != null) {
                            image = shared;
                        } else if (palette != null && palette.trim().length() != 0) {
                            if (pakFile != null) {
                                byte[] fileData = pakFile.readFile(name + ".png");
                                if (fileData == null) {
                                    image = null;
                                } else {
                                    // patchImage works on a copy, leaving the array returned by
                                    // readFile as it was.
                                    byte[] copy = new byte[fileData.length];
                                    System.arraycopy(fileData, 0, copy, 0, fileData.length);
                                    image = DrawUtil.patchImage(copy, DrawUtil.readResource("/map/" + palette + ".pl"));
                                }
                            } else {
                                image = DrawUtil.loadImageWithOverlay("/map/" + name + ".png", "/map/" + palette + ".pl");
                            }
                        } else {
                            image = pakFile != null ? pakFile.getImage(name + ".png")
                                    : DrawUtil.loadImage("/map/" + name + ".png");
                        }
                    } else {
                        image = null;
                    }
                    tileSet.image = image;
                    if (tileSet.image != null) {
                        // Orientations 1 and 4 rotate by 90 degrees, so columns and rows are
                        // counted along the image's other axis. Example: a 64 by 32 image with
                        // tileHeight 16 and orientation 1 gives 2 columns and 4 rows.
                        int orientation = tileSet.flags >> 4 & 0xf;
                        if (orientation != 1 && orientation != 4) {
                            tileSet.columns = tileSet.image.getWidth() / 16;
                            tileSet.rows = tileSet.image.getHeight() / tileSet.tileHeight;
                        } else {
                            tileSet.columns = tileSet.image.getHeight() / 16;
                            tileSet.rows = tileSet.image.getWidth() / tileSet.tileHeight;
                        }
                    }
                }
            }
            if (allLoaded) break;
        }
        // The scroll buffer is screen-sized and recreated here, and fullRedraw makes the next draw
        // fill it completely.
        buffer = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        bufferGraphics = buffer.getGraphics();
        fullRedraw = true;
        overviewImage = Image.createImage(columns, rows);
        drawOverview(overviewImage.getGraphics(), columns, rows);
    }

    /**
     * Reads the layer count, map size, tile sets and each layer's cells, then the blocked bits,
     * and sizes visitCounts and drawnMask to match.
     */
    private void readMapHeader(DataInputStream stream) throws IOException {
        if (stream == null) return;
        layerCount = stream.readByte();
        columns = DrawUtil.unsignedByteAsInt(stream.readByte());
        rows = DrawUtil.unsignedByteAsInt(stream.readByte());
        // Example: 10 columns on a 240-pixel screen give (240 - 160) / 2 = 40, centring the map; a
        // wider map gives 0.
        offsetX = Math.max(0, (GameCore.screenWidth - (columns << 4)) / 2);
        offsetY = Math.max(0, (GameCore.screenHeight - (rows << 4)) / 2);
        tileSets = new TileSet[DrawUtil.unsignedByteAsInt(stream.readByte())];
        int tileTotal = 0;
        for (int setIndex = 0; setIndex < tileSets.length; setIndex++) {
            tileSets[setIndex] = new TileSet(this);
            tileSets[setIndex].firstIndex = tileTotal;
            TileSet tileSet = tileSets[setIndex];
            tileSet.name = stream.readUTF();
            tileSet.count = DrawUtil.unsignedByteAsInt(stream.readByte());
            byte size = stream.readByte();
            // The high nibble of the size byte is the width and the low nibble the height, both in
            // 16-pixel cells. Example: 0x23 gives 32 by 48 pixels.
            tileSet.tileWidth = size >> 4 << 4;
            tileSet.tileHeight = (size & 0xf) << 4;
            tileSet.flags = stream.readByte();
            // The low nibble of the flags selects the mirror mode and the high nibble the rotation
            // (1, 2 or 4, anything else meaning none); both are combined into one Sprite
            // transform.
            int mirror = tileSet.flags & 0xf;
            int rotation = tileSet.flags >> 4 & 0xf;
            int drawMode;
            switch (mirror) {
                case 1:
                    switch (rotation) {
                        case 1:
                            drawMode = Sprite.TRANS_MIRROR_ROT270;
                            break;
                        case 2:
                            drawMode = Sprite.TRANS_MIRROR;
                            break;
                        case 4:
                            drawMode = Sprite.TRANS_MIRROR_ROT90;
                            break;
                        default:
                            drawMode = Sprite.TRANS_MIRROR_ROT180;
                            break;
                    }
                    break;
                case 2:
                    switch (rotation) {
                        case 1:
                            drawMode = Sprite.TRANS_MIRROR_ROT90;
                            break;
                        case 2:
                            drawMode = Sprite.TRANS_MIRROR_ROT180;
                            break;
                        case 4:
                            drawMode = Sprite.TRANS_MIRROR_ROT270;
                            break;
                        default:
                            drawMode = Sprite.TRANS_MIRROR;
                            break;
                    }
                    break;
                default:
                    switch (rotation) {
                        case 1:
                            drawMode = Sprite.TRANS_ROT90;
                            break;
                        case 2:
                            drawMode = Sprite.TRANS_ROT180;
                            break;
                        case 4:
                            drawMode = Sprite.TRANS_ROT270;
                            break;
                        default:
                            drawMode = Sprite.TRANS_NONE;
                            break;
                    }
                    break;
            }
            tileSet.drawMode = drawMode;
            tileSet.paletteName = stream.readUTF();
            // Each frame entry keeps two bytes from the file and a third byte set to 0, which draw
            // adds to the tile index.
            int frameCount = DrawUtil.unsignedByteAsInt(stream.readByte());
            if (frameCount > 0) {
                tileSet.frameTable = new byte[frameCount * 3];
                for (int frame = 0; frame < frameCount; frame++) {
                    tileSet.frameTable[frame * 3] = stream.readByte();
                    tileSet.frameTable[frame * 3 + 1] = stream.readByte();
                    tileSet.frameTable[frame * 3 + 2] = 0;
                }
            }
            // Sets number their tiles consecutively across one global index. Example: set 0 with
            // 10 tiles and set 1 with 5 give set 1 a firstIndex of 10, so global 12 is tile 2 of
            // set 1.
            tileTotal += tileSets[setIndex].count;
        }
        // With few tiles, negative bytes encode runs of empty cells.
        boolean runLengthEncoded = tileTotal <= 127;
        // Two bytes per cell per layer: tile set index, then tile inside the set.
        tiles = new byte[(rows * columns << 1) * layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            int layerBase = layer * rows * columns << 1;
            int cellCount = rows * columns;
            for (int cell = 0; cell < cellCount; cell++) {
                int col = cell % columns;
                // cell / columns * columns + col equals cell, so the index is layerBase + cell *
                // 2.
                int index = layerBase + (cell / columns * columns + col << 1);
                byte value = stream.readByte();
                if (value < 0) {
                    if (runLengthEncoded) {
                        // Example: value -3 writes three empty cells and advances cell by 2 here
                        // and 1 more in the loop header.
                        int run = -value;
                        for (int step = 0; step < run; step++) {
                            tiles[index] = -1;
                            index++;
                            tiles[index] = -1;
                            index++;
                        }
                        cell += run - 1;
                    } else {
                        tiles[index] = -1;
                        tiles[index + 1] = -1;
                    }
                } else {
                    byte[] entry = null;
                    int globalIndex = DrawUtil.unsignedByteAsInt(value);
                    // Global index 255, or one outside every set's range, leaves the cell empty as
                    // -1, -1.
                    if (globalIndex != 255) {
                        for (int setIndex = 0; setIndex < tileSets.length; setIndex++) {
                            if (globalIndex >= tileSets[setIndex].firstIndex
                                    && globalIndex < tileSets[setIndex].firstIndex + tileSets[setIndex].count) {
                                int localIndex = globalIndex - tileSets[setIndex].firstIndex;
                                entry = new byte[]{(byte) setIndex, DrawUtil.toSignedByte(localIndex)};
                                break;
                            }
                        }
                    }
                    if (entry == null) {
                        entry = new byte[]{-1, -1};
                    }
                    tiles[index] = entry[0];
                    tiles[index + 1] = entry[1];
                }
            }
        }
        // One bit per cell, rounded up to whole bytes. Example: 20 by 15 = 300 cells gives 37
        // bytes plus 1 for the last 4 bits.
        blockedBits = new byte[rows * columns / 8 + (rows * columns % 8 != 0 ? 1 : 0)];
        visitCounts = new byte[rows * columns];
        for (int index = 0; index < blockedBits.length; index++) {
            blockedBits[index] = stream.readByte();
        }
        drawnMask = new byte[blockedBits.length];
    }

    /**
     * Reads a short count, then records tagged by a kind byte: 1 builds a MapObject and 2 an
     * Enemy, each reading its own state. The arrays are only assigned when that kind appears, and
     * AssetLoader's enemy index is loaded for the read and cleared afterwards.
     */
    private void readMapObjects(DataInputStream stream) throws IOException {
        if (stream == null || stream.available() == 0) return;
        short count = stream.readShort();
        if (count <= 0) return;
        AssetLoader.loadEnemyIndex();
        Vector enemyList = new Vector();
        Vector mapObjectList = new Vector();
        for (int index = 0; index < count; index++) {
            byte kind = stream.readByte();
            switch (kind) {
                case 1: {
                    MapObject mapObject = new MapObject();
                    mapObject.readState(stream);
                    mapObjectList.addElement(mapObject);
                    break;
                }
                case 2: {
                    Enemy enemy = new Enemy();
                    enemy.readState(stream);
                    enemyList.addElement(enemy);
                    break;
                }
                default:
                    break;
            }
        }
        int enemyCount = enemyList.size();
        if (enemyCount > 0) {
            enemies = new Enemy[enemyCount];
            enemyList.copyInto(enemies);
        }
        int mapObjectCount = mapObjectList.size();
        if (mapObjectCount > 0) {
            mapObjects = new MapObject[mapObjectCount];
            mapObjectList.copyInto(mapObjects);
        }
        AssetLoader.clearEnemyIndex();
    }

    /**
     * Tests whether a move by (dx, dy) is free and returns true only then; it does not move the
     * sprite itself. A zero step, a zero move or a null sprite returns false, and a step of -1
     * means 4. For a kind 2 sprite blocked by the map, the sprite is snapped to the grid and
     * nudged one step toward a free side lane before false is returned.
     */
    public final boolean moveSprite(Positioned sprite, int dx, int dy, int step) {
        if (step == 0) return false;
        if (dx == 0 && dy == 0) return false;
        hitObject = false;
        if (sprite == null) return false;
        int targetX = sprite.x + dx;
        int targetY = sprite.y + dy;
        if (step == -1) step = 4;
        boolean free = canOccupy(sprite, targetX, targetY, sprite.width, sprite.height);
        if (sprite.kind == 2 && !hitObject && !free) {
            // Blocked: snap to the grid and slide into a free neighbouring lane.
            if (dx != 0) {
                int before = 0;
                int after = 0;
                int tileX = sprite.getTileX();
                sprite.x = tileX << 4;
                // y is snapped to a multiple of step, and its remainder inside the tile picks
                // which side to try. Aligned (0) tries both, 1 to 7 tries the tile below and 8 to
                // 15 tries the tile above.
                sprite.y = sprite.y / step * step;
                int remainder = sprite.y % 16;
                int tileY = sprite.getTileY();
                if (dx < 0) tileX--;
                if (remainder == 0) {
                    before = -1;
                    after = 1;
                } else if (remainder < 8) {
                    after = 1;
                } else {
                    before = -1;
                }
                // The candidate lane is checked as a 32 by 16 rectangle covering the current
                // column and the one ahead.
                if (isPassableFor(sprite, tileX, tileY + before, false)) {
                    sprite.y -= step;
                    return false;
                }
                if (isPassableFor(sprite, tileX, tileY + after, false)) {
                    sprite.y += step;
                    return false;
                }
            }
            // This branch runs when there is vertical movement and the horizontal branch did not
            // already slide.
            if (dy != 0) {
                int before = 0;
                int after = 0;
                int tileY = sprite.getTileY();
                sprite.y = tileY << 4;
                sprite.x = sprite.x / step * step;
                int remainder = sprite.x % 16;
                int tileX = sprite.getTileX();
                if (dy < 0) tileY--;
                sprite.x = sprite.x / step * step;
                if (remainder == 0) {
                    before = -1;
                    after = 1;
                } else if (remainder < 8) {
                    after = 1;
                } else {
                    before = -1;
                }
                // The candidate lane is checked as a 16 by 32 rectangle covering the current row
                // and the one ahead.
                if (isPassableFor(sprite, tileX + before, tileY, true)) {
                    sprite.x -= step;
                } else if (isPassableFor(sprite, tileX + after, tileY, true)) {
                    sprite.x += step;
                }
            }
            return false;
        }
        return free;
    }

    /**
     * Checks a two-cell rectangle at a cell: 16 by 32 when vertical is true, 32 by 16 otherwise.
     */
    private boolean isPassableFor(Positioned sprite, int tileX, int tileY, boolean vertical) {
        int x = tileX << 4;
        int y = tileY << 4;
        int width = 16;
        int height = 16;
        if (vertical) {
            height = 32;
        } else {
            width = 32;
        }
        return canOccupy(sprite, x, y, width, height);
    }

    /**
     * Map cells are checked first, so when the map blocks, hitObject stays false and moveSprite
     * may slide; an actor hit sets it and stops the slide.
     */
    public final boolean canOccupy(Positioned sprite, int x, int y, int width, int height) {
        if (!isRectFree(x, y, width, height)) return false;
        if (!isFreeOfActors(sprite, x, y, width, height, mapObjects)) return false;
        return isFreeOfActors(sprite, x, y, width, height, enemies);
    }

    /**
     * Returns false at the first solid, living, active actor of a different kind that overlaps the
     * rectangle.
     */
    private static boolean isFreeOfActors(Positioned sprite, int x, int y, int width, int height, Actor[] actors) {
        if (actors != null) {
            for (int index = actors.length - 1; index >= 0; index--) {
                Actor actor = actors[index];
                // Actors of the same kind as the moving sprite never block each other. Hitting one
                // as kind 2 sets hitObject, which turns off sliding in moveSprite.
                // Objects that are not solid, such as step triggers, never block.
                if (actor != null && actor.solid && !actor.isDead() && actor.active && !actor.equals(sprite) && sprite.kind != actor.kind
                        && DrawUtil.rectsIntersect(x, y, width, height, actor.x - (actor.width - 16) / 2,
                                actor.y - (actor.height - 16), actor.width, actor.height)) {
                    if (sprite.kind == 2) {
                        hitObject = true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * False for a rectangle that leaves the map or has any corner pixel on an unwalkable cell;
     * only the cells under the four corners are tested. While enemies update, overlapping the
     * player also counts as blocked.
     */
    public final boolean isRectFree(int x, int y, int width, int height) {
        if (x < 0 || y < 0) return false;
        if (x + width > columns << 4 || y + height > rows << 4) return false;
        boolean walkable = false;
        int right = width - 1;
        int bottom = height - 1;
        for (int corner = 0; corner < 4; corner++) {
            int cornerX = (corner & 1) == 1 ? right : 0;
            int cornerY = (corner & 2) == 2 ? bottom : 0;
            walkable = isWalkable((x + cornerX) / 16, (y + cornerY) / 16);
            if (!walkable) return false;
        }
        Positioned player;
        if (enemyUpdating && DrawUtil.rectsIntersect((player = WorldScreen.instance.player).x, player.y,
                player.width, player.height, x, y, width, height)) {
            return false;
        }
        return walkable;
    }

    /**
     * Moves by the absolute amount in the facing direction: 0 right, 1 left, 2 down, 3 up. Any
     * other facing gives no movement, so moveSprite returns false.
     */
    public final boolean moveInDirection(Positioned sprite, int amount) {
        if (sprite == null) return false;
        int distance = Math.abs(amount);
        int dx = 0;
        int dy = 0;
        switch (sprite.getFacing()) {
            case 0:
                dx = distance;
                break;
            case 1:
                dx = -distance;
                break;
            case 2:
                dy = distance;
                break;
            case 3:
                dy = -distance;
                break;
            default:
                break;
        }
        return moveSprite(sprite, dx, dy, distance);
    }

    /**
     * A clear bit means walkable. Example: 20 columns and cell (5, 2) give index 45, byte 5, bit
     * 5. Cells off the map are not walkable.
     */
    public final boolean isWalkable(int tileX, int tileY) {
        if (tileX >= columns || tileX < 0 || tileY >= rows || tileY < 0) return false;
        int byteIndex = (tileY * columns + tileX) / 8;
        int bit = (tileY * columns + tileX) % 8;
        if (byteIndex < 0 || byteIndex >= blockedBits.length) return false;
        return (blockedBits[byteIndex] & 1 << bit) == 0;
    }

    /**
     * Cells visited twice or more are treated as closed in addition to the normal walkability and
     * occupancy checks.
     */
    public final boolean canWalkTo(int tileX, int tileY) {
        return !isHeavilyVisited(tileX, tileY) && isTileOpen(tileX, tileY);
    }

    public final boolean isTileOpen(int tileX, int tileY) {
        if (!isWalkable(tileX, tileY)) return false;
        // While enemies update, map objects are ignored for tile occupancy, and kind 3 actors among
        // the enemies don't block.
        if (!enemyUpdating && !isFreeOfSprites(tileX, tileY, mapObjects)) return false;
        return isFreeOfSprites(tileX, tileY, enemies);
    }

    /**
     * False when any solid, living actor stands exactly on the cell; kind 3 actors do not count
     * while enemies update.
     */
    private static boolean isFreeOfSprites(int tileX, int tileY, Actor[] actors) {
        if (actors == null) return true;
        for (int index = actors.length - 1; index >= 0; index--) {
            Actor actor = actors[index];
            if (actor != null && actor.solid && !actor.isDead() && actor.getTileX() == tileX && actor.getTileY() == tileY
                    && (!enemyUpdating || actor.kind != 3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets every active map object and enemy record its bounds, map objects first.
     */
    public final void recordSpriteBounds() {
        recordActorBounds(mapObjects);
        recordActorBounds(enemies);
    }

    private static void recordActorBounds(Actor[] actors) {
        if (actors == null) return;
        for (int index = 0; index < actors.length; index++) {
            Mover mover = actors[index];
            if (mover.active) {
                mover.recordBounds();
            }
        }
    }

    /**
     * Counts solid enemies, whatever their active or dead state.
     */
    public final int countActiveNpcs() {
        if (enemies == null) return 0;
        int count = 0;
        for (int index = enemies.length - 1; index >= 0; index--) {
            Actor enemy = enemies[index];
            if (enemy != null && enemy.solid) count++;
        }
        return count;
    }

    /**
     * Map objects are searched before enemies, so an id present in both resolves to the map
     * object.
     */
    public final Actor findSprite(int id) {
        Positioned found;
        if ((found = WorldScreen.findById(mapObjects, id)) != null) return (Actor) found;
        if ((found = WorldScreen.findById(enemies, id)) != null) return (Actor) found;
        return null;
    }

    /**
     * The player is checked first, so its id takes precedence over any map object or enemy with
     * the same id.
     */
    public final Actor findSpriteOrPlayer(int id) {
        if (WorldScreen.instance != null && WorldScreen.instance.player != null
                && WorldScreen.instance.player.id == id) {
            return WorldScreen.instance.player;
        }
        return findSprite(id);
    }

    /**
     * Builds a straight path with at most one turn, not a search: one axis first, then the other,
     * then the reverse order if that fails. Returns an empty array when already at the target, and
     * null when the target is closed or both paths are blocked. Codes are 0 right, 1 left, 2 down,
     * 3 up.
     */
    public final byte[] findPath(int fromX, int fromY, int toX, int toY, Positioned sprite) {
        if (fromX == toX && fromY == toY) return new byte[0];
        if (!isTileOpen(toX, toY)) return null;
        int length = Math.abs(fromX - toX) + Math.abs(fromY - toY);
        int stepX = fromX > toX ? -1 : 1;
        int stepY = fromY > toY ? -1 : 1;
        int directionX = toX > fromX ? 0 : 1;
        int directionY = toY > fromY ? 2 : 3;
        if (length > pathBuffer.length) pathBuffer = new byte[length];
        boolean horizontalFirst = true;
        // The first axis depends on how far the sprite sits from its cell centre. Example: x % 16
        // = 8 and y % 16 = 0 give 0 against 8, so horizontal goes first.
        if (Math.abs(8 - sprite.x % 16) > Math.abs(8 - sprite.y % 16)) {
            horizontalFirst = false;
        }
        int traced = tracePath(fromX, fromY, toX, toY, length, stepX, stepY, (byte) directionX, (byte) directionY, horizontalFirst);
        if (traced != length) {
            traced = tracePath(fromX, fromY, toX, toY, length, stepX, stepY, (byte) directionX, (byte) directionY, !horizontalFirst);
        }
        // A blocked path returns 0 from tracePath, which cannot equal a nonzero length, so any
        // blocked cell makes the attempt fail.
        if (traced != length) return null;
        byte[] path = new byte[traced];
        // pathBuffer is static and shared by all callers; it grows to the longest path traced.
        System.arraycopy(pathBuffer, 0, path, 0, traced);
        return path;
    }

    /**
     * Walks from the start along one axis until aligned with the target, then along the other,
     * writing one code per step into pathBuffer. Returns the step count, or 0 at the first closed
     * cell. Example: (2, 2) to (4, 3) horizontal first gives right, right, down, and returns 3.
     */
    private int tracePath(int fromX, int fromY, int toX, int toY, int length, int stepX, int stepY,
            byte directionX, byte directionY, boolean horizontal) {
        int count = 0;
        int x = fromX;
        int y = fromY;
        for (int step = 0; step < length; step++) {
            if (horizontal) {
                if (x == toX) horizontal = false;
            } else if (y == toY) {
                horizontal = true;
            }
            byte direction;
            if (horizontal) {
                direction = directionX;
                x += stepX;
            } else {
                direction = directionY;
                y += stepY;
            }
            if (!isTileOpen(x, y)) return 0;
            pathBuffer[count] = direction;
            count++;
            if (x == toX && y == toY) break;
        }
        return count;
    }

    /**
     * Best-first search over open cells. A node is {x, y, cost, code}, and cost is the distance
     * from the start plus the distance to the goal rather than a path length. Returns null when
     * start equals goal, when the open list empties, or when the route is longer than 50 steps;
     * the start node carries code 8.
     */
    public final byte[] findRoute(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX && fromY == toY) return null;
        SpriteList open = new SpriteList();
        SpriteList closed = new SpriteList();
        int[] node = {fromX, fromY, DrawUtil.manhattanDistance(fromX, fromY, toX, toY), 8};
        closed.add(node);
        do {
            int nodeX = node[0];
            int nodeY = node[1];
            // Each neighbour stores the code that neighborTile turns back into the current node:
            // the cell above is stored with 2, and neighborTile with 2 gives the cell below.
            expandNode(nodeX, nodeY - 1, fromX, fromY, toX, toY, open, closed, 2);
            expandNode(nodeX, nodeY + 1, fromX, fromY, toX, toY, open, closed, 3);
            expandNode(nodeX - 1, nodeY, fromX, fromY, toX, toY, open, closed, 0);
            expandNode(nodeX + 1, nodeY, fromX, fromY, toX, toY, open, closed, 1);
            int lastDirection = node[3];
            // Cheapest open node; ties prefer keeping the current direction.
            int[] best;
            if (open.size() == 0) {
                best = null;
            } else {
                open.reset();
                best = (int[]) open.next();
                while (open.hasNext()) {
                    int[] candidate = (int[]) open.next();
                    if (candidate[2] < best[2]) {
                        best = candidate;
                        continue;
                    }
                    // On equal cost the candidate with the same code as the current node wins,
                    // which favours straight runs.
                    if (candidate[2] == best[2] && candidate[3] == lastDirection) {
                        best = candidate;
                    }
                }
            }
            node = best;
            if (node == null) return null;
            open.remove(node);
            closed.add(node);
        } while (node[0] != toX || node[1] != toY);
        // Walk back from the goal to the start through the closed list.
        if (node != null && (node[0] != fromX || node[1] != fromY)) {
            // Codes are collected from the goal back toward the start, then reversed into
            // start-to-goal order.
            byte[] reversed = new byte[50];
            int count = 0;
            int[] previous = neighborTile(node[0], node[1], node[3]);
            reversed[0] = Positioned.toDirectionCode(node[3]);
            count++;
            while (previous[0] != fromX || previous[1] != fromY) {
                if (count == reversed.length) return null;
                int[] step = findNode(previous[0], previous[1], closed);
                if (step == null) return null;
                previous = neighborTile(step[0], step[1], step[3]);
                reversed[count] = Positioned.toDirectionCode(step[3]);
                count++;
            }
            byte[] route = new byte[count];
            for (int index = 0; index < route.length; index++) {
                route[index] = reversed[count - 1 - index];
            }
            return route;
        }
        return null;
    }

    /**
     * Adds a cell to the open list unless it is closed, already listed, or its cost exceeds the
     * limit. Example: start (0, 0), goal (10, 0), cell (5, 8) costs 13 + 13 = 26, which is
     * accepted normally but rejected during enemy updates where the limit is 20.
     */
    private void expandNode(int x, int y, int fromX, int fromY, int toX, int toY, SpriteList open, SpriteList closed, int direction) {
        if (!isTileOpen(x, y)) return;
        int cost = DrawUtil.manhattanDistance(x, y, fromX, fromY) + DrawUtil.manhattanDistance(x, y, toX, toY);
        int limit = 50;
        if (enemyUpdating) {
            limit = 20;
        }
        if (cost > limit) return;
        if (findNode(x, y, open) != null) return;
        if (findNode(x, y, closed) != null) return;
        open.add(new int[]{x, y, cost, direction});
    }

    /**
     * Linear search by coordinates; it resets the list's iteration, so callers restart any
     * iteration they were in.
     */
    private static int[] findNode(int x, int y, SpriteList list) {
        list.reset();
        while (list.hasNext()) {
            int[] node = (int[]) list.next();
            if (node[0] == x && node[1] == y) return node;
        }
        return null;
    }

    /**
     * Returns the adjacent cell for codes 0 to 3 (right, left, down, up) and null for any other
     * code, such as the start node's 8.
     */
    public static int[] neighborTile(int x, int y, int direction) {
        switch (direction) {
            case 0:
                return new int[]{x + 1, y};
            case 1:
                return new int[]{x - 1, y};
            case 2:
                return new int[]{x, y + 1};
            case 3:
                return new int[]{x, y - 1};
            default:
                return null;
        }
    }

    /**
     * Reads a script from the cached map file: after the name, the flag byte and the two ints
     * comes a count byte, a table of id byte and length int, then the scripts in table order. The
     * offset is the sum of lengths before the first matching id. Example: entries (-3, 40) and
     * (-4, 25) give offset 40 for id -4. Returns null without file data, with an empty table, with
     * no match or on a read error.
     */
    public final Action loadScript(int scriptId) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            if (rawMapData == null) return null;
            byteArrayInputStream = new ByteArrayInputStream(rawMapData);
            dataInputStream = new DataInputStream(byteArrayInputStream);
            dataInputStream.readUTF();
            dataInputStream.readByte();
            dataInputStream.skip(8L);
            int count = DrawUtil.unsignedByteAsInt(dataInputStream.readByte());
            if (count <= 0) return null;
            int offset = 0;
            boolean found = false;
            for (int index = 0; index < count; index++) {
                byte id = dataInputStream.readByte();
                int length = dataInputStream.readInt();
                if (!found) {
                    if (scriptId == id) {
                        found = true;
                    } else {
                        offset += length;
                    }
                }
            }
            if (!found) return null;
            dataInputStream.skip(offset);
            return Action.readAction(dataInputStream, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeInput(dataInputStream);
            DrawUtil.closeInput(byteArrayInputStream);
        }
    }

    /**
     * Takes the new scroll position from DrawUtil.approachPair for the current and target
     * positions.
     */
    public final void adjustScroll(int targetX, int targetY) {
        int[] position = DrawUtil.approachPair(scrollX, scrollY, targetX, targetY);
        scrollX = position[0];
        scrollY = position[1];
    }

    /**
     * Moves each axis toward its target by DrawUtil.moveToward with the given speed; an axis
     * already on target is left unchanged.
     */
    public final void scrollToward(int targetX, int targetY, int speed) {
        if (targetX != scrollX) {
            scrollX = DrawUtil.moveToward(scrollX, targetX, speed);
        }
        if (targetY != scrollY) {
            scrollY = DrawUtil.moveToward(scrollY, targetY, speed);
        }
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Format: map id byte, object count byte, then id and state for each map object
            // followed by each enemy. loadState relies on this order and on ids that
            // findSprite can resolve.
            dataOutputStream.writeByte(DrawUtil.toSignedByte(mapId));
            int mapObjectCount = mapObjects == null ? 0 : mapObjects.length;
            int total = mapObjectCount + (enemies == null ? 0 : enemies.length);
            // writeByte keeps only the low eight bits, so the count and each id are stored modulo
            // 256.
            dataOutputStream.writeByte(total);
            if (total > 0) {
                if (mapObjects != null) {
                    for (int index = 0; index < mapObjects.length; index++) {
                        MapObject mapObject = mapObjects[index];
                        dataOutputStream.writeByte(mapObject.id);
                        dataOutputStream.write(mapObject.saveState());
                    }
                }
                if (enemies != null) {
                    for (int index = 0; index < enemies.length; index++) {
                        Enemy enemy = enemies[index];
                        dataOutputStream.writeByte(enemy.id);
                        dataOutputStream.write(enemy.saveState());
                    }
                }
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            DrawUtil.closeOutput(byteArrayOutputStream);
            DrawUtil.closeOutput(dataOutputStream);
        }
    }

    /**
     * Skips the map id byte, then for each entry resolves the id through findSprite and lets that
     * actor read its own state. Entries are matched by id, not by position.
     */
    public final void loadState(byte[] data) {
        if (data == null) return;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            dataInputStream.readByte();
            short count = DrawUtil.unsignedByteAsShort(dataInputStream.readByte());
            if (count < 0) return;
            for (int index = 0; index < count; index++) {
                Actor actor = findSprite(dataInputStream.readByte());
                if (actor != null) actor.loadState(dataInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            DrawUtil.closeInput(byteArrayInputStream);
            DrawUtil.closeInput(dataInputStream);
        }
    }

    /**
     * Drops the map objects once the map is left.
     */
    public final void releaseEntities() {
        // The arrays are only dropped; the actors themselves are not reset.
        mapObjects = null;
        enemies = null;
    }

    /**
     * Drops the map file and the tile data once the map is left.
     */
    public final void release() {
        // Tile sets, their images and the scroll buffer stay; releaseImages drops those.
        rawMapData = null;
        tiles = null;
        blockedBits = null;
        drawnMask = null;
        visitCounts = null;
        startScript = null;
        endScript = null;
    }

    /**
     * With the buffer gone draw paints no map until loadTileImages runs again, and that call
     * reloads every tile set image since all are null.
     */
    public final void releaseImages() {
        buffer = null;
        if (tileSets == null) return;
        for (int index = tileSets.length - 1; index >= 0; index--) {
            TileSet tileSet = tileSets[index];
            tileSet.image = null;
        }
    }

    /**
     * Resets every map object and enemy, walking each array from the end.
     */
    public final void resetSprites() {
        if (mapObjects != null) {
            for (int index = mapObjects.length - 1; index >= 0; index--) {
                mapObjects[index].reset();
            }
        }
        if (enemies != null) {
            for (int index = enemies.length - 1; index >= 0; index--) {
                enemies[index].reset();
            }
        }
    }

    /**
     * Runs the end script with the same scene id framing as the start script, but directly rather
     * than through a pending flag.
     */
    public final void runEndScript() {
        Action.sceneId = -3;
        WorldScreen.instance.runScene(endScript, true);
        Action.sceneId = -99;
        if (hasEndScript) endScript.reset();
    }

    /**
     * Uses a 48-pixel margin on the left, top and right, but none at the bottom. Example: scrollY
     * 0 and a 320-pixel screen make y 330 off screen and y -40 on screen.
     */
    public final boolean isOnScreen(Enemy enemy) {
        int x = enemy.x;
        int y = enemy.y;
        return scrollX - 48 <= x && scrollY - 48 <= y
                && scrollX + GameCore.screenWidth + 48 >= x && scrollY + GameCore.screenHeight >= y;
    }
}
