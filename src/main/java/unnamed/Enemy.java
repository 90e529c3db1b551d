/*
 * Drives a map enemy. It loads stats, skills, a drop table and optional health thresholds from a
 * definition stream, then each tick walks a direction list, attacks when its wait has passed,
 * enrages at health thresholds and scatters loot on death. Routes come from planPath, a short
 * random wander, or findRoute, which asks Pathfinder and the tile map for a path to the target.
 * Both fill pathDirs from the top index downward and set pathReady, and updateMove consumes it.
 * The static routing, blocked and attacking flags are shared by every instance. loadState relies
 * on respawnGroup, which readState sets.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Fighter {

	public short typeId = -1;

	public byte bodyLength = 0;
	public byte kind = -1;
	public byte moveMode = 0;

	public byte attackRange = 1;

	/**
	 * -1 disables respawning; otherwise onChannelEnd waits respawnGroup * 18 frames after death
	 * before resetting, so 5 gives 90 frames.
	 */
	private int respawnGroup = -1;

	private int lastRespawnTick = 0;

	/**
	 * Directions are stored in reverse: the next step sits at pathIndex and later steps sit at
	 * lower indexes. readFrom sizes it to bodyLength * 2 and leaves it null when team is 0.
	 */
	private byte[] pathDirs = null;

	/**
	 * -2 means no route (isIdle), -1 means every entry has been taken and only the remaining
	 * pixels of the last run are left, and 0 or more indexes the next unread entry of pathDirs.
	 */
	private int pathIndex = -2;

	/**
	 * Each row holds an item id and the upper bound of its roll window; readFrom builds it and die
	 * scans it.
	 */
	private short[][] dropTable = null;

	/**
	 * Set when the entry at pathIndex still has to be turned into pendingSteps on the next
	 * updateMove.
	 */
	private boolean pathReady = false;

	public int lastHitTaken = -1;
	public int lastHitDealt = -1;

	private int lastActionTick = 0;

	private int maxSteps = 4;
	int actionDelay = 36;

	/**
	 * Pixels still to move along the current run of equal directions, with 16 per tile.
	 */
	private int pendingSteps = 0;

	public int delayTicks = 0;
	private Pathfinder aiController = null;

	/**
	 * Shared by all enemies; findRoute returns at once while it is set, and sets it before
	 * searching.
	 */
	public static boolean routing = false;

	private boolean enraged = false;

	private byte[] triggerLevels = null;
	private byte triggerIndex = 0;
	/**
	 * Frame at which the current enrage began; tickIdle ends the enrage 540 frames later, and
	 * onEvent uses it to pace extra animation steps.
	 */
	private int enrageStartTick = 0;

	private int lastTargetX = 0;
	private int lastTargetY = 0;

	/**
	 * Tile the current route heads for; findRoute marks it visited on the map and resetPath
	 * removes that mark.
	 */
	private int targetTileX = -1;
	private int targetTileY = -1;

	public static boolean blocked = false;

	public static boolean attacking = false;
	/**
	 * While positive, tickCooldown returns false. It is set to 40 on respawn and to 6 when the
	 * target tile is crowded, and cleared when the enemy is hit.
	 */
	private int stunTicks = 0;

	/**
	 * True when findRoute queued an alignment step; updateMove then measures that first step from
	 * x or y modulo 8 instead of using getOffset.
	 */
	private boolean turnChanged;

	public int lastPickTick = 0;

	private int nextAiTick = 0;

	private static final int AI_UPDATE_INTERVAL = 3;

	int attackDelay = 36;

	private int nextAttackTick = 0;

	private boolean movable = false;
	private int stepCount = 0;
	private byte savedFrame = -1;
	private boolean savedLooping = false;
	public byte statusEffect = 0;
	public byte hitType = 0;

	public Enemy() {
		super((byte) 3);
	}

	/**
	 * Phase 0 rewards the enemy for its target and drops the route. Phase 1 returns to state 0
	 * once playback has finished, advancing it one extra step every second frame while enraged.
	 * Phase 2 picks the next attack and restarts the attack wait.
	 */
	public final void onEvent(int actionId, int animFace, int phase) {
		switch (phase) {
		case 0:
			rewardFrom(target);
			resetPath();
			break;

		case 1:
			if (enraged && playback != null && (WorldScreen.frame - enrageStartTick) % 2 == 0) {
				playback.advance();
			}
			if (playback != null && !playback.isFinished()) {
				break;
			}
			this.setState(0);
			break;

		case 2:
			lastHitDealt = -1;
			pickAttack(true);
			resetCooldown();
			break;
		}
	}

	protected final void clearPendingSkill() {
		super.clearPendingSkill();
		pickAttack(true);
	}

	protected final void onDamaged(int actionFrame, boolean isAttacker) {
		if (isAttacker)
			lastHitDealt = actionFrame;
		else
			lastHitTaken = actionFrame;
	}

	protected final void tickIdle() {
		super.tickIdle();
		if (this.enraged && WorldScreen.frame - enrageStartTick > 540) {
			this.enraged = false;
		}
	}

	public final void applyAction(int actionId, int animFace) {
		// super.kind reads the field inherited from the superclass, which this class hides with
		// its own byte kind loaded in readFrom; the two are separate values.
		if (super.kind == 11)
			return;
		if (solid && visible) {
			if (aiController == null)
				return;
			Pathfinder.moveIfReady(this);
		}
	}

	protected final void onChannelEnd() {
		if (this.state == 4) {
			runCommand(0, 0, state, 1);
		} else {
			if (this.respawnGroup != -1) {
				int distance = this.distanceSq(WorldScreen.instance.player);
				
				// 5184 is 72 * 72, so the player must be farther away than that squared distance.
				// With respawnGroup 5, more than 90 frames must have passed since lastRespawnTick.
				if (distance > 5184) {
					int frame = WorldScreen.frame;
					
					if (frame - this.lastRespawnTick > this.respawnGroup * 18) {
						// The reset clears the target, the shown health bar, the enrage and
						// trigger progress, and holds the enemy still for 40 frames.
						this.stunTicks = 40;
						this.setTarget(null);
						this.lastRespawnTick = 0;
						this.reset();
						this.shownHp = 0;
						this.enraged = false;
						this.triggerIndex = 0;
					}
				}
			}
		}
	}

	/**
	 * Removes the visit mark that findRoute placed on the target tile before forgetting the tile.
	 */
	private void resetPath() {
		WorldScreen.instance.map.markVisit(targetTileX, targetTileY, false);
		targetTileX = -1;
		targetTileY = -1;
		pathIndex = -2;
		pathReady = false;
	}

	public final void updateMove() {
		// Status 53 stops all movement and only asks the AI for a new decision.
		if (isStatusSet((byte) 53)) {
			notifyAi(true);
			return;
		}
		if (pathReady) {
			if (pathIndex == -1) {
				notifyAi(true);
				return;
			}
			pendingSteps = 0;
			int dir = pathDirs[pathIndex];
			// Status 50 swaps in a random direction, and the run below is then counted against
			// that random value.
			if (isStatusSet((byte) 50)) {
				dir = DrawUtil.randomNonNegative(4);
			}
			// Collapses a run of equal directions into pixels. With pathDirs[3..1] = 0, 0, 1 and
			// pathIndex 3, two entries match, pendingSteps becomes 32 and pathIndex stops at 1 for
			// the next run.
			for (int idx = pathIndex; idx >= -1; idx--) {
				if (idx == -1 || pathDirs[idx] != dir) {
					this.pathIndex = idx;
					break;
				}
				this.pendingSteps += 16;
			}
			// Facing and the moving animation are refreshed on a turn, or while stepCount from
			// loadState is below 3.
			if (dir != direction || stepCount < 3) {
				setDirection(dir);
				setMoving(true);
			}
			int offset = 0;
			if (turnChanged) {
				switch (direction) {
				case 0:
					offset = 16 - x % 8;
					break;
				case 1:
					offset = 8 + x % 8;
					break;
				case 2:
					offset = 16 - y % 8;
					break;
				case 3:
					offset = 8 + y % 8;
					break;
				}
				turnChanged = false;
			} else {
				offset = Fighter.getOffset(this, true);
			}
			// Subtracting the offset makes the run end on the grid line instead of a whole 16
			// pixels per tile past the current sub-tile position.
			this.pendingSteps -= offset;
			this.pathReady = false;
		}
		if (this.pathIndex > -2) {
			// The step per tick starts at team, plus one while enraged. When fewer than n + 2
			// pixels are left, the remainder is taken at once: team 2 while enraged gives 3, and
			// with 4 pixels left all 4 are moved. Status 52 forces 1 pixel.
			int n = team;
			if (enraged) {
				n++;
			}
			if (pendingSteps < n + 2)
				n = pendingSteps;
			if (isStatusSet((byte) 52))
				n = 1;
			pendingSteps -= n;
			if (this.pathIndex > -2) {
				int oldX = x;
				int oldY = y;
				move(direction, n);
				PlayerState player = WorldScreen.instance.player;
				// The move is undone if the new rectangle hits a blocked map area or a living
				// player. pendingSteps has already dropped, so a blocked enemy still uses up its
				// run.
				if (!WorldScreen.instance.map.isRectFree(this.x, this.y, this.width, this.height)
						|| ((!player.isDead()) && DrawUtil.rectsIntersect(this.x, this.y, this.width,
								this.height, player.x, player.y, player.width, player.height))) {
					this.x = oldX;
					this.y = oldY;
				}
			}
			// At the end of a run, the route is either finished (pathIndex below 0, back to idle
			// -2) or pathReady asks for the next run.
			if (pendingSteps <= 0) {
				pendingSteps = 0;
				if (pathIndex < 0) {
					setMoving(false);
					pathIndex = -2;
				} else {
					pathReady = true;
				}
			}
		}
		// The AI is forced only when the enemy is idle; otherwise notifyAi throttles it.
		this.notifyAi(this.pathIndex == -2);
	}

	/**
	 * Unless forced, chase runs at most once per AI_UPDATE_INTERVAL frames. Off-screen enemies are
	 * not sent to chase, and their timer does not advance.
	 */
	private void notifyAi(boolean force) {
		if (!force && WorldScreen.frame < nextAiTick)
			return;
		if (aiController != null && WorldScreen.instance.map.isOnScreen(this)) {
			aiController.chase(this);
			nextAiTick = WorldScreen.frame + AI_UPDATE_INTERVAL;
		}
	}

	public final boolean isIdle() {
		if (pathIndex == -2) {
			return true;
		}
		return false;
	}

	public final Pathfinder getBehavior() {
		return aiController;
	}

	/**
	 * True only when the shared blocked flag is set and no unread path entry remains.
	 */
	public final boolean isBlocked() {
		if (blocked && pathIndex < 0)
			return true;
		return false;
	}

	public final void setTarget(Fighter target) {
		this.target = target;
		if (target != null) {
			this.lastTargetX = target.getTileX();
			this.lastTargetY = target.getTileY();
		}
	}

	/**
	 * Compares the target's tile with the tile stored by setTarget. More than one tile on either
	 * axis counts as moved, so a diagonal neighbour does not.
	 */
	public final boolean hasTargetMoved() {
		if (target == null) {
			return false;
		}
		int dx = Math.abs(target.getTileX() - lastTargetX);
		int dy = Math.abs(target.getTileY() - lastTargetY);
		if (dx > 1 || dy > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Chasing uses a fixed gap of 18 frames (6 while enraged); wandering uses actionDelay.
	 * lastActionTick advances only when true is returned.
	 */
	private boolean cooldownReady(boolean chasing) {
		int frame = WorldScreen.frame;
		int elapsed = frame - lastActionTick;
		int cooldown = actionDelay;
		if (chasing) {
			cooldown = enraged ? 6 : 18;
		}
		if (elapsed < cooldown)
			return false;
		lastActionTick = frame;
		return true;
	}

	/**
	 * Random wander of maxSteps tiles. Each step tries the four directions, starting after a
	 * random one, and takes the first open tile; if any step finds none, the whole wander is
	 * dropped. Entries go to pathIndex - step, so with 4 steps they fill pathDirs[3] down to [0].
	 */
	public final void planPath() {
		if (team == 0)
			return;
		if (!cooldownReady(false))
			return;
		pathIndex = 3;
		int[] cell = { getTileX(), getTileY() };
		step: for (int step = 0; step < maxSteps; step++) {
			int start = DrawUtil.randomNonNegative(4);
			for (int tries = 0; tries < 4; tries++) {
				start = (start + 1) % 4;
				int[] next = TileMap.neighborTile(cell[0], cell[1], start);
				if (WorldScreen.instance.map.isTileOpen(next[0], next[1])) {
					cell = next;
					pathDirs[pathIndex - step] = (byte) start;
					continue step;
				}
			}
			resetPath();
			return;
		}
		pathReady = true;
	}

	/**
	 * Pathfinder supplies candidate destinations. The first one the map's findPath can reach
	 * becomes the target tile, and its direction list is copied into pathDirs.
	 */
	public final void findRoute(Fighter target) {
		if (team == 0)
			return;
		if (!cooldownReady(true))
			return;
		if (routing)
			return;
		routing = true;
		resetPath();
		setTarget(target);
		int[][] dests = Pathfinder.findPath(this, target);
		byte[] dirs = null;
		// the first reachable destination wins and becomes the target tile
		if (dests != null) {
			int tileX = getTileX();
			int tileY = getTileY();
			for (int n = 0; n < dests.length; n++) {
				int destX = dests[n][0];
				int destY = dests[n][1];
				byte[] found = WorldScreen.instance.map.findPath(tileX, tileY, destX, destY, this);
				if (found != null) {
					targetTileX = destX;
					targetTileY = destY;
					dirs = found;
					break;
				}
			}
		}
		// Fallback pass: tries the map's findRoute, but only for destinations on open tiles. A
		// first-pass route of zero steps instead leaves the enemy idle without touching pathDirs.
		if (dirs == null) {
			if (dests != null) {
				TileMap map = WorldScreen.instance.map;
				for (int n = 0; n < dests.length; n++) {
					int destX = dests[n][0];
					int destY = dests[n][1];
					byte[] found;
					if (map.isTileOpen(destX, destY)
							&& (found = map.findRoute(getTileX(), getTileY(), destX, destY)) != null) {
						targetTileX = destX;
						targetTileY = destY;
						dirs = found;
						break;
					}
				}
			}
		} else if (dirs.length == 0) {
			pathIndex = -2;
			return;
		}
		// A route that finds nothing, or is too long for pathDirs, is discarded together with the
		// target.
		if (dirs == null || dirs.length > pathDirs.length) {
			this.setTarget(null);
			return;
		}
		pathIndex = (dirs.length - 1);
		turnChanged = false;
		// If the first step runs along one axis while the enemy is off the tile line on the other
		// axis, an extra step is queued first to line it up; 8 means no such step. For example, a
		// first step 0 with cy below y gives newDir 3.
		int newDir = 8;
		if (dirs.length > 0) {
			byte b = dirs[0];
			switch (b) {
			case 0:
			case 1:
				int cy = getTileY() << 4;
				if (cy != y) {
					turnChanged = true;
					if (cy > y)
						newDir = 2;
					else
						newDir = 3;
				}
				break;
			case 2:
			case 3:
				int cx = getTileX() << 4;
				if (cx != x) {
					turnChanged = true;
					if (cx > x) {
						newDir = 0;
					}
					if (cx < x) {
						newDir = 1;
					}
				}
				break;
			default:
				break;
			}
		}
		if (turnChanged) {
			// The extra step needs one spare slot, so a route that already fills pathDirs is
			// dropped instead.
			if (dirs.length == pathDirs.length) {
				resetPath();
				return;
			}
		}
		// Copies the route reversed, so dirs[0] sits at pathIndex and is read first; the alignment
		// step then goes one slot above it.
		for (int k = 0; k < dirs.length; k++) {
			pathDirs[pathIndex - k] = dirs[k];
		}
		if (turnChanged) {
			pathIndex++;
			pathDirs[pathIndex] = (byte) newDir;
		}
		pathReady = true;
		TileMap map = WorldScreen.instance.map;
		map.markVisit(targetTileX, targetTileY, true);
		// A crowded target tile holds this enemy back for 6 frames through tickCooldown.
		if (map.isHeavilyVisited(targetTileX, targetTileY)) {
			this.stunTicks = 6;
		}
	}

	/**
	 * Reads the definition record field by field in a fixed order, skipping two bytes. Stat
	 * modifiers come as index and value pairs applied with modifyStat kind 1, and health
	 * thresholds are read only for kind 6.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		byte skillCount;
		name = stream.readUTF();
		setSpriteName(stream.readUTF());
		moveSpeed = stream.readByte();
		team = stream.readByte();
		stream.readByte();
		bodyLength = stream.readByte();
		kind = stream.readByte();
		attackRank = stream.readByte();
		defenseRank = stream.readByte();
		stream.readByte();
		moveMode = stream.readByte();
		hp = maxHp = stream.readInt();
		level = stream.readShort();
		attackPower = stream.readShort();
		defense = stream.readShort();
		priority = stream.readShort();
		reward = stream.readShort();
		aiController = Pathfinder.getInstance(kind);
		if ((skillCount = stream.readByte()) > 0) {
			for (int i = 0; i < skillCount; i++) {
				modifyStat(stream.readByte(), 1, stream.readByte());
			}
		}
		byte dropCount = stream.readByte();
		// Each row stores 100 minus the summed chances of the rows before it. Chances 50 and 30
		// give bounds 100 and 50, and die picks the last row whose bound exceeds its roll.
		int chance = 0;
		if (dropCount > 0) {
			dropTable = new short[dropCount][2];
			for (int idx = 0; idx < dropCount; idx++) {
				dropTable[idx][0] = stream.readShort();
				dropTable[idx][1] = (short) (100 - chance);
				chance += stream.readByte();
			}
		}
		this.statusFlags = stream.readInt();
		if ((skillCount = stream.readByte()) > 0) {
			for (int i = 0; i < skillCount; i++) {
				addSkill(AssetLoader.createSkill(stream.readShort(), 1));
			}
		}
		if (kind == 6 && (skillCount = stream.readByte()) > 0) {
			this.triggerLevels = new byte[skillCount];
			for (int i = 0; i < skillCount; i++) {
				this.triggerLevels[i] = stream.readByte();
			}
		}

		if (team == 0) {
			this.attackRange = (byte) (bodyLength / 2);
		} else
			pathDirs = new byte[bodyLength << 1];
		// Each enemy gets its own wander cooldown, drawn between 36 and 72 frames.
		actionDelay = DrawUtil.randomInRange(36, 72);
		if (aiController != null) {
			Pathfinder.prepare(this);
		}
		pickAttack(false);
	}

	protected final int getBaseAttack() {
		// Enraged attack is 110 percent with integer truncation, so 25 becomes 27.
		if (enraged)
			return attackPower * 11 / 10;

		return attackPower;
	}

	private void resetCooldown() {
		int wait = attackDelay;
		// Enrage halves the wait, so 36 frames become 18.
		if (enraged)
			wait >>= 1;
		nextAttackTick = WorldScreen.frame + wait;

	}

	public final void pickAttack(boolean resetWait) {
		Skill[] candidates;
		int i;
		if (resetWait)
			resetCooldown();
		i = this.skills.size();
		this.pendingSkill = null;
		lastPickTick = WorldScreen.frame;
		if (i != 0) {
			// Only rolls above attackPower choose a skill, so priority widens that share.
			// attackPower 10 and priority 5 give a bound of 20, about half the rolls.
			int dice = DrawUtil.randomNonNegative((attackPower + (priority << 1)));
			if (dice > this.attackPower) {
				candidates = new Skill[i];
				int cnt = 0;
				// Compacts in place: a skill whose use tick is nonzero is overwritten by the next
				// one, so the first cnt slots hold only ready skills.
				for (int j = 0; j < i; j++) {
					candidates[cnt] = (Skill) this.skills.elementAt(j);
					if (candidates[cnt].getUseTick() == 0L)
						cnt++;
				}
				if (cnt != 0) {
					this.pendingSkill = candidates[DrawUtil.randomNonNegative(cnt)];
					this.attackRange = this.bodyLength;
					return;
				}
			}
		}
		// Without a skill, the range is two thirds of bodyLength for kind 5 (bodyLength 6 gives 4)
		// and 1 otherwise.
		if (this.kind == 5) {
			this.attackRange = (byte) ((bodyLength << 1) / 3);
		} else
			this.attackRange = 1;

	}

	public final void draw(Graphics g, int x, int y) {
		super.draw(g, x, y);
		if (this.shownHp > 0) {
			int hpPercent = this.getHpPercent();
			// The bar is 32 by 6 pixels above the sprite. The blend step is (hpPercent - 20) / 20,
			// so 60 percent gives 2 and 30 percent gives 0.
			DrawUtil.drawProgressBar(g, 32, 6, x - 16, y - 64, hpPercent, 0, 16777215,
					DrawUtil.blendColor(16711680, 16756912, 4, (hpPercent - 20) / 20));
		}
	}

	protected final void die() {
		super.die();
		WorldScreen.instance.player.enemiesDefeated = Math.min(WorldScreen.instance.player.enemiesDefeated + 1, Integer.MAX_VALUE);
		if (this.respawnGroup != -1) {
			this.lastRespawnTick = WorldScreen.frame;
		}
		this.setTarget(null);
		enraged = false;
		int countValue;
		if (dropTable != null) {
			if (super.kind == 0xb) {
				countValue = 1;
			} else {
				// The roll is raised by 1.4 when the purchase flag is set, scaled by 20 percent
				// per point of moveSpeed above the player's, and clamped to 0 to 100. A roll of 50
				// with one point of extra speed becomes 60, giving two drops under the bands 10,
				// 40 and 70.
				int roll = DrawUtil.randomInRange(0, 100);
				if (PurchaseMenu.itemThreeBought) {
					roll = roll * 14 / 10;
				}
				int scaledRoll = DrawUtil.clamp((roll * ((this.moveSpeed - WorldScreen.instance.player.moveSpeed) * 20 + 100)) / 100, 100,
						0);
				if (scaledRoll < 10)
					countValue = 0;
				else if (scaledRoll < 40) {
					countValue = 1;
				} else if (scaledRoll < 70)
					countValue = 2;
				else
					countValue = 3;
			}
			int count = countValue;
			for (int i = 0; i < count; i++) {
				int chance = DrawUtil.randomInRange(0, 100);
				int cnt = 0;
				// If no bound exceeds the roll, cnt stays 0 and the first row is used.
				for (int j = this.dropTable.length - 1; j >= 0; j--) {
					if (this.dropTable[j][1] > chance) {
						cnt = j;
						break;
					}
				}
				Item item;
				if ((item = AssetLoader.getObjectById(this.dropTable[cnt][0])) != null) {
					int dx = 0;
					int dy = 0;
					// Facing sets a point one pixel away, and LootDrop uses only its horizontal
					// side to choose the drift direction.
					switch (this.direction) {
					case 1: {
						dx = 1;
						break;
					}
					case 0: {
						dx = -1;
						break;
					}
					case 3: {
						dy = 1;
						break;
					}
					case 2: {
						dy = -1;
						break;
					}
					case 4: {
						dx = -1;
						dy = 1;
						break;
					}
					case 5: {
						dx = 1;
						dy = 1;
						break;
					}
					case 6: {
						dx = -1;
						dy = -1;
						break;
					}
					case 7: {
						dx = 1;
						dy = -1;
						break;
					}
					default:
						break;
					}
					int cx = this.x + this.width / 2;
					int cy = this.y + this.height / 2;
					LootDrop drop = new LootDrop(item, cx, cy, cx + dx, cy + dy);
					drop.setWorld(WorldScreen.instance);
					WorldScreen.instance.addOverlay(drop);
				}
			}
		}
		this.resetPath();
		this.resetSlotTimers();
	}

	public final void takeHit(Mover attacker, int rawDamage, boolean isCrit) {
		// Hits from a kind 2 attacker count toward hitCount and can raise the player's best
		// streak. Afterwards, enemies that survive and are not of kind 11 turn on the player, lose
		// their stun and notify Pathfinder.
		if (attacker.kind == 2) {
			this.hitCount++;
			if (this.hitCount > WorldScreen.instance.player.bestHitStreak) {
				WorldScreen.instance.player.bestHitStreak = DrawUtil.clampToRange(this.hitCount, Integer.MAX_VALUE,
						WorldScreen.instance.player.bestHitStreak);
			}
		}
		super.takeHit(attacker, rawDamage, isCrit);
		if (super.kind == 0xb)
			return;
		if (this.isDead())
			return;
		if (attacker.kind == 2) {
			this.setTarget(WorldScreen.instance.player);
		}
		stunTicks = 0;
		if (aiController != null) {
			Pathfinder.onHit(this);
		}
	}

	protected final boolean canCounter() {
		// Counters are suppressed whenever hitCount is a multiple of 10, including 0.
		if (super.canCounter() && this.hitCount % 10 != 0) {
			return true;
		}
		return false;
	}

	public final void readState(DataInputStream stream) throws IOException {
		// Reads the superclass record first, then typeId and respawnGroup, and then loads the
		// definition for that type; an enemy that is not solid is hidden.
		super.readState(stream);
		if (!this.solid) {
			this.visible = false;
		}
		this.typeId = stream.readShort();
		this.respawnGroup = stream.readByte();
		AssetLoader.loadEnemyDefinition(this);
	}

	public final int getStat(int i) {
		switch (i) {
		case 0:
			return this.moveSpeed;
		case 1:
			return this.level;
		case 2:
			return this.hp;
		case 3:
			return this.maxHp;
		case 4:
			return this.mp;
		case 5:
			return this.maxMp;
		case 6:
			return this.strengthBase;
		case 7:
			return this.agilityBase;
		case 8:
			return this.priority;
		case 9:
			return 0;
		case 10:
			return 0;
		case 11:
			return 0;
		case 12:
			return 0;
		}
		return 0;
	}

	public final void loadState(DataInputStream stream) {
		try {
			// Saved tile coordinates become pixels by times 16. Flag bits 4, 2 and 1 are visible,
			// movable and solid, matching saveState, and a step byte of -2 restores a dead, hidden
			// enemy.
			this.x = stream.readShort() << 4;
			this.y = stream.readShort() << 4;
			byte flags = stream.readByte();
			this.visible = (flags & 4) != 0;
			this.movable = (flags & 2) != 0;
			this.solid = (flags & 1) != 0;
			this.setDirection(stream.readByte());
			this.stepCount = stream.readByte();
			this.setSpriteName(stream.readUTF());
			this.savedFrame = stream.readByte();
			this.savedLooping = stream.readBoolean();
			if (this.stepCount == -2) {
				this.visible = false;
				this.lastRespawnTick = 0;
				this.hp = 0;
				return;
			}
			// Respawnable enemies are placed back at tileX and tileY instead of the saved
			// position.
			if (this.respawnGroup != -1) {
				this.x = this.tileX << 4;
				this.y = this.tileY << 4;
			}
			this.lastRespawnTick = -1;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if writing fails; otherwise the record loadState reads.
	 */
	public final byte[] saveState() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] data;
		try {
			out.writeShort(this.getTileX());
			out.writeShort(this.getTileY());
			out.writeByte((byte) ((this.visible ? 1 : 0) << 2 | (this.movable ? 1 : 0) << 1 | (this.solid ? 1 : 0)));
			out.writeByte(this.direction);
			// The spawnState byte is -2 for dead, -1 for no path, otherwise the step count; loadState
			// reads it back in the same order.
			out.writeByte(this.isDead() ? -2 : this.playback == null ? -1 : this.stepCount);
			String title = this.getSpriteName();
			out.writeUTF(title == null ? "" : title);
			out.writeByte(this.playback == null ? -1 : this.playback.getIndex());
			out.writeBoolean(this.playback == null ? false : this.playback.isLooping());
			data = bytes.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeOutput(bytes);
			DrawUtil.closeOutput(out);
		}

		return data;
	}

	public final void modifyStat(int stat, int kind, int value) {
		// Only kind 1 is handled. A value of 0 and stats 0 and 1 are ignored; other stats are set,
		// with maxima and bases clamped to 1 to 9999.
		switch (kind) {
		case 1: {
			if (value == 0)
				return;
			switch (stat) {
			case 0:
				return;
			case 1:
				return;
			case 2:
				setHp(value);
				break;
			case 3:
				maxHp = DrawUtil.clamp(value, 9999, 1);
				break;
			case 4:
				setMp(value);
				break;
			case 5:
				maxMp = DrawUtil.clamp(value, 9999, 1);
				break;
			case 6:
				strengthBase = (short) DrawUtil.clamp(value, 9999, 1);
				break;
			case 7:
				agilityBase = (short) DrawUtil.clamp(value, 9999, 1);
				break;
			case 8:
				priority = (short) DrawUtil.clamp(value, 9999, 1);
				break;
			}
			break;
		}
		default:
			break;
		}

	}

	/**
	 * delayTicks counts down on every call. While stunned the method returns false and uses up one
	 * stun frame per call.
	 */
	public final boolean tickCooldown() {
		if (delayTicks > 0)
			delayTicks--;
		if (stunTicks > 0) {
			stunTicks--;
			return false;
		}
		return true;
	}

	public final void actOnTarget() {
		setTarget(WorldScreen.instance.player);
		// Before nextAttackTick the fighter can't strike yet and backs off instead, the reverse of
		// being hit by the player.
		final boolean canAttack = WorldScreen.frame >= nextAttackTick;
		// Attacking enters state 2 for a plain hit, or state 3 for the pending skill after facing
		// the target. It also releases the target tile mark and sets the shared attacking flag;
		// either way the route is dropped.
		if (canAttack) {
			if (pendingSkill == null) {
				setState(2);
			} else {
				this.setDirection(directionTo(target.x, target.y));
				this.setState(3);
			}
			WorldScreen.instance.map.markVisit(this.targetTileX, this.targetTileY, false);
			attacking = true;
		} else {
			this.hitBy(WorldScreen.instance.player);
			this.setMoving(false);
		}
		resetPath();
	}

	/**
	 * Each threshold fires once, in order: triggerLevels 50 and 20 enrage below 50 percent and
	 * again below 20 percent. Firing clears ailments and slot timers and restarts the enrage
	 * timer.
	 */
	public final void checkTrigger() {

		if (triggerLevels != null && triggerIndex < triggerLevels.length) {

			int i = getHpPercent();
			if (i < triggerLevels[triggerIndex]) {
				this.ailmentFlags = 0;

				for (int j = 0; j < this.slotTimers.length; j++) {
					this.slotTimers[j] = 0;
				}

				enrageStartTick = WorldScreen.frame;
				triggerIndex++;
				this.enraged = true;
				this.debuffIcon.setAction(5, 0, 0);
			}
		}

	}

	protected final boolean isAlert() {
		// Enrage makes the enemy alert regardless of the superclass result.
		if (!super.isAlert() && !enraged) {
			return false;
		}
		return true;
	}
}
