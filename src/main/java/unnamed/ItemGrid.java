package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable grid of item cells with a keyboard cursor, an optional scroll
 * bar and a name tip for the cell under the cursor.
 * The owner sets x, y and width, height (the viewport: the area less twice
 * margin, and less 6 for the bar when showScrollBar), then cursorOn and overflow.
 */
public final class ItemGrid extends BaseComponent implements GameConstants {

  // Grid contents indexed [row][column]; empty cells are null.
  private Object[][] cells = null;
  // Cell size in pixels; setItems may enlarge it to fill the width.
  private int cellSize = 22;
  // Inset of the grid inside the component.
  int margin = 2;
  // Draws the vertical scroll bar when true.
  boolean showScrollBar = true;
  // Whether the cursor highlight and the name tip are drawn.
  public boolean cursorOn = false;
  // First visible row, and the cursor's row within the visible rows.
  private int firstRow = 0;
  private int cursorRowOffset = 0;
  // Visible rows (at most 4) and columns (at most 6).
  private int visibleRows = 4;
  private int columns = 6;
  // Cursor position in the cell array.
  private int cursorRow = 0;
  private int cursorCol = 0;
  // Size of the cell array.
  private int rowCount = 22;
  private int colCount = 6;
  // When positive, the cells after the first overflow cells get icon 66
  // drawn over them (not in high-res mode).
  public int overflow = 0;

  /** Creates an empty grid; {@link #setItems(java.util.Vector)} fills it. */
  public ItemGrid() {
    super(9);
  }

  /**
   * Resets the cursor and scroll position, derives the column count, cell
   * size and visible rows from the viewport, and fills the cells row by row
   * from {@code items}.
   */
  public final void setItems(Vector items) {
    cells = null;
    firstRow = 0;
    cursorRowOffset = 0;
    cursorRow = 0;
    cursorCol = 0;
    cursorOn = false;
    // Cells never get smaller than the configured size.
    columns = Math.min(width / cellSize, 6);
    colCount = columns;
    cellSize = Math.max(width / columns, cellSize);
    // cellSize has already been enlarged at this point, so the visible rows are counted with the
    // final cell size.
    visibleRows = DrawUtil.clampToRange(height / cellSize,
            height / cellSize, 4);
    // Rows needed for all items, rounded up.
    int rows = items.size() / columns;
    if (items.size() % columns != 0) ++rows;
    // For 6 columns, 133 / colCount is 22.
    rows = DrawUtil.clamp(rows, 133 / colCount, visibleRows);
    rowCount = rows;
    cells = new Object[rowCount][colCount];
    int index = 0;
    for (int r = 0; r < cells.length; r++) {
      // Cells left over after the last item stay null and are treated as empty everywhere else.
      for (int c = 0; c < cells[r].length && index < items.size(); c++) {
        cells[r][c] = items.elementAt(index++);
      }
    }
  }

  /**
   * Moves the cursor: keys 2 / 8 by one row, scrolling the view as needed;
   * 4 / 6 by one column, wrapping around. Key 2 on the top row of a grid
   * owned by a {@link BagScreen} gives the focus back to that screen.
   */
  public final void handleKey(int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_NUM2:
        // With no rows nothing moves, so cursorRow never leaves row 0.
        if (rowCount <= 0) return;
        cursorRowOffset--;
        if (cursorRowOffset < 0) {
          cursorRowOffset = 0;
          if (firstRow != 0) {
            firstRow--;
          } else if (owner instanceof BagScreen) {
            // Already at the top: hand the focus back to the bag screen.
            BagScreen bag = (BagScreen) owner;
            bag.active = true;
            bag.detailView.setItem(null);
            bag.detailView.visible = false;
            cursorOn = false;
          }
        }
        // cursorRow stops at 0 even when the view did not scroll.
        cursorRow = Math.max(0, --cursorRow);
        break;
      case Canvas.KEY_NUM8:
        if (rowCount <= 0) return;
        cursorRowOffset++;
        if (cursorRowOffset > visibleRows - 1) {
          // Cursor left the bottom of the view: scroll down if possible.
          cursorRowOffset = visibleRows - 1;
          // The view scrolls only while rows remain below it; cursorRow is still capped at
          // rowCount - 1.
          if (firstRow + visibleRows < rowCount) {
            firstRow++;
          }
        }
        cursorRow = Math.min(rowCount - 1, ++cursorRow);
        break;
      case Canvas.KEY_NUM4:
        if (colCount > 0) {
          // Adding colCount keeps the result non-negative, so the cursor moves from column 0 to
          // the last column.
          cursorCol = (cursorCol - 1 + colCount) % colCount;
        }
        break;
      case Canvas.KEY_NUM6:
        if (colCount > 0) {
          cursorCol = (cursorCol + 1) % colCount;
        }
        break;
      default:
        break;
    }
  }

  /** Returns the cell content under the cursor, or {@code null}. */
  public final Object getSelected() {
    return cells[cursorRow][cursorCol];
  }

  public final Object[][] getCells() {
    return cells;
  }

  /** Empties the cell under the cursor. */
  public final void removeSelected() {
    cells[cursorRow][cursorCol] = null;
  }

  /**
   * Paints the grid at {@code (offX, offY)}: background, cursor highlight,
   * cell icons with their quick-slot key glyphs, cell frames and overlays,
   * the scroll bar and the name tip of the item under the cursor.
   */
  public final void paint(Graphics g, int offX, int offY) {
    int baseX = offX + margin;
    int baseY = offY + margin;
    int rowY = baseY;
    // Limit painting to the grid; the previous clip is restored at the end.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The clip is 6 pixels wider than the grid so the scroll bar drawn at the right edge stays
    // visible.
    g.setClip(baseX, rowY, width + 6, height);
    DrawUtil.fillRectColor(g, Colors.fillColor, baseX, rowY, width, height);
    // The clip is restored on this early return too, so callers see their own clip after the call.
    if (cells == null) {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      return;
    }
    if (cursorOn) {
      int cx = offX + margin + cursorCol * cellSize;
      int cy = offY + margin + cursorRowOffset * cellSize;
      DrawUtil.fillRectColor(g, Colors.cursorColor, cx, cy, cellSize, cellSize);
    }
    // Visible rows, starting at firstRow.
    for (int r = firstRow, rowIdx = 0; r < firstRow + visibleRows; r++, rowIdx++) {
      int colY = baseY + rowIdx * cellSize;
      for (int c = 0; c < columns; c++) {
        int colX = baseX + c * cellSize;
        if (cells[r][c] != null) {
          if (cells[r][c] instanceof ItemIcon) {
            ((ItemIcon) cells[r][c]).draw(g, colX, colY, cellSize);
          }
          // A usable placed in a player hot-key slot shows that slot's key glyph.
          if (cells[r][c] instanceof Usable) {
            for (int key = 0; key < WorldScreen.instance.player.itemSlots.length; key++) {
              if (WorldScreen.instance.player.itemSlots[key] != cells[r][c]) {
                continue;
              }
              // A key value of -1 means this slot has no glyph to draw.
              int glyph = WorldScreen.keyCode(key);
              if (glyph != -1) {
                DrawUtil.drawGlyph(g, AssetLoader.fontImage, AssetLoader.fontSize, glyph,
                        colX + margin, colY + margin, Graphics.TOP | Graphics.LEFT);
              }
            }
          }
        }
      }
    }
    // Cell frames, plus icon 66 on every cell after the first overflow cells.
    int counted = firstRow * columns;
    // Frames follow screen positions; the count starts at firstRow's first cell, so the overlays
    // scroll with the rows.
    for (int r = 0; r < visibleRows; r++) {
      int cellY = baseY + r * cellSize;
      for (int c = 0; c < columns; c++) {
        int colX = baseX + c * cellSize;
        int size = cellSize;
        int[] colors = Colors.gridColors;
        if (colors != null) {
          g.setColor(colors[0]);
          g.drawRect(colX, cellY, size, size);
          g.setColor(colors[1]);
          g.drawRect(colX + 1, cellY + 1, size - 2, size - 2);
        }
        if (!WorldScreen.highRes && overflow > 0) {
          counted++;
          // Example: with overflow 10 and 6 columns, cells from the 5th cell of the second visible
          // row onward get icon 66.
          if (counted > overflow) {
            int off = (cellSize - 14) >> 1;
            Item.drawDefaultIcon(g, 66, colX + off, cellY + off, 20);
          }
        }
      }
    }
    if (showScrollBar) {
      DrawUtil.drawVerticalGauge(g, rowCount, firstRow, visibleRows,
              offX + margin + width, offY + margin, cellSize * visibleRows + 1);
    }
    // Name tip for the item under the cursor.
    if (cursorOn) {
      int cx = offX + margin + cursorCol * cellSize;
      int cy = offY + margin + cursorRowOffset * cellSize;
      int paintX = cx;
      int paintY = cy;
      if (cells[cursorRow][cursorCol] != null) {
        Object selected = cells[cursorRow][cursorCol];
        Item root = null;
        if (selected instanceof ItemStack) {
          root = ((ItemStack) selected).item;
        } else if (selected instanceof Skill) {
          root = ((Skill) selected).template;
        } else if (selected instanceof Item) {
          root = (Item) selected;
        }
        if (root != null) {
          int w = DrawUtil.defaultFont.stringWidth(root.getName()) + 4;
          int h = DrawUtil.lineHeight + 4;
          // In the right half, a wide tip extends to the left.
          if (cursorCol >= columns >> 1 && w > cellSize) {
            paintX += cellSize - w;
          }
          // In the lower half, the tip goes above the cell.
          if (cursorRowOffset >= visibleRows >> 1) {
            paintY -= h;
          } else {
            paintY += cellSize;
          }
          DrawUtil.fillRoundedRectColor(g, Colors.cursorColor, paintX, paintY, w, h, 20, 10);
          g.setColor(0);
          g.drawString(root.getName(), paintX + 2, paintY + 2, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

}
