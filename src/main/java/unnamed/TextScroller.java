/*
 * Types out wrapped text one character per handleKey call, full-screen on a cleared background,
 * one page of lines at a time. paint shows each earlier line on the page in full and the current
 * line up to charIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameCore;

public final class TextScroller extends Panel{
	private String[] lines = null;
	private int lineIndex = 0, charIndex = 0, linesPerPage = 0, startY = 0;

	public TextScroller(String s) {
		y = x = 0;
		width = GameCore.screenWidth;
		height = GameCore.screenHeight;
        linesPerPage = height / DrawUtil.lineHeight;
        if(s != null){
        	lines = DrawUtil.wrapText(s, DrawUtil.defaultFont, width);
        	// Centres the block vertically when it fits: 4 lines of 12 px on a 160 px screen start
        	// at y 56, while taller text starts at 0.
        	startY = Math.max(0, (height - lines.length * DrawUtil.lineHeight) >> 1);
        }
	}

	public final boolean handleKey(int key, int held) {
		if(lines == null) return true;
		
		if (lineIndex >= lines.length) {
			// Once all lines are shown, the scroller stays up until a non-zero key arrives.
			if(key == 0)return false;
			return true;
		}

		charIndex++;
		if (charIndex >= lines[lineIndex].length()) {
			lineIndex++;
			charIndex = 0;
		} 

		return false;
	}

	public final void paint(final Graphics p, final int x, final int y) {
		if(lines == null) return;
		
		GameCore.fillRect(p, 0, x, y, width, height);
		p.setColor(0xFFFFFF);

		// page is the index of the first line on the current page: the view turns a whole page
		// once lineIndex passes the page's last line.
		int page = lineIndex / linesPerPage * linesPerPage;
		int lineY = startY;

		for (int i = 0; i < linesPerPage; i++) {
			if (i + page >= lines.length) return;

			if (i + page == lineIndex) {
				p.drawString(lines[i + page].substring(0, charIndex), x, lineY, Graphics.LEFT | Graphics.TOP);
				return;
			}

			p.drawString(lines[i + page], x, lineY, Graphics.LEFT | Graphics.TOP);
			
			lineY += DrawUtil.lineHeight;
		}
	}
}
