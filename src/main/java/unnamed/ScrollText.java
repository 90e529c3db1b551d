/*
 * Shows a block of text in a fixed box, scrolls it by whole lines and draws a vertical gauge when
 * the text is longer than the box. setText resets the scroll and counts wrapped lines only once,
 * so width must be set before it is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 带有滚动功能的文本显示组件。
 * 该组件可以显示大量文本，并通过向上或向下滚动来查看不同的文本部分。
 */
public final class ScrollText extends BaseComponent {

	private int scrollOffset; // 当前滚动的偏移量
	private String text; // 待显示的文本
	private int lineCount; // 文本的行数

	// 构造函数，初始化 ScrollText 对象
	public ScrollText() {
		super(1);
		scrollOffset = 0;
		text = null;
		lineCount = 0;
	}

	// 设置待显示的文本，并计算文本的行数
	public final void setText(String newText) {
		text = newText;
		scrollOffset = 0;
		lineCount = DrawUtil.countLines(newText, width - 6);
	}

	// 向上滚动一行文本
	public final void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
	}

	// 向下滚动一行文本
	public final void scrollDown() {
		if (text == null) {
			return;
		}
		// 计算当前可见的最大行数
		int visibleLines = height / DrawUtil.lineHeight;
		// 如果当前可见的最大行数加上当前滚动偏移量小于文本的总行数，则向下滚动一行文本
		if (scrollOffset + visibleLines < lineCount) {
			// The offset stops where the last line just fits: with 4 visible lines and 6 in total
			// it can reach 2.
			scrollOffset++;
		}
	}

	// 绘制ScrollText组件的内容
	public final void paint(Graphics g, int x, int y) {
		if (text == null) {
			return;
		}
		// 计算当前可见的最大行数
		int maxVisibleLines = height / DrawUtil.lineHeight;
		// A box shorter than one line draws nothing, not even the gauge.
		if (maxVisibleLines == 0) {
			return;
		}
		// 判断文本是否需要滚动
		boolean isScrollable = maxVisibleLines < lineCount;
		// 绘制文本
		DrawUtil.drawFormattedText(g, text, Colors.scrollTextColor, y - (scrollOffset * DrawUtil.lineHeight), x + (Panel.borderOffsetX - 3), y, width - 6 - (Panel.borderOffsetX - 3), height);

		// 如果文本需要滚动，则绘制滚动条
		if (isScrollable) {
			DrawUtil.drawVerticalGauge(g, lineCount, scrollOffset, maxVisibleLines, x + width - 6 + 2, y + Panel.borderOffsetY - 3 - 1, height + 6 - (Panel.borderOffsetY << 1) + 2);
		}
	}

}
