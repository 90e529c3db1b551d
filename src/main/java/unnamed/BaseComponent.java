package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A child component of a {@link Page} page. The page sets x, y, width and height (relative to
 * the page), adds it with Page.addWidget, which sets owner, and paints it with
 * paint(g, pageX + x, pageY + y).
 */
public abstract class BaseComponent {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * Null until Page.addWidget sets it.
	 */
	public Page owner = null;

	/** The argument (1 for lists and text, 9 for ItemGrid, 10 for ItemDetailPanel) is not read. */
	public BaseComponent(int kind) {
	}

	public abstract void paint(Graphics g, int x, int y);
}
