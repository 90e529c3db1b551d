package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A page with a title and a scrolling text (help, credits), shown in a LabelPanel. Keys 2 and 8
 * scroll; the LabelPanel closes it on -7.
 */
public final class TextBlock extends Page {
	private ScrollText body = new ScrollText();
	private String text = null;

	public TextBlock(String title, String text) {
		super(title);
		this.text = text;
	}

	/**
	 * Insets the text body 3 px from each side of the page.
	 */
	public final void layout() {
		body.x = 3;
		body.y = 3;
		body.width = width - 6;
		body.height = height - 6;
		body.setText(text);
		addWidget(body);
	}

	public final void onShow() {
	}

	public final void onExit() {
	}

	public final void paint(Graphics g, int x, int y) {
		paintChildren(g, x, y);
	}

	public final boolean handleKey(int key, int held) {
		if (key == Canvas.KEY_NUM2) {
			body.scrollUp();
		} else if (key == Canvas.KEY_NUM8) {
			body.scrollDown();
		}
		// Returns false for every key, the scroll keys included.
		return false;
	}
}
