/*
 * Each test first calls MenuTest.begin to get the world on top of the shared game, then sets its
 * items with Phone.set and finds their stacks again through findItemSlotById. Quick keys are
 * played with MenuTest.hold, and the auto-use and swap rules are driven by calling PlayerState
 * methods directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.ItemStack;
import unnamed.WorldScreen;

/**
 * The rules under the tab menu and the quick keys, on one new game: equipment swaps and the stats,
 * use refused while full, stack counts, key binding, auto-use thresholds and the bag's limit.
 */
@RunWith(PhoneRunner.class)
public class ItemRulesTest {
	/**
	 * VEST is the armour the first test expects to find equipped before the swap.
	 */
	static final int HERB = 2, MANA = 6, WOODEN_SWORD = 300, VEST = 400, LEATHER = 401;

	@Test
	public void equippingArmourSwapsTheOldOneIntoItsBagCellAndRecalculatesDefence() throws Exception {
		MenuTest.begin();
		Phone.set(LEATHER, 1);
		final ItemStack leather = WorldScreen.instance.findItemSlotById(LEATHER);
		// A one-cell grid holding the leather's stack; placeItemInGrid puts the displaced armour's
		// stack into this same cell.
		final Object[][] cells = { { leather } };
		// HP is set below full so the last assert shows that the swap recalculates defence without
		// touching current HP.
		Phone.player().setHp(60);
		Phone.player().placeItemInGrid(leather, cells);
		assertEquals(LEATHER, Phone.player().getEquipment()[1].getItemId());
		assertEquals(VEST, ((ItemStack) cells[0][0]).item.getItemId());
		assertSame(cells[0][0], WorldScreen.instance.findItemSlotById(VEST));
		assertEquals(0, Phone.count(LEATHER));
		assertEquals(Phone.player().getStatVitality() + 8, Phone.player().getDefense());
		assertEquals(60, Phone.player().getHp());
	}

	@Test
	public void aPotionIsRefusedWhileTheStatItRestoresIsFull() throws Exception {
		MenuTest.begin();
		Phone.set(HERB, 2);
		Phone.set(MANA, 2);
		// Slot 0 is pressed as KEY_NUM1 and slot 1 as KEY_NUM3.
		WorldScreen.bindObject(0, WorldScreen.instance.findItemSlotById(HERB));
		WorldScreen.bindObject(1, WorldScreen.instance.findItemSlotById(MANA));
		Phone.player().setHp(Phone.player().getMaxHp());
		Phone.player().setMp(10);
		MenuTest.hold(Canvas.KEY_NUM1); // the herb: HP is full
		assertEquals(2, Phone.count(HERB));
		MenuTest.hold(Canvas.KEY_NUM3); // the drop: MP is not
		assertEquals(1, Phone.count(MANA));
		MenuTest.open(MenuTest.BAG); // the bag's Use: the herb again
		Phone.press(Canvas.KEY_NUM5);
		MenuTest.toItem(HERB);
		// With HP full, Use and confirm bring up a MessagePopup, and the herb count stays at 2.
		MenuTest.keys("5 5 5");
		assertTrue(Phone.waitFor("unnamed.MessagePopup", 2000));
		assertEquals(2, Phone.count(HERB));
		MenuTest.close();
	}

	@Test
	public void theLastPotionLeavesTheBagItsKeyAndItsAutoSlot() throws Exception {
		MenuTest.begin();
		Phone.set(HERB, 1);
		final ItemStack herb = WorldScreen.instance.findItemSlotById(HERB);
		WorldScreen.bindObject(5, herb);
		Phone.player().setHp(100);
		Phone.player().setQuickSlot(herb, 0, 10);
		Phone.player().setHp(50);
		// Slot 5 answers KEY_POUND, and the herb heals from 50 to 90. The emptied stack then
		// leaves the bag, key 5 and auto slot 0.
		MenuTest.hold(Canvas.KEY_POUND);
		assertEquals(90, Phone.player().getHp());
		assertEquals(0, herb.count);
		assertNull(WorldScreen.instance.findItemSlotById(HERB));
		assertNull(Phone.player().itemSlots[5]);
		assertNull(Phone.player().autoUseSlots[0]);
	}

	@Test
	public void bindingToAnotherKeyMovesTheBinding() throws Exception {
		MenuTest.begin();
		Phone.set(HERB, 1);
		final ItemStack herb = WorldScreen.instance.findItemSlotById(HERB);
		WorldScreen.bindObject(2, herb);
		// Binding the same stack to key 4 clears its earlier binding on key 2.
		WorldScreen.bindObject(4, herb);
		assertNull(Phone.player().itemSlots[2]);
		assertSame(herb, Phone.player().itemSlots[4]);
		WorldScreen.unbindObject(herb);
		assertNull(Phone.player().itemSlots[4]);
	}

	@Test
	public void theHpSlotDrinksWhenAHitTakesHpToItsThresholdAndUntilAboveIt() throws Exception {
		MenuTest.begin();
		Phone.set(HERB, 3);
		Phone.player().setHp(100);
		Phone.player().setQuickSlot(WorldScreen.instance.findItemSlotById(HERB), 0, 50);
		Phone.player().takeHit(Phone.player(), 40, false); // 60%
		assertEquals(3, Phone.count(HERB));
		// Worked trace: 60 - 50 leaves 10 HP. Herbs of 40 are then drunk while HP stays at or
		// under 50, so HP goes 10, 50, 90, and two of the three herbs are used.
		Phone.player().takeHit(Phone.player(), 50, false); // 10%: 50%, then 90%
		assertEquals(1, Phone.count(HERB));
		assertEquals(90, Phone.player().getHp());
		// The threshold that comes back is bounded: a request of 95 returns 90, and a request of 0
		// returns 10.
		assertEquals(90, Phone.player().setAutoUseThreshold(95, 0));
		assertEquals(10, Phone.player().setAutoUseThreshold(0, 0));
		Phone.player().clearAutoUseSlot(0);
		// Waits at most 6 seconds while the player stays in state 7, so the shared game is left
		// settled for the tests that follow.
		for (int i = 0; i < 60 && Phone.player().state == 7; i++) {
			Thread.sleep(100); // the hits stagger the player for a while
		}
	}

	@Test
	public void theBagHoldsFiveEquipmentItemsUntilTheBigBagIsBought() throws Exception {
		MenuTest.begin();
		int added = 0;
		// Adds wooden swords until addItem stops returning 0, with at most 10 tries.
		while (added < 10 && WorldScreen.instance.addItem(AssetLoader.getResolvedObject(WOODEN_SWORD), 1) == 0) {
			added++;
		}
		// Counts the stacks of item types 7, 9 and 10 in the bag; without the big bag the limit is
		// five.
		assertEquals(5, WorldScreen.instance.findItemsOfTypes(new byte[] { 7, 9, 10 }).size());
		assertEquals(-3, WorldScreen.instance.addItem(AssetLoader.getResolvedObject(WOODEN_SWORD), 1));
		// Removes the swords so they do not crowd the bag for later tests on this game.
		Phone.set(WOODEN_SWORD, 0);
	}
}
