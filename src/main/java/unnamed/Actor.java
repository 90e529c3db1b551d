package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A map object or fighter: an animated sprite with an id, a name, a state and a home tile, read
 * from the map and saved with it.
 * <ul>
 * <li>{@code visible}: shown; {@code solid}: blocks its tile; {@code paused}: held by a script</li>
 * <li>{@code name}: the display name; {@code spriteId}: the portrait id</li>
 * <li>{@code tileX}, {@code tileY}: the home tile</li>
 * <li>{@code readState(in)} reads the map definition; {@code loadState(in)} reads the saved state
 * that the subclasses' {@code saveState()} writes</li>
 * </ul>
 */
public class Actor extends Mover {
	public int state = 0;
	public boolean visible = true;
	public boolean solid = true;
	public boolean paused = false;
	public String name = null;
	public int spriteId = -1;
	public int tileX = 0;
	public int tileY = 0;

	public Actor(byte kind) {
		super(kind);
	}

	/**
	 * The part every map object starts with: byte id, short tile x, short tile y, byte
	 * direction, byte flags (4 visible, 1 solid).
	 */
	public void readState(DataInputStream in) throws IOException {
		// The id is a single signed byte, so ids above 127 read as negative.
		this.id = in.readByte();
		this.tileX = in.readShort();
		this.tileY = in.readShort();
		// Tiles are 16 pixels, so the pixel position is the tile times 16. Example: tile 3 starts
		// at pixel 48.
		this.x = this.tileX << 4;
		this.y = this.tileY << 4;
		this.direction = in.readByte();
		byte flags = in.readByte();
		this.visible = (flags & 4) != 0;
		this.solid = (flags & 1) != 0;
	}

	public void draw(Graphics g, int x, int y) {
		if (this.visible) {
			super.draw(g, x, y);
		}
	}

	/**
	 * Reads nothing at this level; the map definition comes through readState.
	 */
	public void loadState(DataInputStream in) {
	}

	/**
	 * Clears the state and restarts action 0 in the current direction with a loop count of -1.
	 */
	public void reset() {
		this.state = 0;
		this.setAction(0, this.direction, -1);
	}

	/**
	 * Steps by the vector; the other arguments are not used.
	 */
	public void moveTo(int vecX, int vecY, int targetX, boolean backward, boolean direction) {
		this.x += vecX;
		this.y += vecY;
	}

	/**
	 * 0 adds to x, 1 subtracts from x, 2 adds to y, 3 subtracts from y. Any other value leaves the
	 * position unchanged.
	 */
	public final void move(int direction, int pixels) {
		switch (direction) {
		case 0:
			this.x += pixels;
			break;
		case 1:
			this.x -= pixels;
			break;
		case 2:
			this.y += pixels;
			break;
		case 3:
			this.y -= pixels;
			break;
		}
	}
}
