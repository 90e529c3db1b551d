package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A page: the content hosted by a {@link LabelPanel} (under a title header) or a
 * {@link PageCarousel} (as a tab, shown by its icon or title). It is not a Screen and is never
 * pushed; its container sets width, height, headerHeight and owner, then calls the hooks.
 *
 * <p>Hooks (the subclasses implement or call these):
 * <ul>
 *   <li>{@code layout()}: build the children once width and height are set.</li>
 *   <li>{@code onShow()}: the page is shown (LabelPanel.refresh, a tab opens); load what it shows.</li>
 *   <li>{@code onExit()}: the page is hidden (a tab closes); drop what onShow loaded.</li>
 *   <li>{@code paint(Graphics, int x, int y)}: draw the page at (x, y).</li>
 *   <li>{@code handleKey(int key, int held)}: one frame of input; true closes the host.</li>
 *   <li>{@code addWidget(BaseComponent)}: add a child component.</li>
 *   <li>{@code addDivider(int y)}: record a divider at y; the caller then adds PageLayout.spacing.</li>
 *   <li>{@code paintChildren(Graphics, int x, int y)}: paint the children.</li>
 *   <li>{@code paintOverlay(Graphics, int x, int y)}: paint the dividers over them.</li>
 * </ul>
 * The host panel's rectangle is owner.x, owner.y, owner.width and owner.height.
 */
public abstract class Page {
	public String title = null;
	public Image icon = null;
	public int width = 0;
	public int height = 0;
	public int headerHeight = 0;
	public Panel owner = null;
	private Vector children = new Vector();
	private Vector dividers = new Vector();

	public Page(String title) {
		this.title = title;
	}

	public Page(Image icon) {
		this.icon = icon;
	}

	public abstract void layout();

	public abstract void onShow();

	public abstract void onExit();

	public abstract void paint(Graphics g, int x, int y);

	public abstract boolean handleKey(int key, int held);

	/** Layout may run again, so a child already added is not added twice. */
	public final void addWidget(BaseComponent child) {
		// Owner is reassigned even when the child is already in the list.
		child.owner = this;
		if (!children.contains(child)) {
			children.addElement(child);
		}
	}

	public final void addDivider(int y) {
		// Integer compares by value, so a second divider at the same y is dropped.
		Integer divider = new Integer(y);
		if (!dividers.contains(divider)) {
			dividers.addElement(divider);
		}
	}

	public final void paintChildren(Graphics g, int x, int y) {
		for (int i = 0; i < children.size(); i++) {
			BaseComponent child = (BaseComponent) children.elementAt(i);
			// Child positions are relative to the page origin. Children paint in the order added,
			// so later ones paint over earlier ones.
			child.paint(g, x + child.x, y + child.y);
		}
	}

	public final void paintOverlay(Graphics g, int x, int y) {
		for (int i = 0; i < dividers.size(); i++) {
			// Each divider spans the page width and is PageLayout.spacing (4) pixels tall at its
			// recorded y.
			Panel.fillRect(g, Colors.frameColor, x, y + ((Integer) dividers.elementAt(i)).intValue(), width, PageLayout.spacing);
		}
	}
}
