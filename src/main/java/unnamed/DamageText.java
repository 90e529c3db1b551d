package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A floating hit number: it jumps out of the fighter, falls back to its base line and goes after
 * a moment. LootDrop reuses the bounce.
 */
public class DamageText extends Mover {
	public int velocityX = 0;
	public int velocityY = 0;
	public int baseY = 0;
	public int phase = 0;
	private int value = 0;
	private Image digitImage = null;
	private int digitWidth = 0;
	private int ticks = 0;

	public DamageText(byte kind) {
		super(kind);
	}

	final void setDigits(int value, Image image, int width) {
		this.value = value;
		this.digitImage = image;
		this.digitWidth = width;
	}

	/**
	 * While phase is 1 it moves by its velocity under gravity until it lands on baseY (phase 0).
	 */
	public void update(int x, int y) {
		if (this.phase == 1) {
			this.x += this.velocityX;
			this.y += this.velocityY;
			// Gravity adds 1 per step, and landing is tested only once velocityY is positive. A
			// number launched with velocityY -5 therefore rises first and only stops at baseY on
			// the way down.
			this.velocityY++;
			if (this.velocityY > 0 && this.y >= this.baseY) {
				this.y = this.baseY;
				this.phase = 0;
			}
		}
		this.onUpdate(x, y);
	}

	public final boolean reachedEnd() {
		return this.phase == 0;
	}

	public void onUpdate(int x, int y) {
		// The text disposes itself on the 25th call, whether or not it has landed.
		if (++this.ticks > 24) {
			this.dispose();
		}
	}

	public void draw(Graphics g, int x, int y) {
		DrawUtil.drawNumber(g, this.digitImage, this.digitWidth, this.value, x, y - 24, Graphics.TOP | Graphics.HCENTER);
	}
}
