package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.Weapon;
import unnamed.LabelPanel;
import unnamed.StringTable;
import unnamed.WorldScreen;

/**
 * The Smith's enhancement on map 2 (EnhanceItemScreen, then EnhancementListScreen, then EnhanceDialog), paid in gold.
 * The tests share one new game and use ShopTest's helpers.
 */
@RunWith(PhoneRunner.class)
public class EnhanceTest {
	/**
	 * Item ids used with Phone.set and findItemSlotById.
	 */
	static final int ORE = 32, IRON_SWORD = 301;

	@Test
	public void aWhetstoneOnTheEquippedSwordTakesGoldAndOreAndRaisesAttack() throws Exception {
		smith(150);
		final Weapon sword = (Weapon) Phone.player().getEquipment()[0];
		final int attack = Phone.player().getAttackPower();
		Phone.set(ORE, 2);
		Phone.press(Canvas.KEY_NUM5); // Wooden Sword 0/1
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM8); // Whetstone is the only one: Combo Charm is level 2
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		// 150 minus 40 leaves 110 gold, and the two ores drop to 1.
		Phone.press(Canvas.KEY_NUM5); // 40 gold and an Iron Ore
		assertEquals(StringTable.get(76) + StringTable.get(81) + "!", ShopTest.popup());
		Thread.sleep(300);
		assertEquals("EnhanceItemScreen", page()); // the sword is full: the list of enhancements closed
		assertEquals(110, Phone.player().getMoney());
		assertEquals(1, Phone.count(ORE));
		assertEquals(250, sword.getSlots()[0].getItemId());
		// 6 attack plus 6 * 20 / 100 = 1 in integer division gives 7.
		assertEquals(attack + 1, Phone.player().getAttackPower()); // 6 + 20%
	}

	@Test
	public void theSmithRefusesASlotlessItemAndTooLittleGold() throws Exception {
		ShopTest.world(10);
		// Clears any Iron Sword first, so the one added next is the only stack.
		Phone.set(IRON_SWORD, 0);
		WorldScreen.instance.addItem(AssetLoader.getResolvedObject(IRON_SWORD), 1);
		smith(10);
		Phone.press(Canvas.KEY_NUM8); // Cloth Vest 0/0
		Phone.press(Canvas.KEY_NUM5);
		assertEquals("Cloth Vest " + StringTable.get(71) + StringTable.get(76) + "! ", ShopTest.popup());
		assertEquals("EnhanceItemScreen", page());
		Phone.press(Canvas.KEY_NUM8); // Iron Sword 0/2
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM5); // Whetstone
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM5); // 40 gold
		assertEquals(StringTable.get(80) + StringTable.get(65) + "!", ShopTest.popup());
		assertEquals(StringTable.get(160), ShopTest.popup()); // billing item 1
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
		Phone.press(Canvas.KEY_NUM5); // yes: billing answers unpaid
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5); // 120 gold, no materials
		assertEquals(StringTable.get(80) + StringTable.get(65) + "!", ShopTest.popup());
		assertEquals(StringTable.get(160), ShopTest.popup());
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		// Both attempts were refused, so the gold stays at 10.
		assertEquals(10, Phone.player().getMoney());
		assertEquals(0, ironSword().countEnhancements());
	}

	@Test
	public void anIronSwordTakesTwoEnhancementsAndThenNoMore() throws Exception {
		ShopTest.world(500);
		Phone.set(300, 0);
		Phone.set(IRON_SWORD, 0);
		WorldScreen.instance.addItem(AssetLoader.getResolvedObject(IRON_SWORD), 1);
		smith(500);
		ShopTest.down(2); // Iron Sword 0/2: Whetstone and Combo Charm
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		for (int i = 0; i < 2; i++) {
			Phone.press(Canvas.KEY_NUM8); // Combo Charm, then Whetstone (the list wraps)
			Phone.press(Canvas.KEY_NUM5);
			Thread.sleep(300);
			Phone.press(Canvas.KEY_NUM8);
			Phone.press(Canvas.KEY_NUM5); // three times the value, no materials
			ShopTest.popup();
			Thread.sleep(300);
		}
		// 500 - 240 - 120 leaves 140.
		assertEquals(500 - 240 - 120, Phone.player().getMoney());
		assertEquals(252, ironSword().getSlots()[0].getItemId()); // Combo Charm
		assertEquals(250, ironSword().getSlots()[1].getItemId()); // Whetstone
		assertEquals("EnhanceItemScreen", page());
		Phone.press(Canvas.KEY_NUM5);
		assertEquals("Iron Sword " + StringTable.get(76) + StringTable.get(69) + "! ", ShopTest.popup());
		assertEquals("EnhanceItemScreen", page());
	}

	/** Gold set to amount, then the Smith's list opened from below him (14,5). */
	static void smith(final int gold) throws Exception {
		ShopTest.world(gold);
		ShopTest.talk(14);
		assertEquals("EnhanceItemScreen", page());
	}

	static Weapon ironSword() {
		// Throws when no Iron Sword stack exists.
		return (Weapon) WorldScreen.instance.findItemSlotById(IRON_SWORD).item;
	}

	/** The page shown by the top LabelPanel, e.g. "EnhanceItemScreen". */
	static String page() throws Exception {
		Phone.waitFor("unnamed.LabelPanel", 1000);
		final Field inner = LabelPanel.class.getDeclaredField("innerDialog");
		inner.setAccessible(true);
		// substring(8) strips the eight-character "unnamed." package prefix.
		return inner.get(Phone.top()).getClass().getName().substring(8);
	}
}
