package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Action;
import unnamed.BagScreen;
import unnamed.Skill;
import unnamed.ItemGrid;
import unnamed.ItemStack;
import unnamed.PageCarousel;
import unnamed.Stats;
import unnamed.WorldScreen;

/**
 * The tab menu (left soft key in the world; 4/6 pick a tab, 5 opens it, right soft key closes) and
 * the quick keys, played with keys on one new game. Each test sets the items it needs first.
 */
@RunWith(PhoneRunner.class)
public class MenuTest {
	/**
	 * Tab indices, counted with presses of 6 from the first tab.
	 */
	static final int STATUS = 0, BAG = 1, SKILLS = 3;
	static final int HERB = 2, MANA = 6, JELLY = 30, RING = 200, WOODEN_SWORD = 300, IRON_SWORD = 301;

	@Test
	public void theStatusTabEquipsAWeaponFromTheBagAndTheOldOneGoesBack() throws Exception {
		begin();
		Phone.set(IRON_SWORD, 1); // as bought from the Merchant
		open(STATUS);
		final int before = frame();
		Phone.press(Canvas.KEY_NUM8); // the armour slot: the page is painted again
		// Only a repaint changes the frame hash, so moving to the armour slot must have painted.
		assertTrue(before != frame());
		Phone.press(Canvas.KEY_NUM2); // the weapon slot
		final int attack = Phone.player().getAttackPower();
		Phone.press(Canvas.KEY_NUM5);
		Phone.press(Canvas.KEY_NUM5); // Equip: the weapons in the bag
		assertTrue(Phone.waitFor("unnamed.LabelPanel", 2000));
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 2000));
		assertEquals(IRON_SWORD, Phone.player().getEquipment()[0].getItemId());
		assertEquals(1, Phone.count(WOODEN_SWORD));
		assertEquals(0, Phone.count(IRON_SWORD));
		// The iron sword's 14 replaces the wooden sword's 6.
		assertEquals(attack + 14 - 6, Phone.player().getAttackPower());
	}

	@Test
	public void theBagTabUsesBindsAndAutoSlotsAHerbDiscardsAMaterialAndEquipsARing() throws Exception {
		begin();
		Phone.set(HERB, 3);
		Phone.set(JELLY, 2);
		Phone.set(RING, 1);
		Phone.player().setHp(30);
		open(BAG);
		Phone.press(Canvas.KEY_NUM5); // into the grid
		toItem(HERB);
		keys("5 5 5"); // Use, and confirm
		// 30 plus the herb's 40.
		assertEquals(70, Phone.player().getHp());
		assertEquals(2, Phone.count(HERB));
		keys("5 8 5 8 8 5"); // Hotkey 3
		// Hotkey 3 in the menu is quick slot 1.
		assertSame(WorldScreen.instance.findItemSlotById(HERB), Phone.player().itemSlots[1]);
		keys("5 8 8 5 6 6 6 6 5"); // Auto: the HP row at 50%
		assertSame(WorldScreen.instance.findItemSlotById(HERB), Phone.player().autoUseSlots[0]);
		assertEquals(50, Phone.player().getAutoUseThreshold(0));
		keys("5 8 8 5"); // Stop Auto
		assertNull(Phone.player().autoUseSlots[0]);
		keys("-7 6 6 5"); // Materials: Slime Jelly, Discard
		toItem(JELLY);
		keys("5 5");
		assertEquals(0, Phone.count(JELLY));
		keys("-7 4 5"); // Equipment: Lucky Ring, Equip
		toItem(RING);
		keys("5 5");
		assertEquals(RING, Phone.player().getEquipment()[2].getItemId());
		assertEquals(0, Phone.count(RING));
	}

	@Test
	public void theSkillTabBindsAndUnbindsFireBoltAndItsBuyEntryGoesToBilling() throws Exception {
		// open calls begin, so this test needs no begin of its own.
		open(SKILLS);
		final Skill fireBolt = (Skill) Phone.player().getSkills().elementAt(0);
		keys("8 5 5 8 5"); // Fire Bolt, Hotkey 1
		assertSame(fireBolt, Phone.player().itemSlots[0]);
		keys("5 5 5"); // Hotkey, No
		assertNull(Phone.player().itemSlots[0]);
		final int level = fireBolt.getUpgradeLevel();
		keys("2 5"); // the buy entry: billing answers unpaid
		assertEquals(level, fireBolt.getUpgradeLevel());
		// Billing answers paid for this one press only, so the tests after it see it unpaid again.
		Stats.paid = true;
		Phone.press(Canvas.KEY_NUM5);
		Stats.paid = false;
		// A paid upgrade raises the level by 4.
		assertEquals(level + 4, fireBolt.getUpgradeLevel());
	}

	@Test
	public void quickKeysDrinkAHerbAndCastABoltAndTheManaSlotRefillsAfterTheCast() throws Exception {
		begin();
		Phone.set(HERB, 2);
		Phone.set(MANA, 2);
		WorldScreen.bindObject(1, WorldScreen.instance.findItemSlotById(HERB));
		WorldScreen.bindObject(0, Phone.player().getSkills().elementAt(0));
		// Quick slot 1 with the mana drop is the MP row at 90%.
		Phone.player().setQuickSlot(WorldScreen.instance.findItemSlotById(MANA), 1, 90);
		Phone.player().setHp(50);
		Phone.player().setMp(30);
		hold(Canvas.KEY_NUM3);
		assertEquals(90, Phone.player().getHp());
		assertEquals(1, Phone.count(HERB));
		hold(Canvas.KEY_NUM1);
		assertEquals(3, Phone.player().state); // casting
		for (int i = 0; i < 40 && Phone.player().state == 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, Phone.count(MANA)); // 6 MP paid: 80% is under 90%, so a drop is drunk
		// Paying 6 leaves 24 of 30, which is 80%; the drop brings MP back to 30.
		assertEquals(30, Phone.player().getMp());
		assertFalse(Phone.player().state == 3);
	}

	/**
	 * One new game for the class; later tests inherit its bag, equipment and bindings, which is
	 * why each test sets its items first.
	 */
	private static boolean started;

	/** Opens the menu from the world and the tab at index tab. */
	static void open(final int tab) throws Exception {
		begin();
		// -6 is the left soft key.
		Phone.press(-6);
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 2000));
		for (int i = 0; i < tab; i++) {
			Phone.press(Canvas.KEY_NUM6);
		}
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(500); // a key pressed while the page loads its art is dropped with the frame's keys
	}

	/** The world on top, after a new game started once for the class. */
	static void begin() throws Exception {
		if (!started) {
			Phone.newGame();
			started = true;
		}
		Phone.endScene(); // the rest of the opening scene
		close();
	}

	static void close() throws Exception {
		// At most ten presses, so a screen that never closes still lets the test go on.
		for (int i = 0; i < 10 && !(Phone.top() instanceof WorldScreen); i++) {
			Phone.press(-7);
			Thread.sleep(200);
		}
	}

	/** Presses the keys given by their codes less 48 ("5" is 53), or as -7. */
	static void keys(final String keys) throws Exception {
		final String[] k = keys.split(" ");
		for (int i = 0; i < k.length; i++) {
			final int key = Integer.parseInt(k[i]);
			// Negative codes are kept as given; a digit plus 48 gives its key code, since KEY_NUM0
			// is 48.
			Phone.press(key < 0 ? key : key + 48);
		}
	}

	/** Moves the bag's cursor right until it is on the item's stack. */
	static void toItem(final int id) throws Exception {
		final Field pages = PageCarousel.class.getDeclaredField("pages");
		pages.setAccessible(true);
		// The carousel's pages vector holds the bag page at index BAG.
		final Object bag = ((java.util.Vector) pages.get(Phone.top())).elementAt(BAG);
		final Field grid = BagScreen.class.getDeclaredField("grid");
		grid.setAccessible(true);
		// At most six steps; if the item is not met, the cursor stays where it ended and the
		// caller acts on whatever is selected.
		for (int i = 0; i < 6; i++) {
			final ItemStack stack = (ItemStack) ((ItemGrid) grid.get(bag)).getSelected();
			if (stack != null && stack.item.getItemId() == id) {
				return;
			}
			Phone.press(Canvas.KEY_NUM6);
		}
	}

	/** The world reads the key held down, so a quick key is held for a few frames. */
	static void hold(final int key) throws Exception {
		GameCore.instance.keyPressed(key);
		Thread.sleep(150);
		GameCore.instance.keyReleased(key);
		Thread.sleep(150);
	}

	/** A hash of the frame the game shows. */
	static int frame() throws Exception {
		final Field buffer = GameCore.class.getDeclaredField("buffer");
		buffer.setAccessible(true);
		final Field field = buffer.getType().getDeclaredField("image");
		field.setAccessible(true);
		final Image image = (Image) field.get(buffer.get(GameCore.instance));
		// getRGB fills one int per pixel, with the image width as the row stride.
		final int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return java.util.Arrays.hashCode(rgb);
	}
}
