/*
 * Plays battles on the East Field as a player would. Each test first calls eastField, which starts
 * a game or restarts the running one and walks the player onto map 3. The test then sends keys
 * through GameCore or Phone while the game runs its own loop, and polls with short sleeps until a
 * condition holds or a loop bound runs out. Assertions read game state directly, and also through
 * Phone.field, which fetches fields such as the world's tip, sprite list and overlay list by name.
 * Phone.setDice fixes the random rolls for tests that need a set outcome, and eastField clears it,
 * so each test starts with normal rolls.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.Bullet;
import unnamed.DamageText;
import unnamed.DrawUtil;
import unnamed.Enemy;
import unnamed.Skill;
import unnamed.LootDrop;
import unnamed.PlayerState;
import unnamed.StringTable;
import unnamed.WorldScreen;

/**
 * The battle jobs as a player plays them: a new game from the title, through the village's east
 * exit onto the East Field (map 3: Slime 10 at 8,10, Slime 11 at 12,5, Thorn Plant 12 at 18,4,
 * Bat 13 at 14,14), keys sent through GameCore while the world runs its own loop.
 */
@RunWith(PhoneRunner.class)
public class BattleTest {
	@Test
	public void meleeCombosPushStaggerAndKill() throws Exception {
		final WorldScreen world = eastField();
		final PlayerState player = world.player;
		final Enemy slime = (Enemy) world.map.findSprite(10);
		Phone.hold(Canvas.KEY_NUM6, 900); // walk toward the slime; it comes to meet the player
		boolean pushed = false;
		boolean staggered = false;
		boolean numbers = false;
		boolean counted = false;
		int combo = 0;
		int counter = 0;
		int hp = slime.getHp();
		int distance = distance(slime, player);
		Phone.setDice(new Integer(50)); // no critical hit, so no swing kills before a stagger
		// Each press holds key 5 for about 100 ms (it is released at the 11th of 20 polls) and
		// watches about 200 ms of frames; at most 40 presses are made, fewer once the slime dies.
		for (int presses = 0; presses < 40 && !slime.isDead(); presses++) {
			GameCore.instance.keyPressed(Canvas.KEY_NUM5);
			for (int i = 0; i < 20; i++) {
				Thread.sleep(10);
				// player.action is the swing in play, so the largest value seen shows how far the
				// combo chained.
				combo = Math.max(combo, player.action);
				staggered |= slime.state == 7;
				numbers |= sprites(world, DamageText.class).size() > 0;
				// the push comes in the same frame as the damage
				pushed |= slime.getHp() < hp && distance(slime, player) >= distance + 6;
				// counted needs one frame in which the slime lost HP and hitCount rose by exactly
				// one; counter, hp and distance are refreshed every frame, so each frame is
				// compared with the frame before it.
				counted |= slime.getHp() < hp && player.hitCount == counter + 1;
				counter = player.hitCount;
				hp = slime.getHp();
				distance = distance(slime, player);
				if (i == 10) {
					GameCore.instance.keyReleased(Canvas.KEY_NUM5);
				}
			}
		}
		// Rolls are normal again before the asserts; eastField would also clear them for the next
		// test.
		Phone.setDice(null);
		assertTrue("the slime dies at 0 HP", slime.isDead() && slime.getHp() == 0);
		assertTrue("a hit pushes it back", pushed);
		assertTrue("a hit staggers it", staggered);
		assertTrue("hits show damage numbers", numbers);
		assertTrue("the attacks chain into the second combo swing (action 21)", combo >= 21);
		assertTrue("the hit counter counts each hit", counted);
	}

	@Test
	public void aQuickKeyCastsTheBoundSkillWhenMpAllows() throws Exception {
		final WorldScreen world = eastField();
		final PlayerState player = world.player;
		final Enemy plant = (Enemy) world.map.findSprite(12);
		// the Elder's gift (script op 73) as the game gives it, bound to key 3
		final Skill frost = AssetLoader.createSkill(1001, 1);
		player.addSkill(frost);
		// Slot 1 is the one key 3 fires below.
		WorldScreen.bindObject(1, frost);
		// three tiles below the plant (it strikes within two), facing it
		player.x = 18 << 4;
		player.y = 7 << 4;
		player.setDirection(3);
		Thread.sleep(200);
		Phone.hold(Canvas.KEY_NUM3, 100);
		int flown = 0;
		// The loop ends once the plant's HP leaves its starting 40; flown keeps the largest height
		// any bolt reached above the player, so a bolt moving up gives a positive value.
		for (int i = 0; i < 150 && plant.getHp() == 40; i++) {
			Thread.sleep(10);
			final Vector bolts = overlays(world, Bullet.class);
			for (int j = 0; j < bolts.size(); j++) {
				flown = Math.max(flown, player.y - ((Bullet) bolts.elementAt(j)).y);
			}
		}
		// The player starts with 30 MP (the level test shows max MP 30 + 5 = 35), and 30 - 8 = 22.
		assertEquals("Frost Bolt costs 8 MP", 22, player.getMp());
		assertTrue("the bolt flies up, the way the player faces", flown >= 16);
		assertTrue("it hurts the plant", plant.getHp() < 40);
		assertTrue("and slows it (status 52)", plant.isStatusSet((byte) 52));

		// Waits up to 5 s until the skill is out of use and no bullet pattern is left, so the
		// first cast cannot block the second.
		for (int i = 0; i < 100 && (frost.isInUse() || world.bulletPatterns.size() > 0); i++) {
			Thread.sleep(50);
		}
		// 7 is one below the cost of 8, the case that must cast nothing.
		player.setMp(7);
		Phone.hold(Canvas.KEY_NUM3, 100);
		Thread.sleep(200);
		assertEquals("without the MP nothing is cast", 0, world.bulletPatterns.size());
		assertEquals(7, player.getMp());
		// The expected tip is built from the same StringTable entries the game uses, so it holds
		// for any loaded language file.
		assertEquals(StringTable.get(14) + StringTable.get(65) + "!", tip(world));
	}

	@Test
	public void enemiesWanderChaseAndStrikeThePlayer() throws Exception {
		final WorldScreen world = eastField();
		final PlayerState player = world.player;
		final Enemy plant = (Enemy) world.map.findSprite(12);
		final Enemy slime = (Enemy) world.map.findSprite(10);
		final Enemy bat = (Enemy) world.map.findSprite(13);
		final int batX = bat.x;
		final int batY = bat.y;
		boolean batWandered = false;

		// the stationary plant strikes along its column within 2 tiles, facing the player
		player.x = 18 << 4;
		player.y = 6 << 4;
		// Polls for up to 3 s until the player's HP drops from its full 100; the bat counts as
		// wandering only if it has left its start while it has no target.
		for (int i = 0; i < 100 && player.getHp() == 100; i++) {
			Thread.sleep(30);
			batWandered |= (bat.x != batX || bat.y != batY) && bat.target == null;
		}
		assertTrue("the plant's strike hurts the player", player.getHp() < 100);
		// Direction codes are those of Positioned: 2 is +y (down) and 3 is -y, so the plant on row
		// 4 faces the player on row 6.
		assertEquals("the plant faces down at the player", 2, plant.direction);
		assertEquals("and never moves", 18 << 4, plant.x);
		assertEquals(4 << 4, plant.y);
		assertEquals("the player turns to face the plant", 3, player.direction);

		// the slime chases the player through the Pathfinder and strikes
		player.x = 4 << 4;
		player.y = 10 << 4;
		final int hp = player.getHp();
		// nearest starts far above any map distance and keeps the slime's closest approach.
		int nearest = 9999;
		for (int i = 0; i < 150 && player.getHp() == hp; i++) {
			Thread.sleep(30);
			nearest = Math.min(nearest, distance(slime, player));
			batWandered |= (bat.x != batX || bat.y != batY) && bat.target == null;
		}
		assertNotNull(slime.getBehavior());
		assertTrue("the slime targets the player", slime.target == player);
		assertTrue("comes within its reach of the player (30 px)", nearest <= 30);
		assertTrue("and hurts the player", player.getHp() < hp);
		// The bat may already have wandered; if not, it gets up to 3 more seconds.
		for (int i = 0; i < 100 && !batWandered; i++) {
			Thread.sleep(30);
			batWandered |= (bat.x != batX || bat.y != batY) && bat.target == null;
		}
		assertTrue("the bat, never hit, wanders without a target", batWandered);
	}

	@Test
	public void aKillGivesRewardsLootThatIsPickedUpAndARespawn() throws Exception {
		final WorldScreen world = eastField();
		final PlayerState player = world.player;
		final Enemy slime = (Enemy) world.map.findSprite(10);
		// The Slime Jelly count before the fight; the final check expects two more. Item 30 must
		// already be in the bag, or this line throws.
		final int jelly = world.findItemSlotById(30).count;
		// the dice always show 50 of 100: the slime drops two loots, both Slime Jelly (60 %)
		Phone.setDice(new Integer(50));
		Phone.hold(Canvas.KEY_NUM6, 900);
		String tip = null;
		// Attacks until a tip appears after the slime dies; waitForTip gives the tip about half a
		// second to show.
		for (int presses = 0; presses < 40 && tip == null; presses++) {
			GameCore.instance.keyPressed(Canvas.KEY_NUM5);
			for (int i = 0; i < 15 && tip == null; i++) {
				Thread.sleep(10);
				if (slime.isDead()) {
					tip = waitForTip(world);
				}
			}
			GameCore.instance.keyReleased(Canvas.KEY_NUM5);
			Thread.sleep(50);
		}
		// Worked: the reward of 20, halved, gives 10 experience and 10 gold, so 150 gold before
		// the kill becomes 160.
		assertEquals("experience and gold in one tip (the reward 20, halved)",
				StringTable.get(38) + "+10 " + StringTable.get(80) + "+10", tip);
		assertEquals(10, player.getExperience());
		assertEquals(160, player.getMoney());

		Vector loot = overlays(world, LootDrop.class);
		assertEquals(2, loot.size());
		final LootDrop drop = (LootDrop) loot.elementAt(0);
		boolean bounced = false;
		// While the drop is in state 1, any y away from baseY counts as a bounce.
		for (int i = 0; i < 100 && drop.state == 1; i++) {
			bounced |= drop.y != drop.baseY;
			Thread.sleep(10);
		}
		assertTrue("the loot bounces out", bounced);
		// Each pass steps toward the first remaining drop once it has settled (state 0), aiming
		// one pixel up and left of it; there are up to 40 passes of 100 ms.
		for (int i = 0; i < 40 && (loot = overlays(world, LootDrop.class)).size() > 0; i++) {
			final LootDrop next = (LootDrop) loot.elementAt(0);
			if (next.state == 0) {
				walkToward(player, next.x - 1, next.y - 1);
			}
			Thread.sleep(100);
		}
		assertEquals("the player comes near: both are picked up", 0, overlays(world, LootDrop.class).size());
		assertEquals("and go to the bag", jelly + 2, world.findItemSlotById(30).count);

		// Steps left 150 ms at a time until x is 40 or less, which is 88 px from the slime's home
		// column 8 (x 128).
		while (player.x > 40) {
			Phone.hold(Canvas.KEY_NUM4, 150); // away from the slime's home, more than 72 px
		}
		// Allows up to 20 s for the slime to be visible and alive again.
		for (int i = 0; i < 400 && !(slime.visible && !slime.isDead()); i++) {
			Thread.sleep(50);
		}
		assertTrue("the slime respawns (group 10: 180 frames)", slime.visible && !slime.isDead());
		assertEquals(30, slime.getHp());
		assertEquals("at its home tile", 8, slime.getTileX());
		assertEquals(10, slime.getTileY());
	}

	@Test
	public void enoughExperienceRaisesTheLevel() throws Exception {
		final WorldScreen world = eastField();
		final PlayerState player = world.player;
		final Enemy slime = (Enemy) world.map.findSprite(10);
		player.addExperience(45); // level 2 takes 50
		Phone.hold(Canvas.KEY_NUM6, 900);
		// Each press is a 120 ms tap followed by a 60 ms pause; the loop stops as soon as the
		// level changes.
		for (int presses = 0; presses < 40 && player.getLevel() == 1; presses++) {
			Phone.hold(Canvas.KEY_NUM5, 120);
			Thread.sleep(60);
		}
		assertEquals("the slime's 10 experience makes level 2", 2, player.getLevel());
		// Worked: 45 + 10 = 55 experience, level 2 uses 50 and leaves 5, and the next level needs
		// 50 × 120 % = 60.
		assertEquals("with 5 left over", 5, player.getExperience());
		assertEquals("the next level takes 120 %", 60, player.getExpToNextLevel());
		assertEquals("max HP grows by 10", 110, player.getMaxHp());
		assertEquals("HP refills", 110, player.getHp());
		assertEquals("max MP grows by 5", 35, player.getMaxMp());
		// effectActive is read by name; it must be true right after the level-up and false again
		// within 3 s.
		assertTrue("the level-up flash plays", ((Boolean) Phone.field(player, "effectActive")).booleanValue());
		for (int i = 0; i < 100 && ((Boolean) Phone.field(player, "effectActive")).booleanValue(); i++) {
			Thread.sleep(30);
		}
		assertFalse("and ends", ((Boolean) Phone.field(player, "effectActive")).booleanValue());
	}

	@Test
	public void deathOffersReviveTheFeatherAndQuit() throws Exception {
		final WorldScreen world = eastField();
		final PlayerState player = world.player;
		assertNotNull("the new game's supplies hold a Phoenix Feather", world.findItemSlotById(10));
		player.setHp(1);
		Phone.hold(Canvas.KEY_NUM6, 900); // into the slime's reach
		// Allows up to 15 s for the death menu; with a feather in the bag it offers three choices.
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 15000));
		assertTrue(player.isDead());
		assertEquals(3, choices().length);

		Phone.press(Canvas.KEY_NUM5); // Revive: the paid revive, billing answers unpaid
		Phone.waitFor("unnamed.MessagePopup", 2000);
		Phone.press(Canvas.KEY_NUM5);
		Phone.waitFor("unnamed.TextChoiceBox", 2000);
		Phone.press(Canvas.KEY_NUM5); // yes
		Thread.sleep(500);
		assertTrue("unpaid: no revive, the death menu again", Phone.waitFor("unnamed.TextChoiceBox", 2000));
		assertEquals(3, choices().length);
		assertTrue(player.isDead());

		// Moves down one entry, from Revive to Use Item.
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5); // Use Item
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 2000));
		assertFalse("the feather revives", player.isDead());
		assertNull("and is used up", world.findItemSlotById(10));

		// With 1 HP the next hit kills the player again; the menu gets up to 30 s to appear.
		player.setHp(1);
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 30000));
		assertEquals("without a feather: revive and quit", 2, choices().length);
		// Moves down from Revive to the second entry, Quit.
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5); // Quit
		assertTrue("back to the title", Phone.waitFor("unnamed.TitleScreen", 5000));
	}

	/**
	 * A new game from the title (the phone is started the first time, later the running world is
	 * left for the title), then the player steps into the village's east exit and arrives on the
	 * East Field at (1,10), facing right.
	 */
	private static WorldScreen eastField() throws Exception {
		// Clears any fixed rolls a previous test left behind.
		Phone.setDice(null);
		// WorldScreen.instance stays set between tests, so the phone is started only by the first
		// test.
		if (WorldScreen.instance == null) {
			Phone.newGame();
		} else {
			// exiting leaves the running world for the title; key 5 then starts a new game, and
			// the opening dialogue is pressed through, at most 10 times, until the world is on
			// top.
			WorldScreen.instance.exiting = true;
			Phone.waitFor("unnamed.TitleScreen", 5000);
			Thread.sleep(500);
			Phone.press(Canvas.KEY_NUM5);
			Phone.waitFor("unnamed.DialogueBox", 10000);
			for (int i = 0; i < 10 && !Phone.waitFor("unnamed.WorldScreen", 500); i++) {
				Phone.press(Canvas.KEY_NUM5);
			}
		}
		// Tile (18,12) is pixel (288,192), in the village beside its east exit; holding right
		// walks into the exit.
		WorldScreen.instance.player.x = 18 << 4;
		WorldScreen.instance.player.y = 12 << 4;
		GameCore.instance.keyPressed(Canvas.KEY_NUM6);
		// Polls for up to 5 s until map 3 is loaded, the player stands in column 1 and the world
		// is the top screen again.
		for (int i = 0; i < 100; i++) {
			final WorldScreen world = WorldScreen.instance;
			if (world.map != null && world.map.mapId == 3 && world.player.getTileX() == 1 && Phone.top() == world) {
				break;
			}
			Thread.sleep(50);
		}
		GameCore.instance.keyReleased(Canvas.KEY_NUM6);
		Thread.sleep(500);
		assertEquals(3, WorldScreen.instance.map.mapId);
		return WorldScreen.instance;
	}

	/** One step of 150 ms along the longer axis toward the point. */
	private static void walkToward(final PlayerState player, final int x, final int y) throws InterruptedException {
		final int dx = x - player.x;
		final int dy = y - player.y;
		// Ties go horizontal, as in Positioned.directionTo.
		if (Math.abs(dx) >= Math.abs(dy)) {
			Phone.hold(dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4, 150);
		} else {
			Phone.hold(dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, 150);
		}
	}

	/** The distance between two fighters in pixels: the game's own measure (DrawUtil.squaredDistance). */
	private static int distance(final Enemy enemy, final PlayerState player) {
		// The root is truncated toward zero: offsets 3 and 4 give 5, and offsets 1 and 1 give 1.
		return (int) Math.sqrt(DrawUtil.squaredDistance(enemy.x, enemy.y, player.x, player.y));
	}

	private static String waitForTip(final WorldScreen world) throws Exception {
		// Up to 100 polls of 5 ms; the result is null if no tip is shown by then.
		for (int i = 0; i < 100 && tip(world) == null; i++) {
			Thread.sleep(5);
		}
		return tip(world);
	}

	private static String tip(final WorldScreen world) throws Exception {
		// tip is null while no tip is shown, which waitForTip relies on.
		return (String) Phone.field(world, "tip");
	}

	private static Vector sprites(final WorldScreen world, final Class type) throws Exception {
		return snapshot((Vector) Phone.field(world, "sprites"), type);
	}

	private static Vector overlays(final WorldScreen world, final Class type) throws Exception {
		// The overlay list keeps its elements in a Vector field named items, which holds the
		// bullets and loot drops the tests look for.
		return snapshot((Vector) Phone.field(world.getOverlays(), "items"), type);
	}

	/** The elements of a type, copied while the game thread is kept out of the list. */
	private static Vector snapshot(final Vector list, final Class type) {
		final Vector found = new Vector();
		// Vector's own methods lock the same object, so the game thread cannot change the list
		// between size and elementAt during the copy.
		synchronized (list) {
			for (int i = 0; i < list.size(); i++) {
				if (type.isInstance(list.elementAt(i))) {
					found.addElement(list.elementAt(i));
				}
			}
		}
		return found;
	}

	private static String[] choices() throws Exception {
		// The top screen is the choice box; the text of each of its entries is at index 0 of that
		// entry's row, and the texts are returned in menu order.
		final String[][] lines = (String[][]) Phone.field(Phone.top(), "lines");
		final String[] texts = new String[lines.length];
		for (int i = 0; i < lines.length; i++) {
			texts[i] = lines[i][0];
		}
		return texts;
	}
}
