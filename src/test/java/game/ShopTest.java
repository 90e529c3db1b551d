package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Action;
import unnamed.AssetLoader;
import unnamed.MessagePopup;
import unnamed.Screen;
import unnamed.StringTable;
import unnamed.WorldScreen;

/**
 * The Merchant's shop on map 2, as a player uses it: buy (ItemSelectScreen), craft or buy
 * equipment (BuyDialog) and sell (ItemScreen), all paid in gold. All tests share one new game;
 * each sets the gold and the items it needs first.
 */
@RunWith(PhoneRunner.class)
public class ShopTest {
	/**
	 * Item ids as the bag and AssetLoader know them.
	 */
	static final int HERB = 2, TONIC = 13, HI_HERB = 14, JELLY = 30, ORE = 32, IRON_SWORD = 301;

	@Test
	public void buyingHerbsTakesGoldAndPutsThemInTheBag() throws Exception {
		shop(150);
		Phone.set(HERB, 3);
		Phone.press(Canvas.KEY_NUM5); // Herb: the count dialog
		Phone.press(Canvas.KEY_NUM6); // 2
		Phone.press(Canvas.KEY_NUM5);
		// The count starts at 1 and 6 adds one, so 2 herbs at 10 gold cost 20: 150 − 20 = 130
		// gold, and 3 + 2 = 5 herbs.
		assertEquals(StringTable.get(74) + StringTable.get(81) + "!", popup());
		assertEquals(130, Phone.player().getMoney());
		assertEquals(5, Phone.count(HERB));
	}

	@Test
	public void craftingTakesGoldAndMaterialsAndBuyingTakesHalfAsMuchAgain() throws Exception {
		shop(300);
		Phone.set(ORE, 2);
		Phone.set(JELLY, 1);
		Phone.set(IRON_SWORD, 0);
		// Crafting costs 120 gold plus the materials: 300 − 120 = 180 gold. Buying costs 120 × 1.5
		// = 180, which leaves 0.
		down(6); // Iron Sword: 120 and Ore x2 + Jelly, or 180
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM5); // Craft
		popup();
		assertEquals(180, Phone.player().getMoney());
		assertEquals(0, Phone.count(ORE));
		assertEquals(0, Phone.count(JELLY));
		assertEquals(1, Phone.count(IRON_SWORD));
		Phone.press(Canvas.KEY_NUM5);
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5); // Buy, no materials
		popup();
		assertEquals(0, Phone.player().getMoney());
		// Two items of type 9: the crafted sword and the bought one.
		assertEquals(2, WorldScreen.instance.findItemsOfType(9).size());
	}

	@Test
	public void sellingRemovesItemsAndPaysHalfTheirValue() throws Exception {
		world(0);
		Phone.set(HERB, 3);
		// The Merchant stands at (12, 5).
		talk(12);
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5); // Sell
		Thread.sleep(500);
		Phone.press(Canvas.KEY_NUM5); // Herb (first in the bag): the count dialog
		Phone.press(Canvas.KEY_NUM6);
		// Selling pays half the buy price of 10: 2 × 5 = 10 gold.
		Phone.press(Canvas.KEY_NUM5); // 2 at 5 gold
		assertTrue(popup().startsWith("Herb x2 "));
		assertEquals(10, Phone.player().getMoney());
		assertEquals(1, Phone.count(HERB));
	}

	@Test
	public void theCountStopsAtWhatTheGoldPaysAndAtNinetyNineOwned() throws Exception {
		shop(150);
		Phone.set(HERB, 3);
		Phone.press(Canvas.KEY_NUM5);
		Phone.press(Canvas.KEY_NUM2); // +10
		// 1 + 10 + 10 = 21 is cut to 15, since 150 gold pays for 15 at 10 each; 3 + 15 = 18 herbs.
		Phone.press(Canvas.KEY_NUM2); // +10, but 150 gold pays for 15
		Phone.press(Canvas.KEY_NUM5);
		popup();
		assertEquals(0, Phone.player().getMoney());
		assertEquals(18, Phone.count(HERB));
		Phone.player().addGold(1000);
		Phone.set(HERB, 95);
		Phone.press(Canvas.KEY_NUM5);
		// 95 owned leaves room for 4 below the cap of 99, so 1 + 10 is cut to 4: 1000 − 40 = 960
		// gold.
		Phone.press(Canvas.KEY_NUM2); // room for 4 more
		Phone.press(Canvas.KEY_NUM5);
		popup();
		assertEquals(960, Phone.player().getMoney());
		assertEquals(99, Phone.count(HERB));
		Phone.press(Canvas.KEY_NUM5); // 99 owned: a message, no count dialog
		assertTrue(popup().startsWith("Herb"));
		assertEquals(960, Phone.player().getMoney());
	}

	@Test
	public void tooLittleGoldOrAFullBagAsksForBillingAndBuysNothing() throws Exception {
		shop(5);
		Phone.set(HERB, 3);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(StringTable.get(80) + StringTable.get(65) + ", " + StringTable.get(71) + StringTable.get(74) + "!", popup());
		// The popups come in order: the refusal first, then the billing offer.
		assertEquals(StringTable.get(160), popup()); // billing item 1: 10000 gold
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
		// Answering yes still buys nothing, because billing answers unpaid.
		Phone.press(Canvas.KEY_NUM5); // yes: billing answers unpaid
		Thread.sleep(300);
		assertEquals(5, Phone.player().getMoney());
		assertEquals(3, Phone.count(HERB));

		Phone.player().addGold(95);
		Phone.set(6, 1);
		Phone.set(9, 1);
		Phone.set(10, 1);
		Phone.set(HI_HERB, 1); // five kinds: the bag is full
		Phone.press(Canvas.KEY_NUM5);
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(StringTable.get(68) + StringTable.get(69) + "!", popup());
		assertEquals(StringTable.get(158), popup()); // billing item 8: a bigger bag
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		Phone.press(-7);
		assertEquals(100, Phone.player().getMoney());
		assertEquals(3, Phone.count(HERB));
		// All tests share one game, so the extra kind is removed to leave room in the bag for the
		// tests that follow.
		Phone.set(HI_HERB, 0);
	}

	@Test
	public void aTonicIsAppliedWhenBoughtAndNeverReachesTheBag() throws Exception {
		shop(100);
		final int maxHp = Phone.player().getMaxHp();
		down(4); // Vigor Tonic: max HP +5, 40 gold
		Phone.press(Canvas.KEY_NUM5);
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM5);
		popup();
		assertEquals(20, Phone.player().getMoney());
		// Two tonics at +5 each add 10 max HP and cost 2 × 40 = 80 gold: 100 − 80 = 20.
		assertEquals(maxHp + 10, Phone.player().getMaxHp());
		assertNull(WorldScreen.instance.findItemSlotById(TONIC));
	}

	@Test
	public void craftingRefusesMissingMaterialsAndBuyingTooLittleGoldOrAFullBag() throws Exception {
		shop(150);
		Phone.set(ORE, 1);
		Phone.set(JELLY, 1);
		Phone.set(IRON_SWORD, 0);
		down(6);
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM5); // Craft: Iron Ore x2 needed
		// indexOf > 0: the material is named inside the text, not at its start.
		assertTrue(popup().indexOf("Iron Ore x1") > 0);
		assertEquals(150, Phone.player().getMoney());
		assertEquals(1, Phone.count(ORE));
		assertEquals(1, Phone.count(JELLY));
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5); // Buy: 180 gold
		assertTrue(popup().startsWith(StringTable.get(80) + StringTable.get(65)));
		assertEquals(StringTable.get(160), popup());
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		assertEquals(150, Phone.player().getMoney());
		Phone.player().addGold(350);
		for (int i = 0; i < 5; i++) {
			WorldScreen.instance.addItem(AssetLoader.getResolvedObject(300), 1); // five swords fill the bag
		}
		Phone.press(Canvas.KEY_NUM5); // Buy
		assertEquals(StringTable.get(68) + StringTable.get(69) + "! ", popup());
		assertEquals(StringTable.get(158), popup());
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
		assertEquals(500, Phone.player().getMoney());
		assertEquals(0, Phone.count(IRON_SWORD));
		// The swords are removed so that the bag has room again for later tests in the shared
		// game.
		Phone.set(300, 0);
	}

	/** Started once for the class: a new game with the opening scene done. */
	private static boolean started;

	/** The world on top, no scene running, and the gold set to amount. */
	static void world(final int gold) throws Exception {
		if (!started) {
			Phone.newGame();
			started = true;
			Phone.endScene(); // the rest of the opening scene
		}
		// Presses -7 up to 10 times to back out of whatever a previous test left open.
		for (int i = 0; i < 10 && !(Phone.top() instanceof WorldScreen); i++) {
			Phone.press(-7);
			Thread.sleep(300);
		}
		// Adds the difference, so the gold ends at exactly the amount asked for. For example, 130
		// held and 150 wanted adds 20.
		Phone.player().addGold(gold - Phone.player().getMoney());
	}

	/** Gold set to amount, then the Merchant's Buy list opened. */
	static void shop(final int gold) throws Exception {
		world(gold);
		talk(12);
		Phone.press(Canvas.KEY_NUM5); // Buy
		assertTrue(Phone.waitFor("unnamed.LabelPanel", 2000));
		Thread.sleep(300);
	}

	/** Faces the NPC at (tx,5) from below, talks and reads his line. */
	static void talk(final int tx) throws Exception {
		Phone.standBelow(tx, 5);
		Thread.sleep(200);
		GameCore.instance.keyPressed(Canvas.KEY_NUM5); // the world reads the key held down
		// Keeps 5 held until a scene starts, for at most 40 × 50 ms = 2 s, because the world reads
		// the key that is held.
		for (int i = 0; i < 40 && !Action.isSceneRunning(); i++) {
			Thread.sleep(50);
		}
		GameCore.instance.keyReleased(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.DialogueBox", 2000));
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
	}

	static void down(final int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Phone.press(Canvas.KEY_NUM8);
		}
	}

	/** Waits for a message popup, closes it with 0 and returns its text. */
	static String popup() throws Exception {
		for (int i = 0; i < 40 && !(Phone.top() instanceof MessagePopup); i++) {
			Thread.sleep(50);
		}
		final Screen top = Phone.top();
		assertTrue("a message", top instanceof MessagePopup);
		Phone.press(Canvas.KEY_NUM0);
		// Waits up to 2 s for the popup to leave the top; its text is then read from the closed
		// popup object.
		for (int i = 0; i < 40 && Phone.top() == top; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200); // the screen under it ends its frame, which clears the keys
		return (String) Phone.field(top, "text");
	}
}
