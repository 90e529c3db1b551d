/*
 * Models an abstract combatant with hit and magic points, up to five timed ailment slots and a
 * numbered state machine. changeState sends phase 2 for the old state and phase 0 for the new one
 * to runCommand, and update sends phase 1 once per frame. An attack runs attack, then knockback,
 * then calcDamage, then the target's takeHit, which updates hp, spawns damage and hit sprites and
 * picks the hurt, stagger or death state. update stores previousHp before moving. addHp and
 * takeHit compare against that value, so hp changes are measured against the start of the
 * fighter's frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Fighter extends Actor implements GameConstants {
	/**
	 * Immunity bits read by isImmune: bit 8 blocks every effect, and bits 10 to 14 block effects
	 * 50 to 54.
	 */
	protected int statusFlags = 0;
	/**
	 * Bit i is set while ailment slot i, which is effect 50 + i, is running; slotTimers holds that
	 * slot's start frame.
	 */
	protected int ailmentFlags = 0;
	protected int idleTicks = 0;
	/**
	 * Trailing value for the hp bar; 0 means no trailing bar, and tickIdle only counts while it is
	 * non-zero.
	 */
	public int shownHp = 0;
	/**
	 * Sum of hp lost since the last stagger, or since 100 idle ticks passed; more than 15% of
	 * maxHp forces state 7.
	 */
	private int accumulatedDamage = 0;
	
	/**
	 * -1 means no cooldown; while it is 0 or more the fighter can't be attacked, update counts it
	 * down by one and draw blinks the sprite.
	 */
	public int cooldown = -1;
	/**
	 * Frame on which each slot started; takeHit and update treat 0 as not running.
	 */
	protected int[] slotTimers = new int[5];
	/**
	 * Frame of the last 4% drain from slot 1, used to space the drains 54 frames apart.
	 */
	private int lastSlotTime = 0;
	/**
	 * Filled by setStat with indices 1 to 5 mapped to 0 to 4; getAverageStat and getStatDiff mix
	 * them for calcDamage.
	 */
	protected byte[] statModifiers = new byte[5];
	protected Vector skills = new Vector();
	protected Skill pendingSkill = null;
	protected byte team = 1;
	protected byte moveSpeed = 1;
	protected int level = 0;
	protected int reward = 0;
	private int previousHp;
	protected int hp = 1;
	protected int mp = 1;
	protected int maxHp = 1;
	protected int maxMp = 1;
	protected short strengthBase = 1;
	protected short agilityBase = 1;
	protected short priority = 1;
	protected int attackPower = 1;
	protected int defense = 1;
	public byte attackRank = 0;
	public byte defenseRank = 0;
	public Fighter target = null;
	public boolean hpWatched = false;
	protected Mover debuffIcon = null;
	private int lastSlot = 0;
	/**
	 * Recoil jolt counter set to 1 by attack; updateMovement steps it 2, 3, 4 and back to 0,
	 * moving by dirX/dirY at step 2 and back at step 3, so the net move is zero.
	 */
	private int recoilStep = 0;
	private int dirX = 0;
	private int dirY = 0;
	protected int experience = 0;
	protected int defenseBonus = 0;
	protected short statStrength = 0;
	protected short statVitality = 0;
	protected short statAgility = 0;
	public int hitCount = 0;
	protected byte critChance = 5;
	/**
	 * Counts down in death update once isAnimating reports true; at 0 the fighter is hidden.
	 */
	private int deathTimer = 0;
	protected boolean spawned = false;
	
	public Fighter(byte kind) {
		super(kind);
		this.debuffIcon = new Mover("r_debuffer");
		this.debuffIcon.init();
	}
	
	public void setState(int state) {
		changeState(state, false);
	}
	
	/**
	 * Unless forced, states 6 and 7 can't be left. The old state gets its exit phase before the
	 * field changes, so exit code still reads the old state.
	 */
	public void changeState(int state, boolean force) {
		if (isLocked() && !force) {
			return;
		}
		runCommand(0, 0, this.state, 2);
		this.state = state;
		runCommand(0, 0, state, 0);
	}
	
	protected final boolean isLocked() {
		return state == 6 || state == 7;
	}
	
	public final boolean isDying() {
		return state == 3;
	}

	public final int getHp() {
		return hp;
	}

	public final int getMp() {
		return mp;
	}

	public final int getMoveSpeed() {
		return moveSpeed;
	}
	
	public final int getHpPercent() {
		// Integer percent, truncated: hp 37 of 120 gives 30.
		return (hp * 100 / maxHp);
	}
	
	public final int getMpPercent() {
		return (mp * 100 / maxMp);
	}
	
	public final int getMaxHp() {
		return maxHp;
	}
	
	public final int getMaxMp() {
		return maxMp;
	}
	
	public final int getLevel() {
		return level;
	}
	
	public final int getAttackPower() {
		return attackPower;
	}
	
	protected int getBaseAttack() {
		return attackPower;
	}
	
	public final int getDefense() {
		return defense;
	}
	
	public final short getStatStrength() {
		return priority;
	}
	
	/**
	 * Keeps the sum between 0 and maxHp. The script flag is raised when hp differs from
	 * previousHp, the value at the start of this fighter's update, so any net change this frame
	 * sets it, not only this call's change.
	 */
	public final void addHp(int hp) {
		this.hp = DrawUtil.clampToRange(hp + this.hp, maxHp, 0);
		if (hpWatched && this.previousHp != this.hp) {
			TileMap.startScriptPending = true;
		}
	}
	
	/**
	 * Returns the requested amount, not the amount applied after clamping: maxHp 250 and percent
	 * -4 return -10 even when hp is already 3.
	 */
	public final int healPercent(int percent) {
		int value = maxHp * percent / 100;
		addHp(value);
		return value;
	}
	
	public final int addMpPercent(int percent) {
		int value = maxMp * percent / 100;
		mp = DrawUtil.clampToRange(value + mp, maxMp, 0);
		return value;
	}

	public final void addMp(int mp) {
		this.mp = DrawUtil.clampToRange(mp + this.mp, maxMp, 0);		
	}

	public final void setHp(int hp) {
		this.hp = DrawUtil.clampToRange(hp, maxHp, 0);
	}

	public final void setMp(int mp) {
		this.mp = DrawUtil.clampToRange(mp, maxMp, 0);
	}
	
	public final boolean isDead() {
		return hp <= 0;
	}
	
	/**
	 * A fighter under cooldown, in stagger (7) or in state 3, hidden, inactive or at 0 hp can't be
	 * hit.
	 */
	public final boolean isAttackable() {
		if (cooldown >= 0) {
			return false;
		}
		if (state == 7 || state == 3) {
			return false;
		}
		return (this.active && this.visible && !isDead());
	}
	
	protected final boolean rollCrit() {
		if (DrawUtil.randomNonNegative(100) < critChance) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Both sides get onDamaged with the action-and-frame code before damage. Then the knockback is
	 * applied, recoilStep is set to 1 and takeHit runs with the damage from calcDamage.
	 */
	public final void attack(Fighter target) {
		if (target == null) {
			return;
		}
		if (target.isAttackable()) {
			target.onDamaged(this.action * 100 + getAttackFrame(), false);
			this.onDamaged(this.action * 100 + getAttackFrame(), true);
			boolean isCrit = rollCrit();
			int direction = directionTo(target.x, target.y);
			int power;
			// Team 0 targets get no push, only the jolt direction below. A crit pushes up to 24
			// pixels (6 steps) and a normal hit up to 8 (2 steps).
			if (target.team == 0) {
				power = 0;
			} else if (isCrit) {
				power = 24;
			} else {
				power = 8;
			}
			if (power != 0) {
				// Push the target away in 4 pixel steps until blocked
				int targetX = target.x;
				int targetY = target.y;
				int distX = Math.abs(targetX - this.x);
				int distY = Math.abs(targetY - this.y);
				int stepX = 4;
				int stepY = 4;
				int steps = power / 4;
				// The push follows the attacker-to-target line along its longer axis. Example:
				// attacker at (0,0) and target at (40,10) step by (4,1) and then (8,2). The first
				// blocked step ends the loop, and only the last free offset is applied.
				boolean horizontal = distY < distX;
				if (targetX < this.x) {
					stepX = -4;
				}
				if (targetY < this.y) {
					stepY = -4;
				}
				int deltaX = targetX - this.x;
				int deltaY = targetY - this.y;
				int offsetX = 0;
				int offsetY = 0;
				int pushX = 0;
				int pushY = 0;
				TileMap map = WorldScreen.instance.map;
				for (int i = 0; i < steps; i++) {
					if (horizontal) {
						offsetX += stepX;
						if (deltaX != 0) {
							offsetY = deltaY * offsetX / deltaX;
						}
					} else {
						offsetY += stepY;
						if (deltaY != 0) {
							offsetX = deltaX * offsetY / deltaY;
						}
					}
					if (!map.canOccupy(target, targetX + offsetX, targetY + offsetY, target.width, target.height)) {
						break;
					}
					pushX = offsetX;
					pushY = offsetY;
				}
				target.x += pushX;
				target.y += pushY;
				// Dividing by 4 leaves 0 for a push shorter than one step, so dirX or dirY is then
				// left unchanged. The direction is set opposite the push and is used by the
				// recoilStep jolt in updateMovement.
				int tilesX = pushX / 4;
				int tilesY = pushY / 4;
				if (tilesX != 0) {
					if (tilesX > 0) {
						target.dirX = -1;
					} else {
						target.dirX = 1;
					}
				}
				if (tilesY != 0) {
					if (tilesY > 0) {
						target.dirY = -1;
					} else {
						target.dirY = 1;
					}
				}
			} else {
				// Sets the jolt direction from directionTo. Directions 0 to 3 touch only one axis,
				// so the other keeps whatever value it held before.
				switch (direction) {
				case 0:
					target.dirX = 1;
					break;
				case 1:
					target.dirX = -1;
					break;
				case 2:
					target.dirY = 1;
					break;
				case 3:
					target.dirY = -1;
					break;
				case 4:
					target.dirX = 1;
					target.dirY = -1;
					break;
				case 5:
					target.dirY = -1;
					target.dirX = -1;
					break;
				case 6:
					target.dirX = 1;
					target.dirY = 1;
					break;
				case 7:
					target.dirY = 1;
					target.dirX = -1;
					break;
				}
			}
			target.recoilStep = 1;
			target.takeHit(this, calcDamage(target, isCrit), isCrit);
		}
	}
	
	/**
	 * Example: attack 120, defense 40, no stat modifiers, ranks 2 against 0, crit without skill 3.
	 * That gives 80, then 80 * 12 / 10 = 96, then 192, kept between 30 and 99999, then shifted by
	 * up to 10%.
	 */
	public final int calcDamage(Fighter defender, boolean isCrit) {
		int value = calcBaseDamage(defender);
		
		// Best stat
		int bestStatIndex = 0;
		int bestStatValue = Integer.MIN_VALUE;
		for (byte i = 0; i < this.statModifiers.length; i++) {
			if (this.statModifiers[i] != 0 && this.statModifiers[i] > bestStatValue) {
				bestStatValue = this.statModifiers[i];
				bestStatIndex = i + 1;
 			}
		}
		// Effect
		value = value * (100 + DrawUtil.clampToRange(this.getAverageStat(bestStatIndex) - defender.getStatDiff(bestStatIndex), 100, -100) / 2) / 100;
		// Rank bonus
		int mod = this.attackRank - defender.defenseRank;
		if (mod < 0) {
			mod = -1;
		}
		value = value * (10 + mod) / 10;
		// Status effects
		if (this.isStatusSet((byte)50)) {
			value = value / 2;
		} else if (isCrit) {
			if (this.hasSkill(3)) {
				value = value * 5 / 2;
			} else {
				value = value << 1;
			}
		}
		
		// Bounded above by 99999 and below by a quarter of the base attack, before the random
		// spread.
		value = DrawUtil.clamp(value, 99999, this.getBaseAttack() >> 2);
		value += value * DrawUtil.randomSigned(10) / 100; // randomized up to +-10%
		
		if (value <= 0) {
			value = 1;
		}
		return value;
	}
	
	protected int calcBaseDamage(Fighter defender) {
		return this.getBaseAttack() - defender.defense;
	}
	
	protected void onDamaged(int actionFrame, boolean isAttacker) {
		return;
	}
	
	/**
	 * Forced so that death can interrupt the locked states 6 and 7.
	 */
	protected void die() {
		changeState(4, true);
		WorldScreen.instance.map.runEndScript();
	}
	
	/**
	 * True when the current frame carries four data bytes whose pairs differ, a box with non-zero
	 * width and height; hits reads the same bytes as its hit box.
	 */
	public final boolean isOpposed() {
		if (this.playback == null) {
			return false;
		}
		byte[] path = this.playback.getData();
		if (path == null || path.length != 4) {
			return false;
		}
		byte a = path[0];
		byte b = path[1];
		byte c = path[2];
		byte d = path[3];
		if (c != a && d != b) {
			return true;
		}
		return false;
	}
	
	public void onStatChanged(int type) {
		return;
	}
	
	/**
	 * A null attacker causes no damage. Status 54 adds 25%, so 40 becomes 50.
	 */
	public void takeHit(Mover attacker, int rawDamage, boolean isCrit) {
		
		if (attacker == null) {
			return;
		}
		
		int damage = rawDamage;
		
		if (isStatusSet((byte)54)) {
			damage = damage * 5 / 4;
		}
		
		// Any running ailment makes each slot timer except slot 1's 18 frames older, so those
		// ailments end 18 frames sooner.
		if (this.ailmentFlags != 0) {
			for (int i = 0; i < this.slotTimers.length; i++) {
				if (i != 1) {
					this.slotTimers[i] -= 18;
				}				
			}
		}
		this.addHp(-damage);
		this.onStatChanged(0);
				
		// Hits from a kind 2 attacker raise the player's best-damage record.
		if (attacker.kind == 2 && damage > WorldScreen.instance.player.bestDamage) {
			WorldScreen.instance.player.bestDamage = DrawUtil.clampToRange(damage, Integer.MAX_VALUE, WorldScreen.instance.player.bestDamage);
		}
		
		if (this.hp == 0) {
			this.idleTicks = 0;
			this.shownHp = 0;
		} else {
			// The bar shows half of the fresh loss. Example: 100 to 60 gives shownHp 80. When
			// a pet of kind 2 is out, the loss is measured from the bar still shown instead.
			int proposedLoss = this.previousHp - this.hp;
			if (WorldScreen.hasPet((byte) 2)) {
				proposedLoss = ((this.shownHp == 0) ? this.previousHp : this.shownHp) - this.hp;
			}
			
			this.idleTicks = 0;

			this.shownHp = this.hp + (proposedLoss / 2);
			this.accumulatedDamage += proposedLoss;
			// Stagger threshold example: maxHp 200 gives 30, so losses of 20 and then 15 in a row
			// trigger state 7 if the sprite has animation 12.
			if (this.accumulatedDamage > (this.maxHp * 15 / 100) && this.animation != null && this.animation.hasAnimation(12)) {
				this.setState(7);
				this.accumulatedDamage = 0;
			}
		}
		
		// A crit uses the crit digit sprites and shakes the map.
		if (isCrit) {
			DamageText text = Mover.createDamageText(damage, AssetLoader.critNumbers, AssetLoader.critNumberWidth, this.x, this.y, attacker.direction);
			WorldScreen.instance.addSprite(text);
			WorldScreen.instance.map.startShake(4, 8);
		} else {
			DamageText text = Mover.createDamageText(damage, AssetLoader.damageNumbers, AssetLoader.damageNumberWidth, this.x, this.y, attacker.direction);
			WorldScreen.instance.addSprite(text);
		}
		
		Mover hitText = new Mover((byte) 6);
		// A kind 2 attacker reuses the player's hit-effect animation; any other attacker loads its
		// own hit sprite.
		if (attacker.kind == 2) {
			hitText.animation = WorldScreen.instance.player.hitEffectSprite.animation;
		} else {
			hitText.setSpriteName("r_hit0");
			hitText.init();
		}
		hitText.setAction(0, 0);
		hitText.x = (this.x + 8);
		hitText.y = (this.y);
		WorldScreen.instance.addSprite(hitText);
		
		if (isDead()) {
			die();
		} else {
			// A kind 2 or 3 attacker whose attack rank is below this fighter's defense rank deals
			// damage without causing the hurt reaction.
			if (attacker.kind == 3 || attacker.kind == 2) {
				Fighter ch = (Fighter)attacker;
				if (ch.attackRank < this.defenseRank) {
					return;
				}
			}
			if (isUsableTarget()) {
				if (attacker.kind == 3 || attacker.kind == 2) {
					this.setDirection(directionTo(attacker.x, attacker.y));
				}
				this.setState(5);
			}
		}
	}
	
	protected boolean isUsableTarget() {
		return (this.state != 7);
	}
	
	/**
	 * Skill 4 or 0 hp grants full immunity. Otherwise the sign of the effect is dropped and codes
	 * of 50 or more map to bit code - 40, so effect 52 checks bit 12.
	 */
	public final boolean isImmune(byte effect) {
		if (hasSkill(4)) {
			return true;
		}
		if (isDead()) {
			return true;
		}
		int code = effect;
		if (code < 0) {
			code = -code;
		}
		if ((statusFlags & 1 << 8) != 0) {
			return true;
		}
		if (code >= 50) {
			code -= 40;
		}
		if ((statusFlags & 1 << code) != 0) {
			return true;
		}
		return false;
	}
	
	protected boolean useCureSlot() {
		return false;
	}
	
	/**
	 * Effects 50 and 54 are ignored during stagger, and 54 stops movement at once. Only codes 50
	 * to 54 set a slot; a repeated effect restarts that slot's timer.
	 */
	public final void addStatus(byte effect) {
		if (isImmune(effect)) {
			return;
		}
		if ((effect == 54 || effect == 50) && this.state == 7) {
			return;
		} else if (effect == 54) {
			this.setMoving(false);
		}
		int slot;
		if ((slot = effect - 50) < 0 || slot >= 5) {
			return;
		}
		slotTimers[slot] = WorldScreen.frame;
		ailmentFlags |= 1 << slot;
		// When useCureSlot returns true the slot is already set, but the icon and slot 1's drain
		// clock are left as they were.
		if (useCureSlot()) {
			return;
		}
		if (slot == 1) {
			this.lastSlotTime = WorldScreen.frame;
		}
		lastSlot = slot;
		this.debuffIcon.setAction(slot, 0, 0);
	}
	
	protected final void clearStatus(byte effect) {
		clearSlot(effect - 50);
	}
	
	private void clearSlot(int slot) {
		if (slot < 0 || slot >= 5) {
			return;
		}
		slotTimers[slot] = 0;
		ailmentFlags &= ~(1 << slot);
		if (slot == 1) {
			this.lastSlotTime = 0;
		}
	}
	
	public final boolean isStatusSet(byte effect) {
		int slot;
		if ((slot = effect - 50) < 0 || slot >= 5) {
			return false;
		}
		return ((ailmentFlags & 1 << slot) != 0);
	}
		
	/**
	 * Clears every slot timer and ailment bit.
	 */
	protected final void resetSlots() {
		for (int i = 4; i >= 0; i--) {
			slotTimers[i] = 0;
		}
		ailmentFlags = 0;
	}
	
	public final void resetSlotTimers() {
		ailmentFlags = 0;
		for (int i = 0; i < slotTimers.length; i++) {
			slotTimers[i] = 0;
		}
	}
	
	public final void rewardFrom(Fighter source) {
		setAction(18, directionTo(source.x, source.y), 0);
	}
		
	public final void hitBy(Positioned origin) {
		if (origin == null) {
			return;
		}
		this.setDirection(directionTo(origin.x, origin.y));
	}
	
	/**
	 * Movement and the recoil jolt both advance only while a playback exists; without one
	 * recoilStep stays where it is.
	 */
	public void updateMovement() {
		if (playback == null) {
			return;
		}
		playback.advance();
		if (playback.getDx() != 0 || playback.getDy() != 0) {
			// The playback's dx is flipped for a mirrored sprite, so animation data is written
			// facing one way.
			int vecX = (isMirrored() ? -playback.getDx() : playback.getDx());
			int vecY = playback.getDy();
			switch (kind) {
			case 2:
				// Moving type 2 with action 18 turns the playback's dy into motion along the facing
				// direction.
				if (action == 18 && this.animation.hasAnimation(19)) {
					int vecL = playback.getDy();
					switch (direction) {
					case 0:
						vecX = -vecL; vecY = 0;
						break;
					case 1:
						vecX = vecL; vecY = 0;
						break;
					case 2:
						vecX = 0; vecY = -vecL;
						break;
					case 3:
						vecX = 0; vecY = vecL;
						break;
					case 4:
						vecX = -vecL; vecY = vecL;
						break;
					case 5:
						vecX = vecL; vecY = vecL;
						break;
					case 6:
						vecX = -vecL; vecY = -vecL;
						break;
					case 7:
						vecX = vecL; vecY = -vecL;
						break;
					}
				}
				break;
			}
			int size = 4;
			// Slow reduces movement to 1 pixel per axis and probe size 1. Status 53 still lets the
			// playback advance but blocks the position change.
			if (isStatusSet((byte)52)) { // Slowed
				size = 1;
				if (vecY != 0) vecY = (vecY > 0 ? 1 : -1);
				if (vecX != 0) vecX = (vecX > 0 ? 1 : -1);
			}
			if (isStatusSet((byte)53)) {
				return;
			}
			// The position changes only when the map accepts the move; otherwise the step is lost.
			if (WorldScreen.instance.map.moveSprite(this, vecX, vecY, size)) {
				x += vecX;
				y += vecY;
			}
		}
		if (recoilStep > 0) {
			switch (recoilStep) {
			case 2:
				x += dirX;
				y += dirY;
				break;
			case 3:
				x -= dirX;
				y -= dirY;
				break;
			case 4:
				recoilStep = 0;
				return;
			}
			recoilStep++;
		}
	}
	
	/**
	 * Restores full hp and mp, state 0, visibility and empty ailments, and faces the fighter in
	 * direction 2.
	 */
	public void reset() {
		this.state = 0;
		this.hitCount = 0;
		this.hp = maxHp;
		this.mp = maxMp;
		this.visible = true;
		this.active = true;
		this.spawned = false;
		this.resetSlots();
		this.resetSlotTimers();
		this.setAction(0, 2, -1);
	}
			
	public static int getOffset(Positioned actor, boolean invert) {
		return computeOffset(actor, actor.direction, invert);
	}
	
	/**
	 * For invert false, gives the signed pixel offset into the 16-pixel cell along the facing
	 * axis: x = 37 facing right gives 5, and facing left gives -5. For invert true, the offset is
	 * measured from the cell middle: x = 37 gives 45 % 16 = 13, so right gives -5 and left gives
	 * 5. Directions other than 0 to 3 give 0.
	 */
	public static int computeOffset(Positioned actor, int direction, boolean invert) {
		int value = 0;
		int realX = actor.x;
		int realY = actor.y;
		if (invert) {
			realX += 8;
			realY += 8;
			switch (direction) {
			case 0: // Left
				value = realX % 16 - 8;
				break;
			case 1: // Right
				value = 8 - realX % 16;
				break;
			case 2: // Up
				value = realY % 16 - 8;
				break;
			case 3: // Down
				value = 8 - realY % 16;
				break;
			}
		} else {
			switch (direction) {
			case 0: // Left
				value = -realX % 16;
				break;
			case 1: // Right
				value = realX % 16;
				break;
			case 2: // Up
				value = -realY % 16;
				break;
			case 3: // Down
				value = realY % 16;
				break;
			}
		}
		return value;
	}
	
	public void onAnimate(int actionId, int animFace, int currentFrame) {
		return;
	}
	
	public abstract void applyAction(int actionId, int animFace);

	/**
	 * A script's stat change (opcode 15); the player and the enemies take it, others ignore it.
	 */
	public void modifyStat(int stat, int kind, int value) {
	}
	
	/**
	 * Phase 0 enters a state, 1 updates it each frame and 2 leaves it. changeState passes 0 for
	 * both action arguments, and update passes its px and py.
	 */
	public void runCommand(int actionId, int animFace, int currentState, int phase) {
		switch (currentState) {
		case 0: // Normal
			switch (phase) {
			case 0: // Enter
				this.setMoving(false);
				break;
			case 1: // Update
				this.applyAction(actionId, animFace);
				break;
			}
			break;

		// State 2 passes every phase to onEvent unchanged.
		case 2:
			this.onEvent(actionId, animFace, phase);
			return;
			
		case 3:
			switch (phase) {
			case 0:
				if (this.pendingSkill != null) {
					byte subtype = this.pendingSkill.template.getSubtype();
					// Enter picks the cast action from the skill subtype: subtype 2 gives action
					// 36.
					if (subtype > 0) {
						this.setAction(33 + (subtype - 1) * 3, this.direction, 0);
					}
				}
				break;
			case 1:
				boolean animating = this.isAnimating();
				// The skill is cast once, when isAnimating reports true or the frame carries a hit
				// box, and pendingSkill is cleared so it isn't cast again.
				if (this.pendingSkill != null && (animating || this.isOpposed())) {
					WorldScreen.instance.castSkill(this.pendingSkill, this);
					this.onCleared();
					this.pendingSkill = null;
				}
				if (animating) {
					// Forced, because the state ends here even after a phase-1 cast.
					this.changeState(0, true);
				}
				break;
			case 2:
				this.clearPendingSkill();
				break;
			}
			break;
			
		case 4: // Die
			this.handleEvent(phase);
			break;
			
		case 5: // Hurt
			switch (phase) {
			case 0:
				this.setAction(6, this.direction, 0);
				break;
			case 1:
				if (this.isAnimating()) {
					this.setState(0);
				}
				break;
			}
			break;
			
		case 6:
			switch (phase) {
			case 0:
				WorldScreen.instance.castSkill(null, this);
				break;
			case 1:
				if (this.isAnimating()) {
					// Forced, because setState refuses to leave the locked state 6.
					this.changeState(0, true);
				}
				break;
			}
			break;
			
		case 7:
			switch (phase) {
			case 0:
				this.clearStatus((byte) 50);
				this.clearStatus((byte) 54);
				this.setAction(12, this.direction, 0);
				break;
			case 1:
				if (this.isAnimating()) {
					// The first time isAnimating reports true switches to action 15, and the
					// second returns to state 0.
					if (this.action < 15) {
						this.setAction(15, this.direction, 0);
						return;
					}
					this.changeState(0, true);
				}
				break;
			case 2:
				// On leaving stagger the cooldown is 36 frames, or 72 with skill 1, times the
				// defense rank. Rank 2 gives 72; rank 0 gives 0, which still blocks attacks until
				// the next update brings it to -1.
				int cooldown = 36;
				if (hasSkill(1)) {
					cooldown = 72;
				}
				this.cooldown = cooldown * this.defenseRank;
				this.accumulatedDamage = 0;
				break;
			}
			break;
		}
	}
	
	/**
	 * Death phases. Enter clears ailments, plays action 9 when a playback exists and re-adds the
	 * fighter to the world's sprites; a kind 3 fighter also hands out rewards while a player
	 * exists. Exit snaps x and y to the 16-pixel tile grid.
	 */
	public void handleEvent(int phase) {
		switch (phase) {
		case 0:
			this.ailmentFlags = 0; // Clear all status effects
			if (this.playback != null) {
				this.setAction(9, this.direction, 0); // death animation
			}
			// A dying fighter becomes invisible after 72 finished-animation ticks, or at once
			// without a playback.
			this.deathTimer = 72;
			this.cooldown = -1;
			this.spawned = true;
			WorldScreen.instance.addSprite(this);
			if (WorldScreen.instance.player != null && this.kind == 3) {
				WorldScreen.instance.addRewards(this);
				return;
			}
			break;
			
		case 1:
			if (this.isAnimating()) {
				if (this.deathTimer == 0 || this.playback == null) {
					this.visible = false;
					// off the world's sprites again, or a respawned fighter is updated twice a frame
					WorldScreen.instance.removeSprite(this);
					this.changeState(0, true);
				}
				this.deathTimer--;
				break;
			}
			this.updateMovement();
			break;
		case 2:
			this.x = this.tileX << 4;
			this.y = this.tileY << 4;
			return;
		}
	}
	
	protected void onEvent(int actionId, int animFace, int phase) {
		
	}
	
	protected void clearPendingSkill() {
		this.pendingSkill = null;
	}
	
	protected void onCleared() {
		
	}
	
	/**
	 * Order matters: cooldown, then previousHp, then movement and the state update, then ailments,
	 * then skills. Status 54 freezes movement and the state update but not ailment timers.
	 */
	public void update(int px, int py) {
		if (!this.active) {
			return;
		}
		// A dead fighter skips everything else; its death state advances only through
		// onChannelEnd.
		if (isDead()) {
			onChannelEnd();
			return;
		}
		this.tickIdle();
		if (cooldown >= 0 && this.cooldown >= 0) {
			this.cooldown--;
		}
		previousHp = hp;
		if (!this.isStatusSet((byte)54)) {
			updateMovement();
			runCommand(px, py, this.state, 1);
		}
		if (this.canProcessTriggers()) {
			if (this.ailmentFlags != 0) {
				int frame = WorldScreen.frame;
				int timer;
				for (int i = this.slotTimers.length - 1; i >= 0; i--) {
					if ((timer = this.slotTimers[i]) != 0) {
						if (frame - timer >= DURATIONS[i]) {
							this.clearSlot(i);
							this.advanceSlot(i);
						}
						switch (i + 50) {
						case 51:
							// Drains 4% of hp and mp every 54 frames. lastSlotTime is realigned to
							// the slot's start: with timer 100 and frame 210, (210 - 100) % 54 =
							// 2, so it becomes 208.
							if (frame - this.lastSlotTime >= 54) {
								this.lastSlotTime = (frame - timer) % 54;
								this.lastSlotTime = frame - this.lastSlotTime;
								int amount = -this.healPercent(-4);
								this.addMpPercent(-4);
								this.onStatChanged(0);
								this.onStatChanged(1);
								DamageText text = Mover.createDamageText(amount, AssetLoader.damageNumbers, AssetLoader.damageNumberWidth, this.x, this.y, this.direction);
								WorldScreen.instance.addSprite(text);
								if (this.isDead()) {
									this.die();
								}
							}
							break;
						}
					}
				}
				// When isAnimating reports true for the icon, it moves on to the next running
				// slot.
				if (this.debuffIcon.isAnimating()) {
					this.advanceSlot(this.lastSlot);
				}
			}
			this.debuffIcon.updateMovement();
		}
		if (this.skills == null || this.skills.isEmpty()) {
			return;
		}
		// Each skill with a cooldown that is in use is stopped once its use percent reaches 100.
		for (int i = 0; i < this.skills.size(); i++) {
			Skill s = (Skill)this.skills.elementAt(i);
			if (s.hasCooldown() && s.isInUse()) {
				if (s.getUsePercent() >= 100) {
					 s.stopUse();
				}
			}
		}
	}
	
	protected void onChannelEnd() {
		if (this.state == 4) {
			runCommand(0, 0, this.state, 1);
		}
	}
	
	public void draw(Graphics g, int px, int py) {
		if (!this.visible || !this.active) {
			return;
		}
		// Skips every 8th frame of a positive cooldown to blink the sprite.
		if (this.cooldown > 0 && this.cooldown % 8 == 0) {
			return;
		}
		super.draw(g, px, py);
		// The ailment icon is drawn height + 24 pixels above the draw position.
		py += -this.height;
		py -= 24;
		if (this.canProcessTriggers()) {
			this.debuffIcon.draw(g, px, py);
		}
	}
	
	protected boolean canProcessTriggers() {
		return (this.ailmentFlags != 0 && !isDead() && !Pause.isPaused());
	}
	
	/**
	 * Only counts while a trailing bar is shown. Reaching exactly 100 ticks without a hit forgives
	 * the accumulated stagger damage; takeHit resets the count.
	 */
	protected void tickIdle() {
		if (shownHp == 0) {
			return;
		}
		this.idleTicks++;
		if (idleTicks == 100) {
			accumulatedDamage = 0;
		}
	}
	
	/**
	 * Acts only when the given slot is the one shown. It searches the following slots cyclically,
	 * ending with the given slot itself, and shows the first running one; with none running the
	 * icon stays.
	 */
	private void advanceSlot(int last) {
		if (lastSlot != last) {
			return;
		}
		for (int i = 0; i < 5; i++) {
			last++;
			if (last == 5) {
				last = 0;
			}
			if (slotTimers[last] != 0) {
				debuffIcon.setAction(last, 0, 0);
				this.lastSlot = last;
				return;
			}
		}
	}
	
	/**
	 * Status 54 blocks scripted movement as well.
	 */
	public final void moveTo(int vecX, int vecY, int targetX, boolean backward, boolean direction) {
		if (isStatusSet((byte)54)) {
			return;
		}
		super.moveTo(vecX, vecY, targetX, backward, direction);
	}
	
	/**
	 * Indices 1 to 5 fill modifiers 0 to 4; any other index is ignored.
	 */
	public final void setStat(byte index, byte value) {
		switch (index) {
		case 1:
			this.statModifiers[0] = value;
			break;
		case 2:
			this.statModifiers[1] = value;
			break;
		case 3:
			this.statModifiers[2] = value;
			break;
		case 4: 
			this.statModifiers[3] = value;
			break;
		case 5:
			this.statModifiers[4] = value;
			break;
		}
	}
	
	public final void addSkill(Skill skill) {
		if (this.skills == null || skill == null) {
			return;
		}
		this.skills.addElement(skill);
		onSkillAdded();
	}
	
	protected void onSkillAdded() {
		
	}
	
	public final Vector getSkills() {
		return skills;
	}

	public abstract int getStat(int index);
	
	public final boolean hasNoSkills() {
		return skills.size() == 0;
	}
	
	public final Skill getPendingSkill() {
		return pendingSkill;
	}
	
	public final short getStatStrength2() {
		return statStrength;
	}

	public final short getStatVitality() {
		return statVitality;
	}

	public final short getStatAgility() {
		return statAgility;
	}

	public final int getExperience() {
		return experience;
	}

	public final int getDefenseBonus() {
		return defenseBonus;
	}
	
	public final int getReward() {
		return reward;
	}
	
	public final void setReward(int reward) {
		this.reward = reward;
	}
	
	/**
	 * Index 0 or any value outside 1 to 5 gives 0. Modifiers 4, 0, 2, 0, 6 give index 1 = (4 + 6)
	 * / 2 = 5, with division truncated toward zero.
	 */
	public final int getAverageStat(int index) {
		int value = 0;
		switch (index) {
		case 1:
			value = statModifiers[0] + statModifiers[4];
			break;
		case 2:
			value = statModifiers[1] + statModifiers[2];
			break;
		case 3:
			value = statModifiers[2] + statModifiers[0];
			break;
		case 4:
			value = statModifiers[1];
			break;
		case 5:
			value = statModifiers[3];
			break;
		}
		return (value / 2);
	}
	
	/**
	 * Read on the defender in calcDamage and subtracted from the attacker's average for the same
	 * index; index 0 gives 0.
	 */
	public final int getStatDiff(int index) {
		int value = 0;
		switch (index) {
		case 1:
			value = statModifiers[3] - statModifiers[1];
			break;
		case 2:
			value = statModifiers[0] - statModifiers[4];
			break;
		case 3:
			value = statModifiers[4] - statModifiers[3];
			break;
		case 4:
			value = statModifiers[2] - statModifiers[0];
			break;
		case 5:
			value = statModifiers[1] - statModifiers[2];
			break;
		}
		return value;
	}
		
	public final void setMoveSpeed(byte moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	public final byte getTeam() {
		return team;
	}

	public boolean hasSkill(int skill) {
		return false;
	}

	public final boolean isAttacking() {
		return this.state == 2;
	}

	/**
	 * The frame of the action being played, -1 when there is none.
	 */
	public final int getAttackFrame() {
		return this.playback == null ? -1 : this.playback.getIndex();
	}

	/**
	 * True when the hit box of the frame shown (Frame.getData: left, top, right, bottom from the
	 * feet point, mirrored with the sprite) overlaps the target's cell box.
	 */
	public final boolean hits(Actor target) {
		if (!this.isOpposed()) {
			return false;
		}
		byte[] box = this.playback.getData();
		// Mirroring swaps the left and right edges and negates them, so the box stays around the
		// feet point.
		int left = this.isMirrored() ? -box[2] : box[0];
		int right = this.isMirrored() ? -box[0] : box[2];
		int top = Math.min(box[1], box[3]);
		return DrawUtil.rectsIntersect(this.x + 8 + Math.min(left, right), this.y + 16 + top, Math.abs(right - left),
				Math.abs(box[3] - box[1]), target.x, target.y, target.width, target.height);
	}

	protected boolean canCounter() {
		return !this.isDead();
	}

	protected boolean isAlert() {
		return this.target != null;
	}
}
