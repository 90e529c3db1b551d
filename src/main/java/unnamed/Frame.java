package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sequence of an Animation being played: the frame shown, its ticks and the loops left.
 */
public final class Frame {
	private Animation animation;
	private int sequence;
	private boolean mirrored;
	private int index = 0;
	private int tick = 0;
	private int loopCount = 0;
	private int loopsLeft = 0;
	private boolean finished = false;

	Frame(Animation animation, int sequence, boolean mirrored) {
		this.animation = animation;
		this.sequence = sequence;
		this.mirrored = mirrored;
	}

	/**
	 * 0 plays the sequence once, n plays it n more times, -1 repeats it for ever.
	 */
	public final void setLoopCount(int count) {
		this.loopCount = count;
		this.loopsLeft = count;
	}

	public final void start(int index) {
		this.loopsLeft = this.loopCount;
		this.finished = false;
		this.setFrame(index);
	}

	public final void setFrame(int index) {
		this.index = index;
		this.tick = 0;
	}

	public final int getIndex() {
		return this.index;
	}

	public final boolean isLooping() {
		return this.loopCount == -1;
	}

	public final boolean isFinished() {
		return this.finished;
	}

	/**
	 * One game tick. Once the sequence has finished, its last frame stays shown.
	 */
	public final void advance() {
		// Each frame stays for the number of calls given by its tick count. For example, a count
		// of 3 shows it for three advance calls. A finished sequence returns here without changing
		// anything.
		if (this.finished || ++this.tick < this.animation.ticks[this.sequence][this.index]) return;
		this.tick = 0;
		// The index has run past the last frame. Either the sequence ends or it wraps to frame 0.
		if (++this.index < this.animation.ticks[this.sequence].length) return;
		if (this.loopsLeft == 0) {
			// Step back onto the last real frame so the getters and draw never index past the end.
			this.index--;
			this.finished = true;
			return;
		}
		// A count of -1 is never decremented, so the sequence wraps for ever.
		if (this.loopsLeft > 0) this.loopsLeft--;
		this.index = 0;
	}

	public final int getDx() {
		return this.animation.moves[this.sequence][this.index * 2];
	}

	public final int getDy() {
		return this.animation.moves[this.sequence][this.index * 2 + 1];
	}

	public final byte[] getData() {
		return this.animation.data[this.sequence][this.index];
	}

	/**
	 * Draws the current frame's pieces around the point (x, y).
	 */
	public final void draw(Graphics g, int x, int y) {
		Animation a = this.animation;
		short[] pieces = a.pieces[this.sequence][this.index];
		int columns = a.image.getWidth() / a.cellWidth;
		// Pieces come in groups of four shorts: cell, part index (negative for none), x offset, y
		// offset.
		for (int i = 0; i < pieces.length; i += 4) {
			int cell = pieces[i];
			if (pieces[i + 1] >= 0) cell += a.parts[pieces[i + 1]].offset;
			// When mirrored, the offset is measured leftward and the cell width is subtracted so
			// the flipped cell ends at x minus the offset.
			int left = this.mirrored ? x - pieces[i + 2] - a.cellWidth : x + pieces[i + 2];
			// The cell number maps to a sheet position. For example, with 8 columns, cell 10 is
			// column 2, row 1.
			g.drawRegion(a.image, cell % columns * a.cellWidth, cell / columns * a.cellHeight, a.cellWidth, a.cellHeight,
					this.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, y + pieces[i + 3], Graphics.TOP | Graphics.LEFT);
		}
	}
}
