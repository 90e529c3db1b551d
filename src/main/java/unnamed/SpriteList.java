package unnamed;

import java.util.Vector;

/**
 * A list with one cursor: reset() starts a walk with hasNext()/next(), and removeCurrent() and
 * insertBeforeCurrent(Object) act on the element next() returned last.
 */
public final class SpriteList {
	private Vector items = new Vector();
	private int cursor = 0;

	public final void add(Object item) {
		this.items.addElement(item);
	}

	public final Object get(int index) {
		return this.items.elementAt(index);
	}

	public final int size() {
		return this.items.size();
	}

	public final boolean isEmpty() {
		return this.items.isEmpty();
	}

	public final void clear() {
		this.items.removeAllElements();
		this.cursor = 0;
	}

	public final void reset() {
		this.cursor = 0;
	}

	public final boolean hasNext() {
		return this.cursor < this.items.size();
	}

	public final Object next() {
		return this.items.elementAt(this.cursor++);
	}

	/**
	 * Must follow next(). It removes the element next() returned and steps the cursor back, so the
	 * walk continues with the following one.
	 */
	public final void removeCurrent() {
		this.items.removeElementAt(--this.cursor);
	}

	public final void insertBeforeCurrent(Object item) {
		// Must follow next(). For example, with cursor 3 (current at 2) the item goes to index 2,
		// the current element moves to 3 and the cursor becomes 4.
		this.items.insertElementAt(item, this.cursor - 1);
		this.cursor++;
	}

	/**
	 * A walk in progress goes on with the element after the removed one.
	 */
	public final void remove(Object item) {
		int index = this.items.indexOf(item);
		if (index < 0) return;
		this.items.removeElementAt(index);
		// Only removals before the cursor shift it; removing the current element leaves the next
		// one at the cursor.
		if (index < this.cursor) this.cursor--;
	}
}
