package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.PetFood;
import unnamed.Skill;
import unnamed.ExpBearer;
import unnamed.ItemStack;
import unnamed.Pet;
import unnamed.Screen;
import unnamed.WorldScreen;

/**
 * The pet jobs in the village of a new game: hatching a pet from the Pet Keeper's eggs, the pet
 * tab (feed, rest, pet skills) and the pet in a saved game; and the rules they rest on.
 */
@RunWith(PhoneRunner.class)
public class PetTest {
	/**
	 * One game for the class; each keeper call hatches a new pet in it, so no test relies on
	 * another's pet.
	 */
	private static WorldScreen world;
	/** Whether choosing the pet tab while there was no pet yet showed a message. */
	private static boolean refusedWithoutPet;

	/** One new game for the class; before any pet hatches, the player tries the pet tab. */
	private static synchronized WorldScreen game() throws Exception {
		// The refusal is recorded at the first call, whichever test makes it, because only then is
		// there no pet; the pet-tab test asserts it later.
		if (world == null) {
			world = Phone.newGame();
			key(-6);
			Phone.waitFor("unnamed.PageCarousel", 3000);
			key(Canvas.KEY_NUM6);
			key(Canvas.KEY_NUM6);
			key(Canvas.KEY_NUM5);
			refusedWithoutPet = Phone.waitFor("unnamed.MessagePopup", 2000);
			back();
		}
		return world;
	}

	/**
	 * Stands below the map object at (tileX, tileY), facing it, and holds 5 (the walking player
	 * acts on a key held down) until it speaks.
	 */
	private static void talk(final int tileX, final int tileY) throws Exception {
		game();
		back();
		Phone.standBelow(tileX, tileY);
		for (int i = 0; i < 5; i++) {
			Phone.hold(Canvas.KEY_NUM5, 200);
			if (Phone.waitFor("unnamed.DialogueBox", 1000)) {
				return;
			}
		}
	}

	/** Presses a key and waits until the game has taken it and had a frame to act on it. */
	private static void key(final int key) throws Exception {
		Phone.press(key);
		// The 100 ms after the key is taken lets a frame act on it before the next key.
		assertTrue("the game took the key", Phone.keyTaken(2000));
		Thread.sleep(100);
	}

	/** Presses the right soft key (-7: close, cancel) until the world is on top again. */
	private static void back() throws Exception {
		// Capped at 20 presses, so a screen that ignores -7 still lets the test go on.
		for (int i = 0; i < 20 && !Phone.waitFor("unnamed.WorldScreen", 400); i++) {
			key(-7);
		}
	}

	/**
	 * Talks to the Pet Keeper (tile 4,14) from below and takes answer 0 (pup egg), 1 (wisp egg)
	 * or 2 (train my pet); returns the pet afterwards.
	 */
	private static Pet keeper(final int answer) throws Exception {
		talk(4, 14);
		key(Canvas.KEY_NUM5);
		Phone.waitFor("unnamed.TextChoiceBox", 3000);
		for (int i = 0; i < answer; i++) {
			key(Canvas.KEY_NUM8);
		}
		key(Canvas.KEY_NUM5);
		// 5 is pressed through the hatching dialogue until the world is back, at most ten times.
		for (int i = 0; i < 10 && !Phone.waitFor("unnamed.WorldScreen", 600); i++) {
			key(Canvas.KEY_NUM5);
		}
		// The pet the world holds now: the one just hatched, or the one just trained.
		return world.pet;
	}

	/** Opens the menu on the pet tab, as the player does with the left soft key, 6, 6 and 5. */
	private static void openPetTab() throws Exception {
		key(-6);
		Phone.waitFor("unnamed.PageCarousel", 3000);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM5);
	}

	/** Feeds count of the index-th food in the pet tab's feed list (the tab is open on "feed"). */
	private static void feed(final int index, final int count) throws Exception {
		key(Canvas.KEY_NUM5);
		Phone.waitFor("unnamed.LabelPanel", 3000);
		for (int i = 0; i < index; i++) {
			key(Canvas.KEY_NUM8);
		}
		key(Canvas.KEY_NUM5);
		// The count starts at 1, and each 6 adds one.
		for (int i = 1; i < count; i++) {
			key(Canvas.KEY_NUM6);
		}
		key(Canvas.KEY_NUM5);
		Thread.sleep(300);
	}

	private static ItemStack food(final int index) {
		// index follows the order findItemsOfTypes gives for the pet-food types.
		return (ItemStack) world.findItemsOfTypes(PetFood.ITEM_TYPES).elementAt(index);
	}

	@Test
	public void theKeepersEggHatchesAPetBesideThePlayer() throws Exception {
		final Pet old = game().pet;
		final Pet pet = keeper(1);
		// Every egg gives a new pet, which replaces the old one.
		assertTrue(pet != null && pet != old);
		// Answer 1, the wisp egg, gives id 2; the pup of answer 0 has id 1.
		assertEquals(2, pet.id);
		assertTrue(pet.isActive());
		// Within 16 pixels, one tile, on both axes.
		assertTrue(Math.abs(pet.x - world.player.x) < 16 && Math.abs(pet.y - world.player.y) < 16);
	}

	@Test
	public void thePetTabShowsThePetFeedsItRestsItAndEquipsItsSkills() throws Exception {
		game();
		assertTrue(refusedWithoutPet);
		final Pet pet = keeper(1);
		keeper(2);
		// Training gave the wisp its one skill.
		assertEquals(1, pet.getSkills().size());
		openPetTab();
		// the wisp's name image (petname_1, light blue) beside its sprite
		final Image shot = Image.createImage(GameCore.areaWidth, GameCore.areaHeight);
		Screen.paintStack(shot.getGraphics());
		final int[] rgb = new int[1];
		shot.getRGB(rgb, 0, 1, GameCore.panelX + GameCore.panelWidth / 2 + 4, GameCore.panelY + 20 + 5 + 4, 1, 1);
		assertEquals(0xB9F0FF, rgb[0] & 0xFFFFFF);
		// the pet-skill list: equip Pounce, then take it off again
		key(Canvas.KEY_NUM5);
		// 5 opens the skill and 5 equips it; the same two keys take it off again.
		key(Canvas.KEY_NUM5);
		assertEquals(1, pet.getEquippedSkills().size());
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		assertEquals(0, pet.getEquippedSkills().size());
		// up from the list to "rest", then up to "feed"
		key(Canvas.KEY_NUM2);
		key(Canvas.KEY_NUM5);
		assertFalse(pet.isActive());
		key(Canvas.KEY_NUM5);
		assertTrue(pet.isActive());
		key(Canvas.KEY_NUM2);
		final ItemStack herb = food(0);
		final int count = herb.count;
		final int exp = pet.getLevel();
		feed(0, 1);
		assertEquals(count - 1, herb.count);
		// getLevel is read as the experience in the current bar; the herb adds its getExp.
		assertEquals(exp + ((ExpBearer) herb.item).getExp(), pet.getLevel());
		back();
	}

	@Test
	public void feedingGivesTheFoodsExpTimesTheCountAndStopsAtLevelThirty() throws Exception {
		final Pet pet = keeper(0);
		final Vector foods = game().findItemsOfTypes(PetFood.ITEM_TYPES);
		int jelly = 0;
		// Item 30 is the Slime Jelly, JELLY in MenuTest.
		while (((ItemStack) foods.elementAt(jelly)).item.getItemId() != 30) {
			jelly++;
		}
		openPetTab();
		// two Slime Jellies of 10 exp fill the pup's first 20
		feed(jelly, 2);
		// getMoveSpeed is read as the pet's level: 2, with 0 experience and 30 to the next.
		assertEquals(2, pet.getMoveSpeed());
		assertEquals(0, pet.getLevel());
		assertEquals(30, pet.getExpToNextLevel());
		back();
		// 4620 exp takes the pup from level 2 to 30 (20 + 10 more per level); reaching 30 shows a
		// message, closed with a key
		final Thread growth = new Thread() {
			public void run() {
				// Level L to L+1 costs 10L+10, so 30 at level 2 up to 300 at level 29, 4620 in
				// all.
				pet.addExperience(4620);
			}
		};
		growth.start();
		while (growth.isAlive()) {
			key(Canvas.KEY_NUM5);
		}
		// 310 is one full bar at level 30 (10 times 30 plus 10); the level holds at 30 and 5
		// experience remains.
		pet.addExperience(310 + 5);
		assertEquals(30, pet.getMoveSpeed());
		assertEquals(5, pet.getLevel());
		openPetTab();
		final ItemStack herb = food(0);
		final int count = herb.count;
		final int exp = pet.getLevel();
		feed(0, 1);
		// At level 30 feeding takes no food and adds no experience.
		assertEquals(count, herb.count);
		assertEquals(exp, pet.getLevel());
		back();
	}

	@Test
	public void aFourthPetSkillIsRefused() throws Exception {
		final Pet pet = keeper(0);
		for (int i = 0; i < 4; i++) {
			// Four skills, so there is a fourth to try.
			pet.addSkill(AssetLoader.createSkill(1100, 1));
		}
		openPetTab();
		// the list keeps its cursor: equip three skills, stepping down after each, then the fourth
		for (int i = 0; i < 3; i++) {
			key(Canvas.KEY_NUM5);
			key(Canvas.KEY_NUM5);
			key(Canvas.KEY_NUM8);
		}
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM5);
		// Three equipped skills is the limit; the fourth brings a message.
		assertTrue(Phone.waitFor("unnamed.MessagePopup", 1000));
		assertEquals(3, pet.getEquippedSkills().size());
		back();
	}

	@Test
	public void anIdlePetStaysWithin48PixelsAndWalksBackFromFarther() throws Exception {
		final Pet pet = keeper(0);
		world.player.x = 10 << 4;
		world.player.y = 22 << 4;
		// Three seconds for the pet to settle beside the player.
		Thread.sleep(3000);
		final int x = pet.x;
		final int y = pet.y;
		// 30 pixels off is within 48, so the pet stays put.
		world.player.x += 30;
		Thread.sleep(1000);
		assertEquals(x, pet.x);
		assertEquals(y, pet.y);
		// Now 70 pixels off, beyond 48: the pet walks back to within a tile.
		world.player.x -= 100;
		Thread.sleep(2000);
		assertTrue(Math.abs(pet.x - world.player.x) < 16 && Math.abs(pet.y - world.player.y) < 16);
	}

	@Test
	public void thePetComesBackWithASavedGame() throws Exception {
		final Pet pet = keeper(0);
		keeper(2);
		pet.equipSkill((Skill) pet.getSkills().elementAt(0));
		// 25 experience: 20 fill the first bar to level 2 and 5 remain, as asserted below.
		pet.addExperience(25);
		// The resting state must come back with the save.
		pet.setActive(false);
		// the Save Stone at tile 9,10: talk, then "save"
		talk(9, 10);
		key(Canvas.KEY_NUM5);
		Phone.waitFor("unnamed.TextChoiceBox", 3000);
		key(Canvas.KEY_NUM5);
		back();
		// loadGame reads the save just written, apart from the running world.
		final Pet loaded = AssetLoader.loadGame().pet;
		assertEquals(1, loaded.id);
		assertEquals(2, loaded.getMoveSpeed());
		assertEquals(5, loaded.getLevel());
		// Compared with the live pet rather than with fixed numbers.
		assertEquals(pet.getExpToNextLevel(), loaded.getExpToNextLevel());
		assertEquals(pet.getMaxMp(), loaded.getMaxMp());
		assertFalse(loaded.isActive());
		assertEquals(1, loaded.getSkills().size());
		assertEquals(1, loaded.getEquippedSkills().size());
	}
}
