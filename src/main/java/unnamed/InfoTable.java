package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A one-column text menu: each row has a label and an optional value drawn at its right end.
 * Rows are one line tall, 3 pixels below y; the cursor wraps at both ends.
 */
public final class InfoTable extends BaseComponent {
	private Vector labels = new Vector();
	private Vector values = new Vector();
	private int cursor = 0;
	private int topIndex = 0;

	public InfoTable() {
		super(1);
	}

	/** Adds a row; value may be null. */
	public final void addItem(String label, String value) {
		labels.addElement(label);
		values.addElement(value);
	}

	public final void clear() {
		labels.removeAllElements();
		values.removeAllElements();
		cursor = 0;
		topIndex = 0;
	}

	public final void moveUp() {
		int count = labels.size();
		if (count > 0) {
			// Adding count first keeps the result non-negative, so moving up from row 0 lands on
			// count - 1.
			cursor = (cursor - 1 + count) % count;
			keepCursorInView();
		}
	}

	public final void moveDown() {
		int count = labels.size();
		if (count > 0) {
			cursor = (cursor + 1) % count;
			keepCursorInView();
		}
	}

	private void keepCursorInView() {
		// Three pixels are kept free at the top and bottom. For example, height 66 with lineHeight
		// 12 gives 5 visible rows.
		int visibleRows = (height - 6) / DrawUtil.lineHeight;
		if (cursor < topIndex) {
			topIndex = cursor;
		} else if (cursor >= topIndex + visibleRows) {
			// Scrolls just far enough that the cursor becomes the bottom visible row.
			topIndex = cursor - visibleRows + 1;
		}
	}

	/** The selected row's label, or null when the menu is empty. */
	public final String getSelectedText() {
		if (labels.isEmpty()) {
			return null;
		}
		return (String) labels.elementAt(cursor);
	}

	/** The selected row, or -1 when the menu is empty. */
	public final int getSelectedIndex() {
		if (labels.isEmpty()) {
			return -1;
		}
		return cursor;
	}

	public final void paint(Graphics g, int x, int y) {
		int rowHeight = DrawUtil.lineHeight;
		int visibleRows = (height - 6) / rowHeight;
		// Stops at the end of the list, so a short menu leaves empty rows below.
		for (int row = 0; row < visibleRows && topIndex + row < labels.size(); row++) {
			int index = topIndex + row;
			int rowY = y + 3 + row * rowHeight;
			// Values stay index-aligned with labels because addItem and clear change both vectors
			// together.
			String value = (String) values.elementAt(index);
			if (index == cursor) {
				Panel.fillRect(g, Colors.selectionFill, x, rowY, width, rowHeight);
				TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, (String) labels.elementAt(index), x + 6, rowY, Graphics.TOP | Graphics.LEFT);
				if (value != null) {
					TextDraw.drawText(g, Colors.selectedTextColor, Colors.selectedTextOutline, value, x + width - 6, rowY, Graphics.TOP | Graphics.RIGHT);
				}
			} else {
				TextDraw.drawText(g, Colors.textColor, (String) labels.elementAt(index), x + 6, rowY, Graphics.TOP | Graphics.LEFT);
				if (value != null) {
					TextDraw.drawText(g, Colors.textColor, value, x + width - 6, rowY, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
	}
}
