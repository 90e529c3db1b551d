/*
 * Holds one image under the name it is cached by, reports the image's size and draws it whole at a
 * point with a Graphics anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A named image, cached by AssetLoader (getOrCreateComponent, findComponent).
 */
public final class Sprite {
	private String name;
	private Image image;

	public Sprite(String name, Image image) {
		this.name = name;
		this.image = image;
	}

	public final String getName() {
		return this.name;
	}

	public final int getWidth() {
		return this.image.getWidth();
	}

	public final int getHeight() {
		return this.image.getHeight();
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(this.image, x, y, anchor);
	}

	/**
	 * Drops the image, so getWidth, getHeight and draw must not be called afterwards; the name
	 * stays readable.
	 */
	public final void dispose() {
		this.image = null;
	}
}
