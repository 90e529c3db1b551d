package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import game.GameCore;
import game.MainMIDlet;
import game.Phone;
import game.PhoneRunner;

/**
 * The rules battle rests on, on the shipped East Field (map 3): its Slime 10 (HP 30, defence 2,
 * drops Herb 40 % / Slime Jelly 60 %), Thorn Plant 12 (AI 5) and Bat 13 (AI 2), and the new
 * game's hero (attack 14). The world is loaded but its loop is not run: the tests tick it.
 */
@RunWith(PhoneRunner.class)
public class BattleRulesTest {
	/**
	 * Loaded once and kept for all tests; world() resets the hero and switches the enemies back on
	 * each time.
	 */
	private static WorldScreen world;

	@After
	public void fairDice() throws Exception {
		// Fair rolls are restored, so loaded dice never reach the next test.
		Phone.setDice(null);
	}

	@Test
	public void damageStaysWithinItsBounds() throws Exception {
		final PlayerState player = world().player;
		final Enemy slime = enemy(10);
		Phone.setDice(new Integer(9)); // +9 %
		assertEquals("attack 14 - defence 2, +9 %", 13, player.calcDamage(slime, false));
		Phone.setDice(new Integer(-9));
		assertEquals(11, player.calcDamage(slime, false));
		// A defence far above the attack would push the damage below zero; the floor is 14 >> 2 =
		// 3.
		slime.defense = 1000;
		Phone.setDice(new Integer(0));
		assertEquals("never below a quarter of the attack", 14 >> 2, player.calcDamage(slime, false));
		// The player carries status 50, which halves 12 to 6.
		player.addStatus((byte) 50);
		slime.defense = 2;
		assertEquals("status 50 halves what its bearer deals", 6, player.calcDamage(slime, false));
		player.resetSlotTimers();
		slime.addStatus((byte) 54);
		final int hp = slime.getHp();
		// Under status 54, 8 becomes 8 * 5 / 4 = 10.
		slime.takeHit(player, 8, false);
		assertEquals("status 54 makes its bearer take 5/4", hp - 10, slime.getHp());
	}

	@Test
	public void aCriticalHitDoublesPushesFartherAndShowsItsOwnDigits() throws Exception {
		final PlayerState player = world().player;
		final Enemy slime = enemy(10);
		// A tile west of the slime, so the hit pushes it east.
		player.x = slime.x - 16;
		player.y = slime.y;
		Phone.setDice(new Integer(4)); // below the critical chance of 5
		assertTrue(player.rollCrit());
		player.attack(slime);
		assertEquals("12 doubled", 30 - 24, slime.getHp());
		assertEquals("pushed 24 pixels", (8 << 4) + 24, slime.x);
		assertSame(AssetLoader.critNumbers, Phone.field(lastDamageText(), "digitImage"));

		// reset restores the HP but not the position, so x is put back by hand.
		slime.reset();
		slime.x = 8 << 4;
		Phone.setDice(new Integer(5));
		assertFalse(player.rollCrit());
		player.attack(slime);
		assertEquals(30 - 12, slime.getHp());
		assertEquals("pushed 8 pixels", (8 << 4) + 8, slime.x);
		assertSame(AssetLoader.damageNumbers, Phone.field(lastDamageText(), "digitImage"));
	}

	@Test
	public void statusEffectsRespectImmunityAndWearOff() throws Exception {
		world();
		final Enemy slime = enemy(10);
		slime.statusFlags = 1 << 12; // immune to 52 (codes 50..54 are bits 10..14)
		slime.addStatus((byte) 52);
		assertFalse(slime.isStatusSet((byte) 52));
		slime.statusFlags = 1 << 8; // immune to all
		slime.addStatus((byte) 53);
		assertFalse(slime.isStatusSet((byte) 53));

		slime.statusFlags = 0;
		slime.addStatus((byte) 52);
		assertTrue(slime.isStatusSet((byte) 52));
		// Status 52 lasts DURATIONS[2] frames (52 - 50 = 2). Two frames short it holds, and one
		// frame past the end it is gone.
		tick(GameConstants.DURATIONS[2] - 2);
		assertTrue(slime.isStatusSet((byte) 52));
		tick(3);
		assertFalse("it wears off after 180 frames", slime.isStatusSet((byte) 52));

		// State 7 is the stagger, and a freeze is refused while it lasts.
		slime.setState(7); // staggered
		slime.addStatus((byte) 54);
		assertFalse("no freeze during a stagger", slime.isStatusSet((byte) 54));
	}

	@Test
	public void eachAiKindChoosesWhenToStrike() throws Exception {
		final PlayerState player = world().player;
		assertNull(Pathfinder.getInstance((byte) 0));
		assertNotNull(Pathfinder.getInstance((byte) 6));
		assertNull(Pathfinder.getInstance((byte) 7));

		final Enemy plant = enemy(12);
		player.x = 17 << 4; // diagonal to the plant, within two tiles
		player.y = 5 << 4;
		plant.getBehavior().chase(plant);
		assertEquals("the plant strikes only along its row or column", 0, plant.state);
		player.x = 16 << 4;
		player.y = 4 << 4;
		plant.getBehavior().chase(plant);
		// State 2 is the strike.
		assertEquals(2, plant.state);
		assertEquals("facing the player", 1, plant.direction);

		final Enemy bat = enemy(13);
		player.x = bat.x + 16;
		player.y = bat.y;
		bat.getBehavior().chase(bat);
		assertEquals("the bat leaves the player alone until it is hit", 0, bat.state);
		// Any hit, even 1 damage, makes the bat chase.
		bat.takeHit(player, 1, false);
		assertEquals("then chases for 600 ticks", 600, bat.delayTicks);
		// Back to state 0, so the next chase decides afresh.
		bat.changeState(0, true);
		bat.getBehavior().chase(bat);
		assertEquals(2, bat.state);
	}

	@Test
	public void theDiceDecideHowManyDropsAndWhich() throws Exception {
		world();
		assertDrops(5, 0, -1); // below 10: nothing
		assertDrops(20, 1, 30); // 10..39: one; below 60 of 100: Slime Jelly
		assertDrops(60, 2, 2); // 40..69: two; 60 and above: Herb
		assertDrops(90, 3, 2); // 70 and above: three
	}

	@Test
	public void aDeadEnemyComesBackHomeAfterItsGroupTimeAtItsOwnPace() throws Exception {
		world();
		final Enemy slime = enemy(10);
		slime.x += 16; // it dies a tile from home
		slime.setHp(0);
		slime.die();
		// The respawn takes group * 18 frames: 179 ticks leave it dead, and 181 bring it back.
		tick(10 * 18 - 1); // group 10: 180 frames
		assertTrue(slime.isDead());
		tick(2);
		assertFalse(slime.isDead());
		assertEquals("back at its spawn tile", 8 << 4, slime.x);
		assertEquals(30, slime.getHp());
		int ones = 0;
		int more = 0;
		for (int i = 0; i < 200; i++) {
			final int x = slime.x;
			final int y = slime.y;
			tick(1);
			final int step = Math.abs(slime.x - x) + Math.abs(slime.y - y);
			ones += step == 1 ? 1 : 0;
			more += step > 1 ? 1 : 0;
		}
		// A pace of two would give steps of 2, so single steps must outnumber longer ones two to
		// one.
		assertTrue("it wanders a pixel a frame (its step 1), not two: " + ones + " ones, " + more + " more", ones > 2 * more);
	}

	@Test
	public void levelsGrowByTheTemplateUpToSixty() throws Exception {
		final PlayerState player = world().player;
		assertEquals(1, player.getLevel());
		// 115 = 50 to reach level 2, plus 60 (50 at 120 %) to reach level 3, with 5 left over; the
		// next level needs 60 at 120 % = 72.
		player.addExperience(50 + 60 + 5);
		assertEquals("two level-ups: 50, then 60 (120 %)", 3, player.getLevel());
		assertEquals(5, player.getExperience());
		assertEquals(72, player.getExpToNextLevel());
		assertEquals("HP +10 a level", 120, player.getMaxHp());
		assertEquals("MP +5", 40, player.getMaxMp());
		assertEquals("strength +2: attack 14 + 4", 18, player.getAttackPower());

		player.addAchievement(0); // the level-60 message was seen
		// 70 level-ups from level 3 would pass 60; the cap holds the level there, and max HP stays
		// at 100 + 59 * 10 = 690.
		for (int i = 0; i < 70; i++) {
			player.levelUp();
		}
		assertEquals(60, player.getLevel());
		assertEquals("no growth past 60", 100 + 59 * 10, player.getMaxHp());
	}

	@Test
	public void lootRestsBlinksAndGoesOrIsTakenByItsKind() throws Exception {
		final PlayerState player = world().player;
		for (int i = 0; i < world.map.enemies.length; i++) {
			world.map.enemies[i].active = false; // nobody else comes by
		}
		final LootDrop far = drop(30, 12 << 4, 12 << 4); // Slime Jelly, far from the player
		boolean bounced = false;
		// State 1 is the bounce and state 0 is rest; up to 50 frames are allowed for it to settle.
		for (int i = 0; i < 50 && far.state == 1; i++) {
			tick(1);
			bounced |= far.y != far.baseY;
		}
		assertTrue(bounced);
		assertEquals("it rests", 0, far.state);
		int resting = 0;
		int firstHidden = -1;
		int hidden = 0;
		// Frames are counted until the loot is gone, capped at 400.
		while (world.getOverlays().size() > 0 && resting < 400) {
			tick(1);
			resting++;
			if (world.getOverlays().size() > 0 && !drawn(far)) {
				hidden++;
				firstHidden = firstHidden < 0 ? resting : firstHidden;
			}
		}
		assertTrue("it blinks only late: " + firstHidden, firstHidden > 216);
		assertEquals("every fourth frame of its last 108", 26, hidden);
		// 324 frames: 216 at rest, then 108 blinking.
		assertEquals("and goes after 324 frames", 324, resting);

		final int maxHp = player.getMaxHp();
		// Use type 2 is applied on pickup and never stored.
		pickUp(drop(13, 8 << 4, 14 << 4)); // Vigor Tonic (use type 2)
		assertEquals("applied at once: max HP +5", maxHp + 5, player.getMaxHp());
		assertNull("not kept", world.findItemSlotById(13));

		// The Herb (item 2) is among these, so its count shows whether the herb picked up was
		// added.
		final int[] kinds = { 2, 6, 9, 10, 13 };
		for (int i = 0; i < kinds.length; i++) {
			world.addItem(AssetLoader.getObjectById(kinds[i]), 1);
		}
		pickUp(drop(2, 8 << 4, 14 << 4)); // a Herb, with five kinds of consumables in the bag
		assertEquals("a full bag says so", StringTable.get(68) + StringTable.get(69) + "!", Phone.field(world, "tip"));
		assertEquals("the herb is lost", 1, world.findItemSlotById(2).count);
	}

	@Test
	public void anEnragedEnemyWithNoActionPlayingEndsItsStrike() throws Exception {
		world();
		final Enemy slime = enemy(10);
		set(slime, "enraged", Boolean.TRUE);
		set(slime, "enrageStartTick", new Integer(WorldScreen.frame)); // an even frame of the rage
		slime.state = 2;
		slime.setAction(-1); // no action plays
		// The rage is cleared in finally, even if onEvent throws, because the world is shared by
		// later tests.
		try {
			// An event arriving while no action plays ends the strike, so the state returns to 0.
			slime.onEvent(0, 0, 1);
		} finally {
			set(slime, "enraged", Boolean.FALSE);
		}
		assertEquals(0, slime.state);
	}

	@Test
	public void aChaserTriesTheVisitedTilesBestFirstEachOnce() throws Exception {
		final PlayerState player = world().player;
		final Enemy slime = enemy(10);
		player.x = 6 << 4;
		player.y = 12 << 4;
		slime.x = 10 << 4;
		slime.y = 12 << 4;
		slime.attackRange = 2; // the twelve tiles within two of the player
		// tiles[0] is the best tile, and the others follow in order of preference.
		final int[][] tiles = Pathfinder.findPath(slime, player);
		assertEquals(12, tiles.length);
		for (int i = 1; i < tiles.length; i++) {
			world.map.markVisit(tiles[i][0], tiles[i][1], true); // all but the best are taken
		}
		final int[][] chosen = Pathfinder.findPath(slime, player);
		// Unmarked again, so later tests find these tiles free.
		for (int i = 1; i < tiles.length; i++) {
			world.map.markVisit(tiles[i][0], tiles[i][1], false);
		}
		for (int i = 0; i < tiles.length; i++) {
			assertEquals("tile " + i, tiles[i][0] + "," + tiles[i][1], chosen[i][0] + "," + chosen[i][1]);
		}
	}

	@Test
	public void aRingShotShowsItsCentreThenEachRingInTurn() throws Exception {
		world();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// The skill record: id 9000, its name, one byte, the animation name, then 16 bytes of shot
		// data.
		out.writeShort(9000);
		out.writeUTF("Ring");
		out.writeByte(1);
		out.writeUTF(""); // no animation
		out.write(new byte[] { 0, 0, 0, 0, 1, 0, 3, 2, 2, 1, 1, 1, 0, 0, 0, 0 }); // shot type 3, star pattern, 2 rings, interval 1
		final SkillType ring = new SkillType();
		ring.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		final BulletPattern shot = new BulletPattern(new Skill(ring, 1), enemy(10));
		final Bullet[] bullets = (Bullet[]) Phone.field(shot, "bullets");
		// 1 centre + 2 rings of 8 = 17.
		assertEquals("a centre and two rings of eight", 17, bullets.length);
		// The bullets in the world after each update: the centre, then the first ring, then the
		// second.
		final int[] shown = { 1, 9, 17 };
		for (int i = 0; i < shown.length; i++) {
			shot.update(0, 0);
			for (int j = 0; j < bullets.length; j++) {
				assertEquals("tick " + i + ", bullet " + j, j < shown[i], bullets[j].world != null);
			}
		}
		// The overlays are cleared, so the shared world starts the next test empty.
		world.getOverlays().clear();
	}

	@Test
	public void aSavedPetWithNoDefinitionIsReadPast() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		assertNull(AssetLoader.findPet(99));
		out.writeShort(99);
		out.writeByte(3); // level
		out.writeShort(20); // experience
		out.writeBoolean(true);
		out.writeByte(1); // one effect
		out.writeShort(1100);
		out.writeByte(1); // one item
		out.writeShort(1100);
		// After the null, the stream must stand just before this short, which shows the whole pet
		// record was read.
		out.writeShort(-7); // what the save holds next
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertNull(Pet.readPet(in));
		assertEquals(-7, in.readShort());
	}

	/** The player steps next to the resting loot, which flies to the player. */
	private static void pickUp(final LootDrop drop) {
		// The bounce must end before the player steps onto the loot.
		while (drop.state == 1) {
			tick(1);
		}
		world.player.x = drop.x;
		world.player.y = drop.y;
		// Up to 20 frames for the loot to fly to the player and leave the overlays.
		for (int i = 0; i < 20 && world.getOverlays().size() > 0; i++) {
			tick(1);
		}
		assertEquals(0, world.getOverlays().size());
	}

	/** A loot of the item thrown out at the point, as a dying enemy throws it. */
	private static LootDrop drop(final int itemId, final int x, final int y) {
		// Only this drop is on the overlays, so the size checks see it alone.
		world.getOverlays().clear();
		final LootDrop drop = new LootDrop(AssetLoader.getObjectById(itemId), x, y, x + 1, y);
		world.addOverlay(drop);
		return drop;
	}

	/** Whether the loot paints its icon (at the bottom centre of a 32x32 image). */
	private static boolean drawn(final LootDrop drop) {
		final Image image = Image.createImage(32, 32);
		drop.draw(image.getGraphics(), 16, 24);
		final int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 16, 17, 1, 1);
		// A new mutable image is white, so any other colour means the icon was painted.
		return (pixel[0] & 0xffffff) != 0xffffff;
	}

	/** Kills a fresh slime with the dice loaded and checks the loot it drops. */
	private static void assertDrops(final int dice, final int count, final int itemId) throws Exception {
		final Enemy slime = enemy(10);
		world.getOverlays().clear();
		Phone.setDice(new Integer(dice));
		slime.setHp(0);
		slime.die();
		final SpriteList overlays = world.getOverlays();
		assertEquals("drops for a roll of " + dice, count, overlays.size());
		for (int i = 0; i < overlays.size(); i++) {
			assertEquals(itemId, ((Item) Phone.field(overlays.get(i), "item")).getItemId());
		}
	}

	@Test
	public void scriptsOnAMissingFighterOrAnUnreachableTileEnd() throws Exception {
		world();
		final Enemy slime = enemy(10);
		// The bytes 3, -25 form the big-endian short 0x03E7 = 999; no fighter has that id, so the
		// script just ends.
		final Action stat = script(new byte[] { 15, 3, -25, 0, 0, 5, 0 }); // raise fighter 999's stat 0 by 5
		stat.update(0);
		assertTrue(stat.isDone());

		// opcode 64: slime 10 walks up from its own tile to the top wall (no path), then is released
		final Action walk = script(new byte[] { 64, 10, 10, 3, 1, 3, (byte) slime.getTileY(), 1 });
		// frozen is set first, so the script's release shows.
		slime.frozen = true;
		walk.update(0);
		assertTrue(walk.isDone());
		// With no path to the wall, the slime is put there directly, and row 0 is y 0.
		assertEquals("placed on the wall tile at once", 0, slime.y);
		assertFalse(slime.frozen);
		assertTrue(slime.flipped);
		// Cleared, so later tests in the shared world start unflipped.
		slime.flipped = false;
	}

	@Test
	public void aScriptChangesThePlayersStat() throws Exception {
		world();
		final int id = world.player.id;
		final int charges = world.player.getStat(9);
		// The player's id is split high byte first, then low byte.
		script(new byte[] { 15, (byte) (id >> 8), (byte) id, 9, 0, 5, 0 }).update(0); // 5 more charges
		assertEquals(charges + 5, world.player.getStat(9));
	}

	@Test
	public void aMapOfOneLayerDrawsAndFindsAStraightPathLongerThanFiftyTiles() throws Exception {
		world();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("Long Road");
		out.writeByte(1);
		out.writeInt(1); // the script table: its count only
		out.writeInt(0);
		out.writeByte(0);
		out.write(new byte[] { 1, 60, 2, 0 }); // one layer, 60 x 2 tiles, no tile sets
		out.writeByte(-120); // 120 empty cells
		// 15 bytes = 120 bits, one per cell.
		out.write(new byte[15]); // none blocked
		final TileMap map = new TileMap(99);
		// rawMapData is set directly, so loadMap parses these bytes.
		final Field raw = TileMap.class.getDeclaredField("rawMapData");
		raw.setAccessible(true);
		raw.set(map, bytes.toByteArray());
		map.loadMap();
		map.loadTileImages();
		map.draw(Image.createImage(GameCore.screenWidth, GameCore.screenHeight).getGraphics());
		// Column 0 to column 59 along row 1 is 59 steps, more than fifty.
		assertEquals(59, map.findPath(0, 1, 59, 1, world.player).length);
	}

	private static Action script(final byte[] bytes) {
		return Action.readAction(new DataInputStream(new ByteArrayInputStream(bytes)), null);
	}

	/**
	 * The East Field, loaded as the game loads a map, with the hero of a new game. The game's
	 * screens run on the test's thread, so nothing else ticks or paints.
	 */
	private static WorldScreen world() throws Exception {
		if (world == null) {
			Display.getDisplay(new MainMIDlet()).setCurrent(GameCore.instance = new GameCore());
			Phone.press(Canvas.KEY_NUM5); // the language, picked before it is asked
			// runLoop runs on this thread and loads the assets before the world is built.
			new LoadingScreen().runLoop();
			// Map 3 is the East Field.
			world = new WorldScreen(3, 1, 10);
			world.loadPlayer();
			world.push();
		}
		tick(1);
		world.loadPlayer(); // a fresh hero for each test, away from the exit at (0,10)
		world.player.x = 3 << 4;
		world.player.y = 17 << 4;
		for (int i = 0; i < world.map.enemies.length; i++) {
			// This undoes tests that switch the enemies off.
			world.map.enemies[i].active = true;
		}
		return world;
	}

	/** The map's enemy, back at its spawn tile with full HP and no status. */
	private static Enemy enemy(final int id) throws Exception {
		final Enemy enemy = (Enemy) world.map.findSprite(id);
		// a dying fighter is on the world's sprites until its death is over; the reset cuts it short
		while (((Vector) Phone.field(world, "sprites")).removeElement(enemy)) {
		}
		enemy.reset();
		enemy.x = enemy.tileX << 4;
		enemy.y = enemy.tileY << 4;
		enemy.cooldown = -1;
		enemy.setTarget(null);
		return enemy;
	}

	private static void tick(final int frames) {
		for (int i = 0; i < frames; i++) {
			world.tick();
		}
	}

	private static void set(final Object object, final String name, final Object value) throws Exception {
		final Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	private static DamageText lastDamageText() throws Exception {
		final Vector sprites = (Vector) Phone.field(world, "sprites");
		// The search runs from the end, so the newest damage text is found.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			if (sprites.elementAt(i) instanceof DamageText) {
				return (DamageText) sprites.elementAt(i);
			}
		}
		return null;
	}
}
