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
	static final int HERB = 2, MANA = 6, WOODEN_SWORD = 300, VEST = 400, LEATHER = 401;

	@Test
	public void equippingArmourSwapsTheOldOneIntoItsBagCellAndRecalculatesDefence() throws Exception {
		MenuTest.begin();
		MenuTest.set(LEATHER, 1);
		final ItemStack leather = WorldScreen.instance.findItemSlotById(LEATHER);
		final Object[][] cells = { { leather } };
		player().setHp(60);
		player().placeItemInGrid(leather, cells);
		assertEquals(LEATHER, player().getEquipment()[1].getItemId());
		assertEquals(VEST, ((ItemStack) cells[0][0]).item.getItemId());
		assertSame(cells[0][0], WorldScreen.instance.findItemSlotById(VEST));
		assertEquals(0, MenuTest.count(LEATHER));
		assertEquals(player().getStatVitality() + 8, player().getPriority());
		assertEquals(60, player().getHp());
	}

	@Test
	public void aPotionIsRefusedWhileTheStatItRestoresIsFull() throws Exception {
		MenuTest.begin();
		MenuTest.set(HERB, 2);
		MenuTest.set(MANA, 2);
		WorldScreen.bindObject(0, WorldScreen.instance.findItemSlotById(HERB));
		WorldScreen.bindObject(1, WorldScreen.instance.findItemSlotById(MANA));
		player().setHp(player().getMaxHp());
		player().setMp(10);
		MenuTest.hold(Canvas.KEY_NUM1); // the herb: HP is full
		assertEquals(2, MenuTest.count(HERB));
		MenuTest.hold(Canvas.KEY_NUM3); // the drop: MP is not
		assertEquals(1, MenuTest.count(MANA));
		MenuTest.open(MenuTest.BAG); // the bag's Use: the herb again
		Phone.press(Canvas.KEY_NUM5);
		MenuTest.toItem(HERB);
		MenuTest.keys("5 5 5");
		assertTrue(Phone.waitFor("unnamed.MessagePopup", 2000));
		assertEquals(2, MenuTest.count(HERB));
		MenuTest.close();
	}

	@Test
	public void theLastPotionLeavesTheBagItsKeyAndItsAutoSlot() throws Exception {
		MenuTest.begin();
		MenuTest.set(HERB, 1);
		final ItemStack herb = WorldScreen.instance.findItemSlotById(HERB);
		WorldScreen.bindObject(5, herb);
		player().setHp(100);
		player().setQuickSlot(herb, 0, 10);
		player().setHp(50);
		MenuTest.hold(Canvas.KEY_POUND);
		assertEquals(90, player().getHp());
		assertEquals(0, herb.count);
		assertNull(WorldScreen.instance.findItemSlotById(HERB));
		assertNull(player().itemSlots[5]);
		assertNull(player().skillSlots[0]);
	}

	@Test
	public void bindingToAnotherKeyMovesTheBinding() throws Exception {
		MenuTest.begin();
		MenuTest.set(HERB, 1);
		final ItemStack herb = WorldScreen.instance.findItemSlotById(HERB);
		WorldScreen.bindObject(2, herb);
		WorldScreen.bindObject(4, herb);
		assertNull(player().itemSlots[2]);
		assertSame(herb, player().itemSlots[4]);
		WorldScreen.unbindObject(herb);
		assertNull(player().itemSlots[4]);
	}

	@Test
	public void theHpSlotDrinksWhenAHitTakesHpToItsThresholdAndUntilAboveIt() throws Exception {
		MenuTest.begin();
		MenuTest.set(HERB, 3);
		player().setHp(100);
		player().setQuickSlot(WorldScreen.instance.findItemSlotById(HERB), 0, 50);
		player().takeHit(player(), 40, false); // 60%
		assertEquals(3, MenuTest.count(HERB));
		player().takeHit(player(), 50, false); // 10%: 50%, then 90%
		assertEquals(1, MenuTest.count(HERB));
		assertEquals(90, player().getHp());
		assertEquals(90, player().setSlotCount(95, 0));
		assertEquals(10, player().setSlotCount(0, 0));
		player().clearSlot2(0);
		for (int i = 0; i < 60 && player().state == 7; i++) {
			Thread.sleep(100); // the hits stagger the player for a while
		}
	}

	@Test
	public void theBagHoldsFiveEquipmentItemsUntilTheBigBagIsBought() throws Exception {
		MenuTest.begin();
		int added = 0;
		while (added < 10 && WorldScreen.instance.addItem(AssetLoader.getResolvedObject(WOODEN_SWORD), 1) == 0) {
			added++;
		}
		assertEquals(5, WorldScreen.instance.findItemsOfTypes(new byte[] { 7, 9, 10 }).size());
		assertEquals(-3, WorldScreen.instance.addItem(AssetLoader.getResolvedObject(WOODEN_SWORD), 1));
		MenuTest.set(WOODEN_SWORD, 0);
	}

	static unnamed.PlayerState player() {
		return WorldScreen.instance.player;
	}
}
