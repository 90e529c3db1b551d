package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: a named Animation and the Frame of the action it is playing. Plain effect
 * sprites (hit sparks, the talk bubble, emotes) are Movers themselves.
 * <ul>
 * <li>{@code animation} is the current Animation; {@code playback} plays the current action (a
 * Frame, null when none).</li>
 * <li>{@code action} is the sequence played (action + the row of the direction), -1 when none.</li>
 * <li>{@code setAction(action, direction, loops)} starts an action (loops 0 once, -1 for ever),
 * {@code setAction(sequence, startFrame)} and {@code setAction(sequence)} play a sequence as it
 * is; {@code setMoving(boolean)} switches between standing (0) and walking (3).</li>
 * <li>{@code updateMovement()} is one animation tick; {@code isAnimating()} is true once the action
 * has finished or there is none.</li>
 * <li>{@code draw(Graphics, x, y)} takes (x, y) as the feet point.</li>
 * </ul>
 */
public class Mover extends Positioned {
	public Animation animation = null;
	public Frame playback = null;
	public int action = -1;
	public boolean frozen = false;
	public boolean flipped = false;
	public int side = 0;
	private String spriteName = null;
	private int actionBase = -1;
	private int loops = 0;
	private boolean mirrored = false;

	public Mover(byte kind) {
		this.kind = kind;
	}

	public Mover(String animationName) {
		this.spriteName = animationName;
	}

	public final String getSpriteName() {
		return this.spriteName;
	}

	/**
	 * Loads the named animation and starts it standing.
	 */
	public void setSpriteName(String name) {
		this.spriteName = name;
		this.init();
		// A loop count of -1 repeats the standing action for ever.
		this.setAction(0, this.direction, -1);
	}

	/**
	 * Loads the animation named by the sprite name; animation stays null if it is missing.
	 */
	public void init() {
		// Cleared before loading so a missing animation leaves no old playback behind.
		this.animation = null;
		this.playback = null;
		this.action = -1;
		this.actionBase = -1;
		if (this.spriteName != null && this.spriteName.length() > 0) {
			this.animation = Animation.load(this.spriteName);
		}
	}

	/**
	 * Drops the animation and leaves the world's sprite lists.
	 */
	public void dispose() {
		this.animation = null;
		this.playback = null;
		this.action = -1;
		this.actionBase = -1;
		if (this.world != null) {
			this.world.removeSprite(this);
		}
	}

	/**
	 * Plays the action's sequence for the direction: the sequences of an action come as rows for
	 * right (mirrored for left), down and up; an animation with one row uses it for all.
	 */
	public void setAction(int action, int direction, int loops) {
		this.direction = direction;
		this.actionBase = action;
		this.loops = loops;
		// Direction, base and loops are kept even without an animation, so a later setDirection
		// still has them.
		if (this.animation == null) {
			return;
		}
		int row = straightDirection(direction);
		// Right and left share the action's first sequence, down adds 1 and up adds 2. For
		// example, walking (3) facing up plays sequence 5.
		int seq = action + (row == 0 ? 0 : row - 1);
		if (!this.animation.hasAnimation(seq)) {
			// An animation without the sequence falls back to the action's first row.
			seq = action;
		}
		// Facing left mirrors the sprite, and flipped inverts that choice.
		this.mirrored = (row == 1) != this.flipped;
		this.play(seq, 0);
	}

	/**
	 * Plays a sequence as it is, from the start frame (a negative one starts at 0).
	 */
	public void setAction(int sequence, int startFrame) {
		// With no base, setDirection only stores the new direction instead of restarting this
		// sequence.
		this.actionBase = -1;
		this.loops = 0;
		this.mirrored = this.flipped;
		this.play(sequence, startFrame < 0 ? 0 : startFrame);
	}

	public void setAction(int sequence) {
		this.setAction(sequence, 0);
	}

	private void play(int sequence, int startFrame) {
		this.action = sequence;
		this.playback = this.animation == null || sequence < 0 ? null : this.animation.getFrame(sequence, this.mirrored);
		if (this.playback == null) {
			return;
		}
		// Set before start, because start copies loopCount into loopsLeft.
		this.playback.setLoopCount(this.loops);
		this.playback.start(startFrame);
	}

	/**
	 * Turns the sprite; a running directional action goes on in the new direction.
	 */
	public void setDirection(int direction) {
		// Returning early keeps a running action from restarting at frame 0.
		if (direction == this.direction) {
			return;
		}
		if (this.actionBase >= 0) {
			this.setAction(this.actionBase, direction, this.loops);
		} else {
			this.direction = direction;
		}
	}

	public void setMoving(boolean moving) {
		int base = moving ? 3 : 0;
		// Called every tick without resetting the walk cycle, since it only restarts when the base
		// changes.
		if (this.actionBase != base) {
			this.setAction(base, this.direction, -1);
		}
	}

	public final boolean isMirrored() {
		return this.mirrored;
	}

	/** The box the sprite took on the map at the end of the last frame. */
	public int boundsX;
	public int boundsY;
	public int boundsWidth;
	public int boundsHeight;

	/**
	 * Takes the sprite's current position and size as its box.
	 */
	public final void recordBounds() {
		this.setBounds(this.x, this.y, this.width, this.height);
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.boundsX = x;
		this.boundsY = y;
		this.boundsWidth = width;
		this.boundsHeight = height;
	}

	/**
	 * True when the action has finished or there is none.
	 */
	public boolean isAnimating() {
		return this.playback == null || this.playback.isFinished();
	}

	public void updateMovement() {
		if (this.playback != null) {
			this.playback.advance();
		}
	}

	/**
	 * One game tick; a finished effect sprite (kind 6) leaves the world.
	 */
	public void update(int x, int y) {
		this.updateMovement();
		// An effect started with loops -1 never finishes, so it stays in the world.
		if (this.kind == 6 && this.isAnimating()) {
			this.dispose();
		}
	}

	public void draw(Graphics g, int x, int y) {
		if (this.playback != null) {
			this.playback.draw(g, x, y);
		}
	}

	/**
	 * The type byte of the named animation (a skill's effect), 0 when it is missing.
	 */
	public static byte animationType(String name) {
		Animation animation = Animation.load(name);
		return animation == null ? 0 : animation.getType();
	}

	public final int getSide() {
		return this.side;
	}

	/**
	 * A hit number of digits from a strip of ten glyphs, rising from above the point and drifting
	 * away from the attacker.
	 */
	public static DamageText createDamageText(int value, Image digits, int digitWidth, int x, int y, int direction) {
		DamageText text = new DamageText((byte) 6);
		text.setDigits(value, digits, digitWidth);
		// Starts 8 pixels right of x, at the middle of the 16-pixel cell.
		text.x = x + 8;
		text.y = y;
		text.baseY = y;
		text.velocityY = -5;
		// Facing +x drifts right, facing -x drifts left, and up, down or diagonal facings rise
		// straight.
		text.velocityX = direction == 0 ? 1 : direction == 1 ? -1 : 0;
		text.phase = 1;
		return text;
	}
}
