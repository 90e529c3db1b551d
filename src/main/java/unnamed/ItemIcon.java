package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something that draws its 14 px item icon centred in a square cell.
 */
public interface ItemIcon {

    /** Draws the icon centred in the {@code size} px cell at (x, y). */
    void draw(Graphics g, int x, int y, int size);
}
