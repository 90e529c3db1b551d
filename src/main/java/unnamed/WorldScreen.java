/*
 * Runs the overworld and holds the world state: the player, pet, 133-slot inventory, 256 script
 * flags, saved per-map data and the sprite, overlay and bullet lists. push calls loadMap, which
 * saves the old map's state into mapData, builds a new TileMap, places the player and runs map
 * scripts -2 and -1. Each tick resolves combat, handles one key, fires step and area triggers when
 * the player has moved, updates sprites and tips, grants pending rewards and paints. Inventory
 * methods share the items array and return 0 on success or a negative code that errorText turns
 * into a message. saveState and restoreState move this state to and from a SaveState.
 */
package unnamed;

import java.util.Vector;

import game.GameCore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main overworld gameplay screen. Drives per-frame updates (scene triggers,
 * enemy collision, bullet bookkeeping, input dispatch and rendering). Also
 * acts as the world-state container referenced from across the codebase. The
 * singleton {@link #instance} provides global access from non-member code.
 */
public final class WorldScreen extends Screen implements GameConstants, Paintable {

	/**
	 * HUD bar origins in screen pixels. paint draws the HP bar at (30,10), the MP bar at (24,16)
	 * and the experience bar at (19,22), each barWidth by barHeight.
	 */
	private int hpBarX = 30;
	private int hpBarY = 10;
	private int mpBarX = 24;
	private int mpBarY = 16;
	private int expBarX = 19;
	private int expBarY = 22;
	private int barWidth = 45;
	private int barHeight = 3;
	/**
	 * Set by loadImages. The tip bar is one text line plus two pixels per frame colour tall and
	 * sits at the bottom of the screen. queueTip places new labels three pixels below tipsTop.
	 */
	private static int tipsHeight = 0;
	private static int tipsTop = 0;
	
	/**
	 * HUD images are static, filled by loadImages and nulled by dispose. paint skips the whole HUD
	 * while mapBackground is null.
	 */
	private static Image headIcon = null;
	private static Image headBackground = null;
	private static Image mapBackground = null;
	private static Image tipsBorder = null;
	private static Image tipsBackground = null;
	private static Image petMpBackground = null;
	/**
	 * Set by loadPlayer or restoreState. Most methods here use it without a null check, so one of
	 * those two must run before push.
	 */
	public PlayerState player = null;
	/**
	 * Frame of the last hit or step. tick clears the combo count once frame is more than 36 past
	 * this value.
	 */
	private int lastActivityFrame = 0;

	public Pet pet = null;
	/**
	 * Script flags stored as signed bytes. getFlag reads them back in the range 0..255.
	 */
	public byte[] flags = new byte[256];

	/**
	 * One serialized map state per visited map, each keyed by its first byte. cacheMapData fills
	 * it, loadMap searches it, and SaveState carries it.
	 */
	private byte[][] mapData = null;
	/**
	 * Null marks an empty slot. addItem keeps a stack at 99 or fewer, and removeItemCount nulls a
	 * slot whose count drops to 0.
	 */
	private ItemStack[] items = new ItemStack[133];
	public TileMap map = null;
	public int mapId = -1;
	/**
	 * Mode 0 places the player at tile (entryX, entryY). Mode 1 places the player on the map
	 * sprite whose id is entryNode. loadMap reads these fields.
	 */
	private int entryMode = 0;
	private int entryNode = -1;
	private int entryX = 0;
	private int entryY = 0;
	/**
	 * World sprites are drawn by paint. Overlays are updated every frame, and findLoot searches
	 * them for loot drops.
	 */
	private Vector sprites = new Vector();
	private SpriteList overlays = new SpriteList();
	/**
	 * Live skill patterns. checkMapCollisions tests their hits, updateBulletPatterns advances
	 * them, and loadMap clears them.
	 */
	public SpriteList bulletPatterns = new SpriteList();
	/**
	 * Panels painted last, on top of the map and HUD.
	 */
	public Vector widgets = new Vector();
	/**
	 * Set by the constructor and cleared by dispose. The static helpers setTip, queueTip, hasPet
	 * and applyAreaEffect dereference it directly.
	 */
	public static WorldScreen instance = null;
	/**
	 * Checked when the -6 menu closes. When it is true, the current map is loaded again and the
	 * flag is reset.
	 */
	public boolean needsReload = false;
	public Action[] scenes = null;
	public boolean pendingFlag = false;
	public short achievementPoints = 0;
	/**
	 * tip stays up for 18 frames after tipStartFrame, and paint starts fading its text after 9
	 * frames.
	 */
	private int tipStartFrame = 0;
	private String tip = null;
	/**
	 * Queued SlidingLabels. Only the head is updated and drawn, and only while no tip is set.
	 */
	private SpriteList tipQueue = new SpriteList();
	/**
	 * Selects the larger per-category caps in isInventoryFull.
	 */
	public static boolean highRes = false;
	/**
	 * Global frame counter. tick advances it once per frame.
	 */
	public static int frame = 0;
	/**
	 * When set, the next tick releases the map and all world state and returns true. runScene also
	 * stops its loop early.
	 */
	public boolean exiting = false;
	/**
	 * Collected by addRewards and paid out, with a tip, in the reward step of tick, which then
	 * resets both to 0.
	 */
	private int pendingExp;
	private int pendingGold;

	/**
	 * Registers this screen as instance and Action.world so that scripts and static helpers can
	 * reach it. The map itself loads only in push.
	 */
	public WorldScreen(int mapId, int x, int y) {
		super(1);
		instance = this;
		Action.world = this;
		this.setEntryPoint(mapId, x, y);
		this.frameCount = 5;
	}

	/**
	 * Counts a hit or step toward the combo number drawn in paint and restarts the 36-frame
	 * timeout checked in tick.
	 */
	public final void markActivity() {
		this.player.hitCount++;
		this.lastActivityFrame = frame;
	}

	/**
	 * x and y are tile coordinates, and loadMap multiplies them by 16. The change takes effect on
	 * the next loadMap.
	 */
	public final void setEntryPoint(int mapId, int x, int y) {
		this.entryMode = 0;
		this.mapId = mapId;
		this.entryX = x;
		this.entryY = y;
	}

	/**
	 * nodeIdx is a sprite id resolved with map.findSprite in loadMap. If no sprite has that id,
	 * the player is placed at (0,0).
	 */
	public final void setEntryNode(int mapId, int nodeIdx) {
		this.entryMode = 1;
		this.mapId = mapId;
		this.entryNode = nodeIdx;
	}

	/**
	 * The map loads after super.push, so its load scripts run with this screen already pushed.
	 */
	public final void push() {
		super.push();
		this.loadMap();
	}

	/**
	 * Stores the current map's serialized state in mapData, keyed by its first byte (the map id
	 * as an unsigned byte). An existing entry for the same id is replaced in place. Otherwise the
	 * array grows by one, so it holds one entry per map visited.
	 */
	public final void cacheMapData() {
		if (this.map != null) {
			// If toBytes returns null, nothing is cached and any earlier entry for this map stays.
			byte[] data = this.map.toBytes();
			if (data != null) {
				int dataMapId = DrawUtil.unsignedByteAsInt(data[0]);
				if (this.mapData != null) {
					for (int i = this.mapData.length - 1; i >= 0; --i) {
						if (DrawUtil.unsignedByteAsInt(this.mapData[i][0]) == dataMapId) {
							this.mapData[i] = data;
							return;
						}
					}
				}

				if (this.mapData == null) {
					this.mapData = new byte[1][];
					this.mapData[0] = data;
				} else {
					// The array grows by copying. For example, three cached maps become four, and
					// the new map is last.
					byte[][] grown = new byte[this.mapData.length + 1][];

					for (int i = 0; i < this.mapData.length; i++) {
						grown[i] = this.mapData[i];
					}

					grown[grown.length - 1] = data;
					this.mapData = grown;
				}

			}
		}
	}

	/**
	 * The order matters. The old map is cached and released before the new one loads. Saved map
	 * data is applied after the objects load and before the scripts load. Action -2 runs before the
	 * fade-in and scene -1 runs interactively after it.
	 */
	private void loadMap() {
		// Resets tips and temporary animations and clears the combo of the current instance, which
		// the constructor has set to this screen.
		GameCore.loadTips();
		AssetLoader.clearTempAnimations();
		if (instance != null) {
			if (instance.tipQueue != null) {
				instance.tipQueue.clear();
			}

			if (instance.player != null) {
				instance.player.hitCount = 0;
			}
		}

		// Redraws and then wipes to black, so the old map is hidden while loading runs.
		this.redrawScreen();
		DrawUtil.wipeToBlack(GameCore.frameGraphics, GameCore.instance, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
		// paint returns after drawing only the map while AssetLoader.suspended is true. Clearing
		// it lets sprites and the HUD draw again.
		AssetLoader.suspended = false;
		if (this.map != null) {
			// The old map is serialized before its entities and images are released, because
			// toBytes reads the live state.
			this.cacheMapData();
			this.map.releaseEntities();
			this.map.release();
			this.map.releaseImages();
			this.map = null;
		}

		// drawLoading calls from 10 to 100 show progress between the loading phases.
		GameCore.drawLoading(10);
		// Clears the previous map's sprites, patterns and overlays so they are neither updated nor
		// drawn on the new map.
		this.sprites.removeAllElements();
		this.bulletPatterns.clear();
		this.overlays.clear();
		this.player.hitCount = 0;
		this.map = new TileMap(this.mapId);
		this.map.loadMap();
		GameCore.drawLoading(20);
		this.map.loadTileImages();
		GameCore.drawLoading(30);
		// savedData stays null on a first visit, and loadState then gets null.
		byte[] savedData = null;
		if (this.mapData != null) {
			for (int i = this.mapData.length - 1; i >= 0; --i) {
				if (DrawUtil.unsignedByteAsInt(this.mapData[i][0]) == this.mapId) {
					savedData = this.mapData[i];
					break;
				}
			}
		}

		this.map.loadState(savedData);
		GameCore.drawLoading(40);
		GameCore.drawLoading(50);
		this.player.paused = false;
		if (this.entryMode == 0) {
			// Tile to pixel conversion. For example, tile (3,5) becomes pixel (48,80).
			this.player.x = this.entryX << 4;
			this.player.y = this.entryY << 4;
		} else {
			Positioned node = this.map.findSprite(this.entryNode);
			if (node != null) {
				this.player.x = node.x;
				this.player.y = node.y;
			} else {
				this.player.x = 0;
				this.player.y = 0;
			}
		}

		// The pet starts on the player's spot with its movement target reset.
		if (this.pet != null) {
			this.pet.x = this.player.x;
			this.pet.y = this.player.y;
			this.pet.resetTarget();
		}

		GameCore.drawLoading(60);
		// The camera follows the player, and the view is centred on the player before enemies are
		// initialised.
		AssetLoader.cameraMode = 1;
		AssetLoader.cameraTarget = this.player;
		this.map.centerOn(this.player);
		GameCore.drawLoading(70);
		this.initEnemies();
		GameCore.drawLoading(80);
		// Keys pressed during loading are dropped so they do not reach the load scripts.
		GameCore.clearKeys();
		// Action -2 runs non-interactively while the screen is still faded out. Action -1 runs after
		// the fade-in.
		this.runSceneById(-2, false);
		GameCore.drawLoading(100);
		// Collects garbage and pauses 200 ms before the new scene wipes in.
		System.gc();
		DrawUtil.sleep(200L);
		DrawUtil.wipeWithScene(GameCore.frameGraphics, instance, GameCore.instance, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GameCore.overlayVisible = true;
		GameCore.touchActive = true;
		GameCore.clearKeys();
		this.runSceneById(-1, true);
		GameCore.clearKeys();
		// Resets frameCount to the constructor's value and clears any tip left in GameCore.
		this.frameCount = 5;
		GameCore.tip = null;
	}

	/**
	 * Runs one frame of the world and returns true once the screen is exiting. On exit the map and
	 * the world are released before input is cleared.
	 */
	public final boolean tick() {
		if (this.exiting) {
			// Releases the map in the same order loadMap uses.
			if (this.map != null) {
				this.map.releaseEntities();
				this.map.release();
				this.map.releaseImages();
				this.map = null;
			}

			// After dispose, instance, player and the item arrays are null, so no other method of
			// this screen can run afterwards.
			this.dispose();
			GameCore.clearKeys();
			return true;
		} else {
			// Resets the combo/step counter after 36 frames without a hit or step, and whenever
			// the player is in state 5 or 7.
			if (frame - this.lastActivityFrame > 36 || this.player.state == 5 || this.player.state == 7) {
				this.player.hitCount = 0;
			}

			// Collisions are resolved on last frame's positions, before this frame's input moves
			// the player.
			this.checkMapCollisions();

			// takeKey consumes the pressed key and peekKey reads the held state. player.update
			// gets both.
			int key = GameCore.takeKey();
			int keyState = GameCore.peekKey();
			// The old position is kept so that triggers fire only when the player actually moves.
			int oldX = this.player.x;
			int oldY = this.player.y;
			switch (key) {
			case -7: {
				// The store has one tab title, or two comma-separated titles when online is
				// enabled.
				String tabTitles = StringTable.get(179);
				if (GameCore.onlineEnabled) {
					tabTitles = new StringBuffer().append(StringTable.get(179)).append(",").append(StringTable.get(180))
							.toString();
				}

				PurchaseMenu store = new PurchaseMenu(tabTitles);
				int width = GameCore.screenWidth;
				int height = GameCore.screenHeight;
				// The store panel is at most 240 wide. Screens taller than 320 get a 250-high
				// panel, and the panel is centred on screen.
				if (GameCore.screenWidth > 240) {
					width = 240;
				}

				if (GameCore.screenHeight > 320) {
					height = 250;
				}

				// Centring example: on a 320x480 screen the panel is 240x250 and is placed at
				// ((320-240)>>1, (480-250)>>1) = (40,115).
				Screen storeScreen;
				(storeScreen = new LabelPanel(store, GameCore.screenWidth - width >> 1,
						GameCore.screenHeight - height >> 1, width, height)).resetFrames();
				storeScreen.runLoop();
				break;
			}
			case -6: {
				// Key -6 opens the five-tab menu: status, bag, pet, skill and system.
				MoneyPanel menuFrame = new MoneyPanel();
				PageCarousel menu = new PageCarousel(menuFrame, GameCore.panelX, GameCore.panelY, GameCore.panelWidth,
						GameCore.panelHeight);
				menu.addTab(new StatusScreen());
				menu.addTab(new BagScreen());
				menu.addTab(new PetScreen());
				menu.addTab(new SkillScreen());
				menu.addTab(new SystemMenuScreen());
				menu.runLoop();
				// A menu action can request a reload. The map is reloaded once here, and then the
				// flag is cleared.
				if (this.needsReload) {
					this.loadMap();
					this.needsReload = false;
				}

				AssetLoader.disposeComponents();
				break;
			}
			default:
				// Every other key, including no key, goes to the player's own update.
				this.player.update(key, keyState);
				break;
			}

			// moving onto a step or area trigger starts its scene
			if (oldX != this.player.x || oldY != this.player.y) {
				// Step triggers (type 2) are checked before area triggers (type 3), and both can
				// fire in the same frame.
				MapObject stepTrigger;
				if ((stepTrigger = this.findTriggerAt(2)) != null) {
					this.runSceneById(stepTrigger.id, true);
				}

				MapObject areaTrigger;
				if (this.map.mapObjects != null && (areaTrigger = this.findTriggerAt(3)) != null) {
					this.runSceneById(areaTrigger.id, true);
				}
			}

			// preUpdate sees the old frame number and updateSprites sees the new one.
			this.map.preUpdate();
			// The global frame counter advances between map.preUpdate and map.updateSprites. SlidingLabel timing
			// and activity timing read it.
			++frame;
			if (this.map != null) {
				this.map.updateSprites();
			}

			// Patterns update first, then world sprites and overlays, then the pet if it is
			// active.
			this.updateBulletPatterns();
			this.updateSprites();
			if (this.pet != null && this.pet.isActive()) {
				this.pet.update(0, 0);
			}

			// Tip timing example: a tip set at frame 100 is cleared on the first tick where frame
			// is 119, because 119-100 > 18.
			if (this.tip != null) {
				if (frame - this.tipStartFrame > 18) {
					this.tip = null;
				}
			} else if (!this.tipQueue.isEmpty()) {
				// A finished head label is removed from the queue but still gets one last update
				// this frame.
				SlidingLabel currentTip = (SlidingLabel) this.tipQueue.get(0);
				if (currentTip.isFinished()) {
					this.tipQueue.remove(currentTip);
				}

				currentTip.update();
			}

			// Sprite bounds are recorded after all movement of this frame.
			this.map.recordSpriteBounds();
			// Reward tip example: pendingExp 30 and pendingGold 5 give the text of string 38
			// followed by "+30", a space, and the text of string 80 followed by "+5".
			StringBuffer rewardSb = new StringBuffer();
			if (this.pendingExp > 0) {
				instance.player.addExperience(this.pendingExp);
				rewardSb.append(StringTable.get(38)).append("+").append(this.pendingExp);
			}

			if (this.pendingGold > 0) {
				if (this.pendingExp > 0) {
					rewardSb.append(" ");
				}

				instance.player.addGold(this.pendingGold);
				rewardSb.append(StringTable.get(80)).append("+").append(this.pendingGold);
			}

			if (this.pendingExp > 0 || this.pendingGold > 0) {
				setTip(rewardSb.toString());
			}

			this.pendingExp = 0;
			this.pendingGold = 0;
			// The camera is updated after all movement, then the frame is painted and flushed.
			this.map.updateCamera();
			this.paint(GameCore.frameGraphics, 0, 0);
			GameCore.instance.flushGraphics();
			return false;
		}
	}

	/**
	 * Runs three phases: the player's attack against each enemy, every bullet pattern against its
	 * targets, and each enemy's attack against the player. The last phase stops at the first enemy
	 * that lands a hit.
	 */
	private void checkMapCollisions() {
		if (this.map != null && this.map.enemies != null) {
			boolean hit = false;
			// Player hits are tested only while the player is attacking and isAnimating is false.
			if (this.player.isAttacking() && !this.player.isAnimating()) {
				// The hit key combines attack action and animation frame, for example action 3 and
				// frame 2 give 302. An enemy stores the key of the last attack that hit it, so one
				// attack frame lands at most once per enemy.
				int attackKey = this.player.action * 100 + this.player.getAttackFrame();

				for (int i = this.map.enemies.length - 1; i >= 0; --i) {
					Enemy npc = this.map.enemies[i];
					if (npc != null && npc.isAttackable() && !npc.isImmune((byte) -6) && npc.lastHitTaken != attackKey
							&& (this.player.getAttackFrame() != -1 || npc.lastHitTaken != attackKey)) {
						// Clears the stored key before testing the hit. The enemy only becomes
						// immune to this key if attack records it again.
						npc.lastHitTaken = -1;
						if (this.player.hits(npc)) {
							hit = true;
							// Hits on kind-3 enemies raise the combo count and give the pet 1
							// experience.
							if (((Fighter) npc).kind == 3) {
								++this.player.hitCount;
								if (this.pet != null) {
									this.pet.addExperience(1);
								}
							}

							this.player.attack(npc);
						}
					}
				}
			}

			// The screen's redraw flag is set only on frames where the player's attack landed.
			this.redraw = hit;
			if (hit) {
				this.lastActivityFrame = frame;
			}

			// Patterns owned by an enemy test only the player. All other patterns test every
			// attackable enemy.
			this.bulletPatterns.reset();

			Enemy[] npcs;
			while (this.bulletPatterns.hasNext()) {
				BulletPattern pattern = (BulletPattern) this.bulletPatterns.next();
				if (pattern.owner instanceof Enemy) {
					if (this.player.isAttackable()) {
						pattern.hitTarget(this.player);
					}
				} else {
					npcs = this.map.enemies;
					if (npcs != null) {
						for (int i = 0; i < npcs.length; i++) {
							if (npcs[i].isAttackable()) {
								pattern.hitTarget(npcs[i]);
							}
						}
					}
				}
			}

			// Enemy attacks use the same action*100+frame key, stored in lastHitDealt, so one
			// attack frame hits the player once.
			if (this.player.isAttackable()) {
				for (int i = this.map.enemies.length - 1; i >= 0; --i) {
					Enemy attacker = this.map.enemies[i];
					if (attacker != null && attacker.active) {
						if (attacker.isAttacking() && !attacker.isAnimating()) {
							int attackKey = attacker.action * 100 + attacker.getAttackFrame();
							if (attacker.lastHitDealt != attackKey
									&& (attacker.getAttackFrame() != -1 || attacker.lastHitDealt != attackKey)) {
								attacker.lastHitDealt = -1;
								if (attacker.hits(this.player)) {
									attacker.attack(this.player);
									// Returning here means at most one enemy lands a hit on the
									// player per frame.
									return;
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Releases the static images and all lists and clears instance. Most methods of this object
	 * dereference the nulled fields afterwards.
	 */
	public final void dispose() {
		AssetLoader.clearTempAnimations();
		headIcon = null;
		headBackground = null;
		mapBackground = null;
		tipsBackground = null;
		tipsBorder = null;
		petMpBackground = null;
		this.player = null;
		this.pet = null;
		this.flags = null;
		this.mapData = null;
		this.items = null;
		this.map = null;
		this.sprites.removeAllElements();
		this.sprites = null;
		this.overlays.clear();
		this.overlays = null;
		this.bulletPatterns.clear();
		this.bulletPatterns = null;
		this.widgets.removeAllElements();
		this.widgets = null;
		instance = null;
		this.scenes = null;
		this.tip = null;
		this.tipQueue.clear();
		this.tipQueue = null;
	}

	/**
	 * Returns the first overlay that is a LootDrop in state 0, or null when there is none.
	 */
	public final LootDrop findLoot() {
		this.overlays.reset();
		while (this.overlays.hasNext()) {
			Positioned overlay;
			LootDrop loot;
			if ((overlay = (Positioned) this.overlays.next()) instanceof LootDrop
					&& (loot = (LootDrop) overlay).state == 0) {
				return loot;
			}
		}
		return null;
	}

	/**
	 * Candidates are visible enemies that already have a target. For example, on a 240x320 screen
	 * an enemy whose squared distance exceeds 76800 (about 277 px) drops its target instead of
	 * being a candidate.
	 */
	public final Enemy pickTarget() {
		Vector candidates = new Vector();
		if (this.map != null && this.map.enemies != null) {
			for (int i = this.map.enemies.length - 1; i >= 0; i--) {
				Enemy enemy;
				if ((enemy = this.map.enemies[i]).visible) {
					if (enemy.target != null) {
						// enemies too far from the player lose their target
						if (enemy.distanceSq(this.player) > GameCore.screenHeight * GameCore.screenWidth) {
							enemy.setTarget(null);
						} else {
							candidates.addElement(enemy);
						}
					}
				}
			}
		}

		int size;
		if ((size = candidates.size()) == 0) {
			return null;
		}
		// One candidate is chosen at random using the index from DrawUtil.randomNonNegative(size).
		// The result is null when there are no candidates.
		return (Enemy) candidates.elementAt(DrawUtil.randomNonNegative(size));
	}

	/**
	 * Each pattern is updated once. Patterns for which isAnimating is then true are disposed and
	 * removed through the list's cursor.
	 */
	private void updateBulletPatterns() {
		this.bulletPatterns.reset();

		while (this.bulletPatterns.hasNext()) {
			BulletPattern pattern = (BulletPattern) this.bulletPatterns.next();
			pattern.update(0, 0);
			if (pattern.isAnimating()) {
				pattern.dispose();
				this.bulletPatterns.removeCurrent();
			}
		}

	}

	/**
	 * Iterating from the end means a sprite that removes itself during update does not cause the
	 * loop to skip another sprite.
	 */
	private void updateSprites() {
		for (int i = this.sprites.size() - 1; i >= 0; --i) {
			Positioned sprite = (Positioned) this.sprites.elementAt(i);
			sprite.update(0, 0);
		}

		this.overlays.reset();

		while (this.overlays.hasNext()) {
			Positioned overlay = (Positioned) this.overlays.next();
			overlay.update(0, 0);
		}

	}

	/**
	 * Type 1 uses a half-size box centred on the player and moved 16 px in the facing direction.
	 * For example, a 16x24 player gives an 8x12 box offset by (4,6). Other types use the full
	 * player box. Returns the first active match in array order.
	 */
	private MapObject findTriggerAt(int triggerType) {
		if (this.map.mapObjects == null) {
			return null;
		} else {
			int x = this.player.x;
			int y = this.player.y;
			int width = this.player.width;
			int height = this.player.height;
			if (triggerType == 1) {
				height /= 2;
				width /= 2;
				x += width >> 1;
				y += height >> 1;
				// probe one tile ahead in the facing direction
				switch (this.player.getFacing()) {
				case 0:
					x += 16;
					break;
				case 1:
					x -= 16;
					break;
				case 2:
					y += 16;
					break;
				case 3:
					y -= 16;
				}
			}

			int count = this.map.mapObjects.length;

			for (int i = 0; i < count; ++i) {
				MapObject trigger = this.map.mapObjects[i];
				if (trigger != null && trigger.active && trigger.triggerType == triggerType) {
					// Step triggers shrink the 16 px tile box to 6x6 with margin -5. Area triggers
					// grow it to 30x30 with margin 7. Type 1 keeps the 16x16 box.
					int margin = 0;
					switch (triggerType) {
					case 2:
						margin = -5;
						break;
					case 3:
						margin = 7;
					}

					if (DrawUtil.rectsIntersect(x, y, width, height, trigger.x - margin, trigger.y - margin,
							16 + (margin << 1), 16 + (margin << 1))) {
						return trigger;
					}
				}
			}

			return null;
		}
	}

	/**
	 * A type-1 trigger on the faced tile runs its scene. In states 0 to 3 it first turns to face
	 * the player and is unpaused. With no trigger there, the player goes to state 2.
	 */
	public final void interact() {
		MapObject trigger;
		if ((trigger = this.findTriggerAt(1)) != null && trigger.active) {
			if (trigger.state >= 0 && trigger.state <= 3) {
				trigger.setDirection(Positioned.opposite(this.player.getFacing()));
				trigger.paused = false;
			}

			this.runSceneById(trigger.id, true);
			return;
		}
		this.player.setState(2);
	}

	/**
	 * Draws the map first. While AssetLoader.suspended is set, nothing else is drawn. Otherwise it
	 * draws sprites offset by the scroll position, then the HUD, tips and combo, and finally the
	 * widgets.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		if (this.map != null) {
			this.map.draw(graphics);
		}

		if (AssetLoader.suspended) {
			return;
		}

		if (this.map != null) {
			for (int i = this.sprites.size() - 1; i >= 0; i--) {
				Positioned sprite = (Positioned) this.sprites.elementAt(i);
				sprite.draw(graphics, sprite.x - this.map.scrollX, sprite.y - this.map.scrollY);
			}
		}

		if (mapBackground != null) {
			if (headBackground != null && this.player != null) {
				DrawUtil.fillRectColor(graphics, 0, 0 + this.hpBarX, 0 + this.hpBarY, this.barWidth, this.barHeight);
				// Charge fill example: with barWidth 45, charge 20 and max charge 40, the fill is
				// 45*20/40-1 = 21 px wide.
				if (this.player.getStat(9) > 0) {
					DrawUtil.fillRectColor(graphics, Colors.chargeColor, 0 + this.hpBarX, 0 + this.hpBarY,
							this.barWidth * this.player.getStat(9) / this.player.getMaxCharge() - 1, this.barHeight);
				}

				DrawUtil.drawBarSegment(graphics, 0 + this.hpBarX, 0 + this.hpBarY, this.barWidth, this.barHeight,
						this.player.getHpPercent(), Colors.barColorsB[1], Colors.barBorderColor);
				DrawUtil.drawTwoToneBar(graphics, 0 + this.mpBarX, 0 + this.mpBarY, this.barWidth, this.barHeight,
						this.player.getMpPercent(), 0, Colors.barColorsC[1], Colors.barBorderColor);
				DrawUtil.drawTwoToneBar(graphics, 0 + this.expBarX, 0 + this.expBarY, this.barWidth, this.barHeight,
						this.player.getExpPercent(), 0, Colors.barColorsA[1], Colors.barBorderColor);
				DrawUtil.drawImageAt(graphics, headBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (headIcon != null) {
					DrawUtil.drawImageAt(graphics, headIcon, 8, -6, Graphics.TOP | Graphics.LEFT);
				}

				DrawUtil.drawNumber(graphics, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, this.player.getLevel(), 30,
						1, Graphics.TOP | Graphics.LEFT);
			}

			if (petMpBackground != null && this.pet != null && this.pet.isActive()) {
				DrawUtil.drawTwoToneBar(graphics, 5, 33, 34, 4, this.pet.getMpPercent(), 0, Colors.barColorsC[1],
						Colors.barBorderColor);
				DrawUtil.drawImageAt(graphics, petMpBackground, 0, 30, Graphics.TOP | Graphics.LEFT);
				DrawUtil.drawNumber(graphics, AssetLoader.whiteNumbers, AssetLoader.whiteNumberWidth, this.pet.getMoveSpeed(),
						0 + petMpBackground.getWidth() + 2, 31, Graphics.TOP | Graphics.LEFT);
			}

			int mapFrameX = GameCore.width - mapBackground.getWidth() - 5;
			if (mapBackground != null && this.map != null) {
				// The mini map is a 38x38 window at one pixel per tile. The overview image is
				// shifted by the view's tile origin, and the player dot is placed at its tile
				// offset within that window.
				int miniMapLeft = mapFrameX + 5;
				DrawUtil.fillRectColor(graphics, 0, miniMapLeft, 10, 38, 38);
				int[] clip = DrawUtil.saveClip(graphics);
				graphics.setClip(miniMapLeft, 10, 38, 38);
				DrawUtil.drawImageAt(graphics, this.map.overviewImage, miniMapLeft - this.map.viewTileX,
						10 - this.map.viewTileY, Graphics.TOP | Graphics.LEFT);
				int tileX = this.player.getTileX();
				int tileY = this.player.getTileY();
				int dotX = miniMapLeft + (tileX - this.map.viewTileX);
				int dotY = 10 + (tileY - this.map.viewTileY);
				// player marker on the mini map
				graphics.setColor(16711680);
				graphics.fillRect(dotX - 1, dotY - 1, 3, 3);
				DrawUtil.restoreClip(graphics, clip);
				DrawUtil.drawImageAt(graphics, mapBackground, mapFrameX, 5, Graphics.TOP | Graphics.LEFT);
			}

			if (tipsBorder != null) {
				// Uses the same height formula as loadImages, so the tip bar fills the bottom
				// strip.
				int frameHeight = DrawUtil.lineHeight + (Colors.frameColors.length << 1);
				int frameY = GameCore.height - frameHeight;
				if (this.tip != null) {
					graphics.drawImage(tipsBackground, 0, frameY, Graphics.TOP | Graphics.LEFT);
					int color = 16777215;
					int fade;
					// The tip text starts white and, after 9 frames, is blended toward 1184274 by
					// the number of frames past 9.
					if ((fade = frame - this.tipStartFrame - 9) > 0) {
						color = DrawUtil.blendColor(color, 1184274, 9, fade);
					}

					graphics.setColor(color);
					graphics.drawString(this.tip, GameCore.centerX, frameY + Colors.frameColors.length, Graphics.TOP | Graphics.HCENTER);
					Panel.drawFramedBorderImage(graphics, tipsBorder, Colors.frameColors, 0, frameY, GameCore.screenWidth,
							frameHeight);
				} else if (this.tipQueue != null && !this.tipQueue.isEmpty()) {
					graphics.drawImage(tipsBackground, 0, frameY, Graphics.TOP | Graphics.LEFT);
					((SlidingLabel) this.tipQueue.get(0)).draw(graphics);
					Panel.drawFramedBorderImage(graphics, tipsBorder, Colors.frameColors, 0, frameY, GameCore.screenWidth,
							frameHeight);
				}
			}

			// The combo count is drawn right-aligned just left of the combo icon in the top-right
			// corner.
			if (this.player != null && this.player.hitCount != 0) {
				int iconX = GameCore.screenWidth - 2 - AssetLoader.comboImage.getWidth();
				int iconY = 0;
				DrawUtil.drawImageAt(graphics, AssetLoader.comboImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
				iconX -= 2;
				DrawUtil.drawNumber(graphics, AssetLoader.fontImage, AssetLoader.fontSize,
						this.player.hitCount, iconX, iconY, Graphics.TOP | Graphics.RIGHT);
			}
		}

		if (this.widgets != null) {
			for (int i = 0; i < this.widgets.size(); i++) {
				((Panel) this.widgets.elementAt(i)).paintAt(graphics);
			}
		}
	}

	/**
	 * Drives a script until it reports done, and returns false only for a null scene. The first
	 * iteration only updates the script. Later ones paint and move actors when interactive, then
	 * flush and pace the frame. Interactive mode is passed to Action.flushPending.
	 */
	public final boolean runScene(Action scene, boolean interactive) {
		if (scene == null) {
			return false;
		}

		boolean firstFrame = true;
		int oldState = this.player.state;
		Action.flushPending = interactive;
		if (this.pet != null) {
			// The pet is hidden and paused during the scene. It is unpaused after the first paced
			// frame and shown again at the end.
			this.pet.visible = false;
			this.pet.paused = true;
		}

		while (!scene.isDone()) {
			long start = System.currentTimeMillis();
			scene.update(GameCore.takeKey());
			if (this.exiting) {
				break;
			}

			if (!firstFrame) {
				if (interactive) {
					this.paint(GameCore.frameGraphics, 0, 0);
					instance.player.updateMovement();
					if (this.map != null && this.map.mapObjects != null) {
						for (int i = this.map.mapObjects.length - 1; i >= 0; i--) {
							if (this.map.mapObjects[i].visible) {
								this.map.mapObjects[i].updateMovement();
							}
						}
					}

					if (this.map != null && this.map.enemies != null) {
						for (int i = this.map.enemies.length - 1; i >= 0; i--) {
							if (this.map.enemies[i].visible) {
								this.map.enemies[i].updateMovement();
							}
						}
					}

					if (this.pet != null) {
						this.pet.updateMovement();
					}

					for (int i = this.sprites.size() - 1; i >= 0; i--) {
						Positioned sprite;
						if ((sprite = (Positioned) this.sprites.elementAt(i)) instanceof Actor) {
							((Actor) sprite).updateMovement();
						}

						if (sprite instanceof Particle) {
							sprite.update(0, 0);
						}
					}

					this.overlays.reset();
					while (this.overlays.hasNext()) {
						Positioned overlay;
						if ((overlay = (Positioned) this.overlays.next()) instanceof Actor) {
							((Actor) overlay).updateMovement();
						}

						if (overlay.kind == 8) {
							overlay.update(0, 0);
						}
					}

					this.map.updateCamera();
				}

				GameCore.instance.flushGraphics();
				if (this.pet != null && this.pet.paused) {
					this.pet.paused = false;
				}

				// Pacing example: 20 ms of work gives a 35 ms sleep, and 60 ms of work gives the 5
				// ms minimum.
				DrawUtil.sleep(Math.max(5L, 55L - (System.currentTimeMillis() - start)));
			}

			firstFrame = false;
		}

		// The player is reset to action 0 when the scene changed the target map or the player's
		// state.
		if (this.map.mapId != this.mapId || oldState != this.player.state) {
			this.player.setAction(0, this.player.direction, -1);
		}

		if (this.pet != null) {
			// An unpaused pet is moved onto the player. A pet that is still paused keeps its
			// position.
			if (!this.pet.paused) {
				this.pet.setPosition(this.player.x, this.player.y);
			}

			this.pet.visible = true;
		}

		return true;
	}

	/**
	 * Active solid enemies are unpaused and made visible. Any active enemy without a behaviour is
	 * reset.
	 */
	private void initEnemies() {
		if (this.map != null && this.map.enemies != null) {
			Enemy[] enemies = this.map.enemies;

			for (int i = 0; i < enemies.length; i++) {
				Enemy npc = enemies[i];
				if (npc != null && npc.active) {
					if (npc.solid) {
						npc.paused = false;
						npc.visible = true;
					}

					if (npc.getBehavior() == null) {
						npc.reset();
					}
				}
			}

		}
	}

	/**
	 * Loads the script with this id from the map and skips it when it is missing or already done.
	 * Action.sceneId holds the id while the scene runs and -99 afterwards. If the scene changed
	 * mapId, the new map loads, so loadMap and this method can nest.
	 */
	private boolean runSceneById(int id, boolean interactive) {
		Action scene;
		if ((scene = this.map.loadScript(id)) != null && !scene.isDone()) {
			Action.sceneId = id;
			boolean result = this.runScene(scene, interactive);
			Action.sceneId = -99;
			if (this.map.mapId != this.mapId) {
				this.loadMap();
			}
			return result;
		} else {
			return false;
		}
	}

	/**
	 * Map id comes from the loaded map and the position from the player's tile. The arrays and
	 * objects are assigned, not copied, so the state shares them with this world.
	 */
	public final SaveState saveState() {
		SaveState state = new SaveState();
		state.money = this.player.getMoney();
		state.mapId = this.map.mapId;
		state.tileX = this.player.getTileX();
		state.tileY = this.player.getTileY();
		state.facing = this.player.getFacing();
		state.timestamp = DrawUtil.formatDateTime();
		state.mapData = this.mapData;
		state.items = this.items;
		state.flags = this.flags;
		state.player = this.player;
		state.pet = this.pet;
		state.scenes = this.scenes;
		state.pendingFlag = this.pendingFlag;
		state.achievementPoints = this.achievementPoints;
		return state;
	}

	public final void refreshPlayer() {
		if (this.player != null) {
			this.player.reset();
		}
	}

	/**
	 * Searches from the end, so the highest-index element with the id is returned. A null array
	 * gives null.
	 */
	public static Positioned findById(Positioned[] entities, int id) {
		if (entities == null) {
			return null;
		} else {
			for (int i = entities.length - 1; i >= 0; --i) {
				Positioned e = entities[i];
				if (e.id == id) {
					return e;
				}
			}
			return null;
		}
	}

	/**
	 * Checks a change without applying it. It returns 0 when allowed, -10 when money would go
	 * negative, -1 for an unknown or unheld item, -2 when a stack would pass 99 or hold too few,
	 * and -3 when there is no room. Id -1 means money, and only decreases are checked for it.
	 */
	public final int canChangeItem(int id, int delta) {
		if (delta == 0) {
			return 0;
		}
		if (id == -1) {
			if (delta >= 0) {
				return 0;
			}
			if (this.player.getMoney() + delta < 0) {
				return -10;
			}
			return 0;
		}
		Item def = AssetLoader.getObjectById(id);
		if (def == null) {
			return -1;
		}
		ItemStack slot;
		if (delta > 0) {
			if (delta < 0) {
				return -4;
			}
			if (delta > 99) {
				return -2;
			}
			def = AssetLoader.getResolvedObject(id);
			if (def == null) {
				return -1;
			}
			else {
				int freeSlot = -1;
				for (int i = 0; i < this.items.length; i++) {
					if (this.items[i] == null) {
						freeSlot = i;
					} else if (this.items[i].item == def) {
						// Example: a stack of 95 plus 5 gives 100, so the result is -2.
						if (this.items[i].count + delta > 99) return -2;
						return 0;
					}
				}
				if (this.isInventoryFull(def)) {
					return -3;
				}
				if (freeSlot == -1) {
					return -3;
				}
			}
		} else if (delta < 0) {
			int amount = -delta;
			if (amount == 0) {
				return 0;
			}
			if (amount < 0) {
				return -4;
			}
			def = AssetLoader.getResolvedObject(id);
			// Held weapons, armour and accessories are removable in any amount, matching
			// consumeItem.
			if (def != null && ((def instanceof Accessory) || (def instanceof Weapon) || (def instanceof Armor))) {
				slot = instance.findItemSlotById(id);
				if (slot != null) {
					return 0;
				}
			}
			if (def != null) {
				for (int i = 0; i < this.items.length; i++) {
					if (this.items[i] != null && this.items[i].item == def) {
						if (this.items[i].count < amount) return -2;
						return 0;
					}
				}
			}
			return -1;
		}
		return 0;
	}

	/**
	 * Action 0 is relative: money for id -1, useItem for positive counts and consumeItem for
	 * negative ones. Action 1 sets the absolute count, where 0 empties the slot. Action 2 calls
	 * onUse on the held stack.
	 */
	public final void applyItemAction(int id, int action, int count) {
		Item def;
		switch (action) {
		case 0:
			if (id == -1) {
				this.player.addGold(count);
				break;
			}
			if (count > 0) {
				this.useItem(id, count);
				break;
			}
			if (count < 0) {
				this.consumeItem(id, -count);
				break;
			}
			break;
		case 1:
			if (count >= 0 && (def = AssetLoader.getObjectById(id)) != null) {
				// As in addItem, freeSlot ends on the last empty slot scanned. A new stack is
				// created only when no stack of this item exists.
				int freeSlot = -1;
				for (int i = 0; i < this.items.length; i++) {
					if (this.items[i] == null) {
						freeSlot = i;
					} else if (this.items[i].item == def) {
						if (count == 0) {
							this.items[i] = null;
						} else {
							this.items[i].count = count;
						}
						return;
					}
				}
				if (freeSlot != -1) {
					ItemStack slot = new ItemStack(def, count);
					this.items[freeSlot] = slot;
				}
			}
			break;
		case 2:
			if (id == -1) {
				break;
			}
			if (count > 0) {
				ItemStack slot = this.findItemSlotById(id);
				if (slot != null) {
					slot.item.onUse(count);
				}
				break;
			} else {
				def = AssetLoader.getObjectById(id);
				if (def == null) {

				}
			}
			break;
		}

	}

	/**
	 * Unlisted codes come back as their number in text, for example -10 gives "-10".
	 */
	public static final String errorText(int result) {
		switch (result) {
		case -1:
			return StringTable.get(137);
		case -2:
			return StringTable.get(139);
		case -3:
			return StringTable.get(136);
		case -4:
			return StringTable.get(138);
		case -5:
			return StringTable.get(140);
		case -6:
			return StringTable.get(141);
		case -7:
			return StringTable.get(143);
		case -8:
			return StringTable.get(142);
		case -9:
			return StringTable.get(144);
		default:
			return "" + result;
		}
	}

	public final int useItem(int id, int count) {
		// ids 191-195 summon the matching pet
		if (id >= 191 && id <= 195) {
			int petIndex = id - 190;
			this.pet = AssetLoader.findPet(petIndex);
			if (this.pet != null) {
				this.pet.reset();
				this.pet.setActive(true);
				this.pet.setOwner(this.player);
				this.pet.setPosition(this.player.x, this.player.y);
				this.player.applyPetEffects(this.pet);
			}
		}

		Item def = AssetLoader.getResolvedObject(id);
		if (def == null) {
			return -1;
		} else {
			if (def instanceof ConsumableItem) {
				ConsumableItem item = (ConsumableItem) def;
				// Effect row 0 gives the stat type and the amount. For example, amount 50 used 3
				// times shows the type name with "+150". Such items are not added to the
				// inventory.
				if (item.isConsumable() && item.effects != null && item.effects[0] != null) {
					StringBuffer message = new StringBuffer();
					message.append(Item.getTypeName(item.effects[0][0]));

					for (int i = 0; i < count; i++) {
						item.applyEffects(instance.player, false);
					}

					message.append("+");
					message.append(count * item.effects[0][1]);
					(new MessagePopup(message.toString(), -1L)).runLoop();
					return 0;
				}
			}

			return this.addItem(def, count);
		}
	}

	/**
	 * Checks run in this order: 0 returns 0 with no change, negative returns -4, over 99 returns
	 * -2, and an unknown item returns -1. An existing stack takes the count unless it would pass
	 * 99, for example 60+50 returns -2 and leaves the stack unchanged.
	 */
	public final int addItem(Item item, int count) {
		Item def = AssetLoader.wrapObject(item);
		ItemStack slot;
		if (count == 0) {
			return 0;
		} else if (count < 0) {
			return -4;
		} else if (count > 99) {
			return -2;
		} else if (def == null) {
			return -1;
		} else {
			int freeSlot = -1;

			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] == null) {
					freeSlot = i;
				} else if (this.items[i].item == def) {
					if (this.items[i].count + count > 99) {
						return -2;
					}

					this.items[i].count += count;
					return 0;
				}
			}

			// The capacity checks run only when no stack exists. The new stack goes into the
			// highest-index empty slot, because the loop keeps overwriting freeSlot.
			if (this.isInventoryFull(def)) {
				return -3;
			} else if (freeSlot == -1) {
				return -3;
			} else {
				slot = new ItemStack(def, count);
				this.items[freeSlot] = slot;
				if (def instanceof Weapon) {
					if (this.player != null && !this.player.hasAchievement(5)) {
						// achievement 5: every item with ids 300-318 collected
						boolean complete;
						check:
						{
							// Owned kind-9 stacks plus the item in equipment slot 0 must cover
							// every id from 300 to 318 and number at least 19.
							Vector owned = this.findItemsOfType(9);
							if (owned != null) {
								if (this.player != null && this.player.getEquipped(0) != null) {
									owned.addElement(new ItemStack(this.player.getEquipped(0), 1));
								}

								int size = owned.size();

								for (int wantedId = 300; wantedId <= 318; ++wantedId) {
									boolean found = false;

									for (int i = 0; i < size; ++i) {
										slot = (ItemStack) owned.elementAt(i);
										if (slot.item.getItemId() == wantedId) {
											found = true;
											break;
										}
									}

									if (!found) {
										complete = false;
										break check;
									}
								}

								if (size >= 19) {
									complete = true;
									break check;
								}
							}

							complete = false;
						}

						if (complete) {
							instance.showStatusMessage(5);
							this.player.addAchievement(5);
						}
					}
				} else if (def instanceof Armor) {
					if (this.player != null && !this.player.hasAchievement(6)) {
						// achievement 6: every item with ids 400-417 collected
						boolean complete;
						check:
						{
							// Owned kind-10 stacks plus the item in equipment slot 1 must cover
							// every id from 400 to 417 and number at least 18.
							Vector owned = this.findItemsOfType(10);
							if (owned != null) {
								if (this.player != null && this.player.getEquipped(1) != null) {
									owned.addElement(new ItemStack(this.player.getEquipped(1), 1));
								}

								int size = owned.size();

								for (int wantedId = 400; wantedId <= 417; ++wantedId) {
									boolean found = false;

									for (int i = 0; i < size; ++i) {
										slot = (ItemStack) owned.elementAt(i);
										if (slot.item.getItemId() == wantedId) {
											found = true;
											break;
										}
									}

									if (!found) {
										complete = false;
										break check;
									}
								}

								if (size >= 18) {
									complete = true;
									break check;
								}
							}

							complete = false;
						}

						if (complete) {
							instance.showStatusMessage(6);
							this.player.addAchievement(6);
						}
					}
				} else if (def instanceof Accessory && this.player != null && !this.player.hasAchievement(7)) {
					boolean complete = false;
					// Accessories check no ids. The achievement needs at least 23 kind-7 stacks,
					// counting items in equipment slots 2 and 3.
					Vector owned = this.findItemsOfType(7);
					if (owned != null) {
						if (this.player != null) {
							if (this.player.getEquipped(2) != null) {
								owned.addElement(new ItemStack(this.player.getEquipped(2), 1));
							}

							if (this.player.getEquipped(3) != null) {
								owned.addElement(new ItemStack(this.player.getEquipped(3), 1));
							}
						}

						int size = owned.size();
						if (size >= 23) {
							complete = true;
						}
					}

					if (complete) {
						instance.showStatusMessage(7);
						this.player.addAchievement(7);
					}
				}

				return 0;
			}
		}
	}

	/**
	 * Matches the old stack by identity and reports whether it was found.
	 */
	public final boolean replaceItem(ItemStack newSlot, ItemStack oldSlot) {
		if (this.items != null && newSlot != null && oldSlot != null) {
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] != null && this.items[i] == oldSlot) {
					this.items[i] = newSlot;
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * True only when none of the 133 slots is null.
	 */
	public final boolean isFull() {
		int freeSlots = 0;

		for (int i = this.items.length - 1; i >= 0; --i) {
			if (this.items[i] == null) {
				++freeSlots;
			}
		}

		if (freeSlots == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Per-category caps are 18 consumables, 24 exp items or 71 collectibles in high-res mode, and
	 * 5 each otherwise. KeyItem (kind 2) ignores the cap. The inventory also counts as full when none
	 * of the 133 slots is empty.
	 */
	public final boolean isInventoryFull(Item def) {
		int totalCount = 0;
		// For any other item type both values stay 0, so the first test below holds unless def is
		// a KeyItem.
		int count = 0;
		if (def instanceof ConsumableItem) {
			totalCount = highRes ? 18 : 5;
			// countOfType counts stacks, not quantities. For example, three stacks of 99 count as
			// 3.
			count = this.countOfType(1);
		} else if (def instanceof ExpItem) {
			totalCount = highRes ? 24 : 5;
			count = this.countOfType(3);
		} else if (def instanceof WornItem) {
			int collectibles = 0;

			for (int i = this.items.length - 1; i >= 0; --i) {
				ItemStack slot;
				if ((slot = this.items[i]) != null && slot.item.isEquippable()) {
					++collectibles;
				}
			}

			count = collectibles;
			totalCount = highRes ? 71 : 5;
		}

		if (count >= totalCount && !(def instanceof KeyItem)) {
			return true;
		} else {
			return this.isFull();
		}
	}

	public final int consumeItem(int id, int delta) {
		Item def = AssetLoader.getResolvedObject(id);
		// Accessories, weapons and armour are unique. Consuming any amount removes the whole
		// slot.
		if (def != null && (def instanceof Accessory || def instanceof Weapon || def instanceof Armor)) {
			ItemStack slot = instance.findItemSlotById(id);
			if (slot != null) {
				instance.removeItemSlot(slot);
				return 0;
			}
		}

		// Every other item goes through removeItemCount.
		return this.removeItemCount(def, delta);
	}

	/**
	 * Example: removing 5 from a stack of 5 empties and nulls the slot, while removing 6 returns
	 * -2 and leaves it unchanged. An item that is not held returns -1.
	 */
	public final int removeItemCount(Item def, int delta) {
		if (delta == 0) {
			return 0;
		}
		if (delta < 0) {
			return -4;
		} else if (def == null) {
			return -1;
		} else {
			for (int i = 0; i < this.items.length; i++) {
				if (this.items[i] != null && this.items[i].item == def) {
					if (this.items[i].count < delta) {
						return -2;
					}

					this.items[i].count -= delta;
					if (this.items[i].count == 0) {
						this.items[i] = null;
					}

					return 0;
				}
			}

			return -1;
		}
	}

	/**
	 * Matches the stack by identity. It returns -2 when the stack is not in the inventory.
	 */
	public final int removeItemSlot(ItemStack slot) {
		if (slot == null) {
			return -1;
		} else {
			for (int i = this.items.length - 1; i >= 0; i--) {
				if (this.items[i] == slot) {
					this.items[i] = null;
					return 0;
				}
			}

			return -2;
		}
	}

	/**
	 * Loads the HUD images, takes the first player state and resets it.
	 */
	public final void loadPlayer() {
		loadImages();
		this.player = AssetLoader.loadPlayerStates()[0];
		this.refreshPlayer();
	}

	/**
	 * The tip backdrop is built at runtime: an ARGB image with alpha 0xbb, the width of the screen
	 * and the height of the tip bar.
	 */
	private static void loadImages() {
		PakFile pak = PakFile.open("/main.pak");
		headIcon = pak.getImage("mainui_head_0.png");
		headBackground = pak.getImage("mainui_headbg.png");
		mapBackground = pak.getImage("mainui_mapbg.png");
		int width = GameCore.screenWidth;
		int height = DrawUtil.lineHeight + (Colors.frameColors.length << 1);
		int[] pixels = new int[width * height];

		// translucent black backdrop for the tip bar
		for (int i = pixels.length - 1; i >= 0; --i) {
			pixels[i] = 0xbb000000;
		}

		tipsBackground = Image.createRGBImage(pixels, width, height, true);
		tipsBorder = pak.getImage("mainui_tipsBorder.png");
		petMpBackground = pak.getImage("mainui_petMpbg.png");
		tipsHeight = DrawUtil.lineHeight + (Colors.frameColors.length << 1);
		tipsTop = GameCore.height - tipsHeight;
	}

	/**
	 * map is cleared, so the next push builds the map fresh from mapId, using the saved tile and
	 * the restored mapData. The saved money is applied through addGold, and refreshItems runs
	 * after the inventory is restored.
	 */
	public final void restoreState(SaveState state) {
		loadImages();
		this.map = null;
		this.player = state.player;
		this.player.addGold(state.money);
		this.mapId = state.mapId;
		this.entryX = state.tileX;
		this.entryY = state.tileY;
		this.entryMode = 0;
		this.mapData = state.mapData;
		this.items = state.items;
		this.player.refreshItems();
		this.flags = state.flags;
		this.pet = state.pet;
		if (this.pet != null) {
			this.pet.setOwner(this.player);
		}

		this.player.setAction(0, this.player.direction, -1);
		this.refreshPlayer();
		this.scenes = state.scenes;
		this.pendingFlag = state.pendingFlag;
		this.achievementPoints = state.achievementPoints;
	}

	public final int getFlag(int index) {
		// Indices outside 0..255 read as 0. A stored byte of -1 reads back as 255.
		if (index >= 0 && index <= 255) {
			return DrawUtil.unsignedByteAsInt(this.flags[index]);
		} else {
			return 0;
		}
	}

	public final void setFlag(int index, byte value) {
		// Indices outside the array are ignored.
		if (index >= 0 && index < this.flags.length) {
			this.flags[index] = DrawUtil.toSignedByte(value);
		} else {
			return;
		}
	}

	public final void addFlag(int index, byte delta) {
		// The current byte and delta go to DrawUtil.clampRange with the bounds 127 and -128, and
		// the result is stored back as a byte.
		if (index >= 0 && index < this.flags.length) {
			this.flags[index] = (byte) DrawUtil.clampRange(this.flags[index], delta, 127, -128);
		} else {
			return;
		}
	}

	/**
	 * Script opcode 36. Mode 0 adds value to the flag, as action 0 of applyItemAction adds; any
	 * other mode sets it.
	 */
	public final void changeFlag(int index, int mode, int value) {
		if (mode == 0) {
			this.addFlag(index, (byte) value);
		} else {
			this.setFlag(index, (byte) value);
		}
	}

	/**
	 * Collects non-empty stacks whose kind is in types, highest slot first.
	 */
	public final Vector findItemsOfTypes(byte[] types) {
		Vector found = new Vector();

		for (int i = this.items.length - 1; i >= 0; --i) {
			ItemStack slot;
			if ((slot = this.items[i]) != null && slot.count > 0) {
				boolean matches = false;

				for (int j = 0; j < types.length; ++j) {
					if (slot.item.kind == types[j]) {
						matches = true;
						break;
					}
				}

				if (matches) {
					found.addElement(slot);
				}
			}
		}

		return found;
	}

	public final Vector findItemsOfType(int type) {
		Vector found = new Vector();

		for (int i = this.items.length - 1; i >= 0; --i) {
			ItemStack slot;
			if ((slot = this.items[i]) != null && slot.item.kind == type && slot.count > 0) {
				found.addElement(slot);
			}
		}

		return found;
	}

	/**
	 * Matches the Item by identity and returns the highest-index stack that holds it.
	 */
	public final ItemStack findItemSlot(Item def) {
		for (int i = this.items.length - 1; i >= 0; --i) {
			ItemStack slot;
			if ((slot = this.items[i]) != null && slot.item == def) {
				return slot;
			}
		}

		return null;
	}

	/**
	 * Matches by getItemId and skips stacks with a null item.
	 */
	public final ItemStack findItemSlotById(int id) {
		for (int i = this.items.length - 1; i >= 0; --i) {
			ItemStack slot;
			if ((slot = this.items[i]) != null && slot.item != null && slot.item.getItemId() == id) {
				return slot;
			}
		}

		return null;
	}

	private int countOfType(int type) {
		int count = 0;

		for (int i = this.items.length - 1; i >= 0; --i) {
			ItemStack slot;
			if ((slot = this.items[i]) != null && slot.item.kind == type && slot.count > 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * A null entity is ignored. Otherwise the entity is attached to this world before it is
	 * listed.
	 */
	public final void addSprite(Positioned entity) {
		if (entity == null) {
		} else {
			entity.setWorld(this);
			this.sprites.addElement(entity);
		}
	}

	public final void addOverlay(Positioned entity) {
		if (entity == null) {
		} else {
			entity.setWorld(this);
			this.overlays.add(entity);
		}
	}

	/**
	 * Tries the sprite list first and falls back to the overlays.
	 */
	public final void removeSprite(Positioned entity) {
		if (entity == null) {
		} else {
			if (!this.sprites.removeElement(entity)) {
				this.overlays.remove(entity);
			}
		}
	}

	public final void removeEntity(Positioned entity) {
		if (entity == null) {
		} else {
			this.removeSprite(entity);
		}
	}

	/**
	 * Replaces any current tip and restarts its 18-frame display time.
	 */
	public static void setTip(String text) {
		instance.tip = text;
		instance.tipStartFrame = frame;
	}

	public static void queueTipDefault(String text) {
		queueTip(text, false);
	}

	/**
	 * A new label starts at the right screen edge, three pixels below the top of the tip bar, and
	 * waits in the queue behind earlier labels.
	 */
	public static void queueTip(String text, boolean important) {
		if (text == null) {
		} else {
			SlidingLabel label = new SlidingLabel(text, GameCore.screenWidth, tipsTop + 3, 10,
					important);
			instance.tipQueue.add(label);
		}
	}

	public final SpriteList getOverlays() {
		return this.overlays;
	}

	/**
	 * Six hotkey slots map to the keys 1, 3, 7, 9, * and #. Any other index gives null here and -1
	 * in keyCode.
	 */
	public static String keyName(int keyIndex) {
		switch (keyIndex) {
		case 0:
			return "1";
		case 1:
			return "3";
		case 2:
			return "7";
		case 3:
			return "9";
		case 4:
			return "*";
		case 5:
			return "#";
		default:
			return null;
		}
	}

	/**
	 * The * and # slots have the codes 10 and 11.
	 */
	public static int keyCode(int keyIndex) {
		switch (keyIndex) {
		case 0:
			return 1;
		case 1:
			return 3;
		case 2:
			return 7;
		case 3:
			return 9;
		case 4:
			return 10;
		case 5:
			return 11;
		default:
			return -1;
		}
	}

	/**
	 * Returns the index of keyCode in GameConstants.KEY_CODES, or -1 when it is not there.
	 */
	public static int indexOfKey(int keyCode) {
		for (int i = 0; i < GameConstants.KEY_CODES.length; ++i) {
			if (keyCode == GameConstants.KEY_CODES[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A key is bound only for Usable objects and known key codes. Any earlier hotkey binding
	 * of the same object is removed first.
	 */
	public static void bindObject(int keyCode, Object target) {
		if (target instanceof Usable && target != null) {
			int keyIndex;
			if ((keyIndex = indexOfKey(keyCode)) == -1) {
				return;
			}

			unbindObject(target);
			((Usable) target).placeAt(keyIndex);
		}
	}

	/**
	 * Clears every hotkey slot of the player that holds this object, matched by identity.
	 */
	public static void unbindObject(Object target) {
		if (target instanceof Usable && target != null) {
			for (int i = 0; i < instance.player.itemSlots.length; ++i) {
				if (instance.player.itemSlots[i] != null && instance.player.itemSlots[i] == target) {
					instance.player.itemSlots[i] = null;
				}
			}

		}
	}

	public final void addBulletPattern(BulletPattern pattern) {
		if (pattern != null) {
			this.bulletPatterns.add(pattern);
		}
	}

	public final BulletPattern castSkill(Skill skill, Fighter caster) {
		// Players with perk 5 cast without consuming the skill.
		if (!(caster instanceof PlayerState) || !((PlayerState) caster).hasSkill(5)) {
			skill.startUse();
		}

		// Once registered, the pattern is tested in checkMapCollisions and advanced in
		// updateBulletPatterns.
		BulletPattern pattern = new BulletPattern(skill, caster);
		this.addBulletPattern(pattern);
		return pattern;
	}

	public static void applyAreaEffect(Enemy source) {
		if (source == null) {
		} else {
			TileMap currentMap = instance.map;
			if (currentMap != null && currentMap.enemies != null && currentMap.enemies.length != 0) {
				int rangeTiles = source.bodyLength * 3;
				if (rangeTiles == 0) {
					return;
				}

				// bodyLength*3 is in tiles and is shifted to pixels. For example, range 2 gives 6
				// tiles, which is 96 px.
				int radiusPx = rangeTiles << 4;
				short groupId = source.typeId;
				int sx = source.x;
				int sy = source.y;

				// alert every enemy of the same group within range
				for (int i = currentMap.enemies.length - 1; i >= 0; --i) {
					Enemy other = currentMap.enemies[i];
					if (other.typeId == groupId && DrawUtil.isWithinRange(other.x, other.y, sx, sy,
							radiusPx)) {
						// A matching enemy, including the source itself when it is in the array,
						// gets delayTicks set to 600.
						other.delayTicks = 600;
					}
				}

			} else {
				return;
			}
		}
	}

	/**
	 * The player wins if its id matches. Otherwise an enemy with that id is returned, or null.
	 */
	public final Fighter findTarget(int id) {
		PlayerState player = null;
		if (this.player != null) {
			if (this.player.id == id) {
				player = this.player;
			}
		}

		return player != null ? player : (Fighter) findById(this.map.enemies, id);
	}

	public final void stopAnimation() {
		if (this.player == null) {
		} else {
			this.player.paused = false;
			this.player.resetBladePose();
			if (this.player.cooldown != -1) {
				// Rounds cooldown down to a multiple of 8 and then subtracts 1. For example, 21
				// becomes 15.
				this.player.cooldown = (this.player.cooldown / 8 << 3) - 1;
			}

			// When the map has no enemies, the method returns here, and patterns and the pet are
			// left as they are.
			if (this.map != null && this.map.enemies != null && this.map.enemies.length != 0) {
				for (int i = this.map.enemies.length - 1; i >= 0; --i) {
					Enemy enemy;
					// Enemies that are active, visible, not in state 4 and not kind 11 return to
					// action 0.
					if ((enemy = this.map.enemies[i]).active && enemy.visible
							&& enemy.state != 4 && ((Fighter) enemy).kind != 11) {
						enemy.setAction(0, enemy.direction, -1);
					}
				}

				this.bulletPatterns.reset();

				// Every bullet pattern is cleared, disposed and removed.
				while (this.bulletPatterns.hasNext()) {
					BulletPattern pattern = (BulletPattern) this.bulletPatterns.next();
					pattern.clearBullets();
					pattern.dispose();
					this.bulletPatterns.removeCurrent();
				}

				if (this.pet != null) {
					this.pet.setAction(0, this.pet.direction, -1);
				}

			} else {
				return;
			}
		}
	}

	public static boolean hasPet(byte type) {
		return instance.pet != null && instance.pet.hasId(type);
	}

	/**
	 * Clears and removes each pattern owned by the given fighter.
	 */
	public final void removeBulletPatternsOf(Fighter owner) {
		this.bulletPatterns.reset();
		while (this.bulletPatterns.hasNext()) {
			BulletPattern pattern = (BulletPattern) this.bulletPatterns.next();
			if (pattern.owner == owner) {
				pattern.clearBullets();
				this.bulletPatterns.removeCurrent();
			}
		}
	}

	private void addAchievementPoints(int delta) {
		// The delta is ignored. Each call adds 50, and the points stay within 0..1000.
		this.achievementPoints = (short) DrawUtil.clamp(this.achievementPoints + 50, 1000, 0);
	}

	/**
	 * Codes 0 to 7 each add achievement points and show a popup. addItem uses codes 5 to 7. Other
	 * codes do nothing.
	 */
	public final void showStatusMessage(int msgCode) {
		String msg;
		switch (msgCode) {
		case 0:
			this.addAchievementPoints(50);
			msg = StringTable.get(107);
			break;
		case 1:
			this.addAchievementPoints(50);
			msg = StringTable.get(108);
			break;
		case 2:
			this.addAchievementPoints(50);
			msg = StringTable.get(109);
			break;
		case 3:
			this.addAchievementPoints(50);
			msg = StringTable.get(110);
			break;
		case 4:
			this.addAchievementPoints(50);
			msg = StringTable.get(111);
			break;
		case 5:
			this.addAchievementPoints(50);
			msg = StringTable.get(112);
			break;
		case 6:
			this.addAchievementPoints(50);
			msg = StringTable.get(113);
			break;
		case 7:
			this.addAchievementPoints(50);
			msg = StringTable.get(114);
			break;
		default:
			return;
		}
		(new MessagePopup(msg, -1L)).runLoop();
	}

	/**
	 * Codes 0 to 5 show a popup without awarding points. Other codes do nothing.
	 */
	public static void showItemMessage(int msgCode) {
		String msg;
		switch (msgCode) {
		case 0:
			msg = StringTable.get(100);
			break;
		case 1:
			msg = StringTable.get(101);
			break;
		case 2:
			msg = StringTable.get(102);
			break;
		case 3:
			msg = StringTable.get(103);
			break;
		case 4:
			msg = StringTable.get(104);
			break;
		case 5:
			msg = StringTable.get(105);
			break;
		default:
			return;
		}

		(new MessagePopup(msg, -1L)).runLoop();
	}

	/**
	 * Experience and gold are computed from the defeated fighter's reward and level, and paid out
	 * in the reward step of tick.
	 */
	public final void addRewards(Fighter defeated) {
		int level = defeated.getLevel();
		this.pendingExp += this.player.calcGain(defeated.getReward(), level);
		this.pendingGold += instance.player.calcLoss(defeated.getReward(), level);
	}
}
