/*
 * Shows text full-screen, scrolling it up from the bottom edge, with an optional header picture
 * (mode 0) or an animated frame drawn at height 128 (mode 1). handleKey acts as the per-tick
 * update: it moves the text by scrollSpeed on each call and returns true when the panel is done.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCore;

public final class MessagePanel extends Panel {
	private String text = null;
	private int lineCount = 0, scrollOffset = 0, scrollSpeed = 1;
	private byte panelMode = -1;
	private Frame animation = null;
	private Image image = null;
	private int headerHeight = 0;
	
    public MessagePanel(String text,Frame frame){
    	this(text);
    	if(frame != null){
    		this.panelMode = 1;
    		this.animation = frame;
    		this.headerHeight = 128;
    	}
    }
    
	public MessagePanel(String text,Image img) {
    	this(text);
    	if(img != null){
    		panelMode = 0;
    		image = img;
    		headerHeight = image.getHeight()+2 ;
    	}
    }
	private MessagePanel(String text) {
		y = x = 0;
		width = GameCore.screenWidth;
		height = GameCore.screenHeight;
		scrollOffset = height;
		this.text = text;
		lineCount = DrawUtil.countLines (text , width);
	}

	public final boolean handleKey(int key,int held) {
		if (text == null)return true;
		switch (key) {
		// Key -7 ends the panel at once.
		case -7:
			return true;

		case Canvas.KEY_NUM8:
			// Key 8 slows the scroll and key 2 speeds it up, with the speed held to 1..4 pixels
			// per tick.
			scrollSpeed = DrawUtil.clampToRange(--scrollSpeed, 4, 1);
			break;

		case Canvas.KEY_NUM2:
			scrollSpeed = DrawUtil.clampToRange(++scrollSpeed, 4, 1);
			break;

		default:
			break;
		}

		if(panelMode == 1)animation.advance();
		
		// The y terms cancel, so scrolling goes on while scrollOffset ≥ headerHeight −
		// lineHeight·lineCount. With no header and 10 lines of 12 px, it stops once the offset
		// passes −120; after that, mode 1 also waits for the animation to finish.
		if(y + scrollOffset >= y + headerHeight - DrawUtil.lineHeight * lineCount){
			scrollOffset -= scrollSpeed;
			return false;
		}
		return panelMode == 1?animation.isFinished():true;
	}

	public final void paint(Graphics p, final  int x, final int y) {
		if (text == null)return;
		
		GameCore.fillRect(p, 0, x, y, width, height);
		
		switch (panelMode) {
		case 0:
			p.drawImage(image, width >> 1, 0,Graphics.TOP|Graphics.HCENTER);
            break;
            
        case 1:
        	animation.draw(p,width>>1, 128);
		}
    
		DrawUtil.drawFormattedText(p, text, 16777215,y + scrollOffset,0,y+headerHeight, width, height-y-headerHeight);
	}
}
