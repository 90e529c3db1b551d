package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on the map: a position, a size, a facing and the world it is in.
 * <ul>
 * <li>position: fields {@code x}, {@code y} (pixels, top-left of the 16-pixel cell; drawn at
 * x + 8, y + 16); {@code getTileX()}, {@code getTileY()} give the tile it stands on. The fields
 * {@code tileX}, {@code tileY} of Actor are the home tile.</li>
 * <li>facing: field {@code direction} (0 +x, 1 -x, 2 +y, 3 -y, 4..7 diagonals, 8 none), read by
 * {@code getFacing()} and set by Mover's {@code setDirection(int)}</li>
 * <li>object kind: field {@code kind} (2 player, 3 enemy, 6 effect, 8 loot, 9 pet, 10 MapObject, 11
 * special enemy). Enemy hides it with its own AI {@code kind}: through an Enemy-typed receiver
 * write {@code ((Fighter) e).kind}.</li>
 * <li>dead: {@code isDead()}, which Fighter overrides</li>
 * </ul>
 */
public abstract class Positioned {
	public int x = 0;
	public int y = 0;
	public int width = 16;
	public int height = 16;
	public int direction = 0;
	public byte kind = 0;
	public int id = -1;
	public boolean active = true;
	protected WorldScreen world = null;

	public abstract void draw(Graphics g, int x, int y);

	public abstract void update(int x, int y);

	public void setWorld(WorldScreen world) {
		this.world = world;
	}

	public boolean isDead() {
		return false;
	}

	public final int getTileX() {
		// The +8 rounds to the nearest tile. For example, x 7 is tile 0 and x 8 is tile 1.
		return (this.x + 8) >> 4;
	}

	public final int getTileY() {
		return (this.y + 8) >> 4;
	}

	/**
	 * The map row the sprite's feet stand in, which decides its drawing order.
	 */
	public final int getDepthRow() {
		// Uses the cell's bottom pixel row. For example, y 1 already counts as row 1.
		return (this.y + 15) >> 4;
	}

	public final int getFacing() {
		return this.direction;
	}

	public final int distanceSq(Positioned other) {
		return DrawUtil.squaredDistance(this.x, this.y, other.x, other.y);
	}

	/**
	 * The straight direction (0..3) from this position toward the point, by the longer axis.
	 */
	public final int directionTo(int x, int y) {
		int dx = x - this.x;
		int dy = y - this.y;
		// Ties go to the horizontal axis, and the point itself gives 0.
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx >= 0 ? 0 : 1;
		}
		return dy >= 0 ? 2 : 3;
	}

	/**
	 * Swaps 0 and 1, 2 and 3, and the diagonals 4 and 7, 5 and 6; 8 (none) stays.
	 */
	public static int opposite(int dir) {
		if (dir < 4) {
			return dir ^ 1;
		}
		if (dir < 8) {
			// 11 - dir pairs 4 with 7 and 5 with 6.
			return 11 - dir;
		}
		return dir;
	}

	/**
	 * Turns a straight direction by quarter turns, clockwise for a positive count.
	 */
	public static int turn(int dir, int by) {
		// Right, down, left, up: each step is a clockwise quarter turn with y growing downward.
		final int[] order = {0, 2, 1, 3};
		int i = 0;
		// A direction not in the table ends with i = 3 and is treated as up.
		while (i < 3 && order[i] != dir) {
			i++;
		}
		// The & 3 wraps negatives. For example, turning 0 by -1 gives index 3, which is up.
		return order[(i + by) & 3];
	}

	/**
	 * The route search marks each node with the step that leads back to its parent; the step
	 * to walk is the opposite one.
	 */
	public static byte toDirectionCode(int code) {
		return (byte) opposite(code);
	}

	/**
	 * The straight direction (0..3) a direction belongs to; diagonals count as their horizontal
	 * part.
	 */
	public static int straightDirection(int dir) {
		switch (dir) {
		case 4:
		case 6:
			return 0;
		case 5:
		case 7:
			return 1;
		}
		// The & 3 maps 8 (none) to 0.
		return dir & 3;
	}
}
