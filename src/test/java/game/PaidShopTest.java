package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.DrawUtil;
import unnamed.Launcher;
import unnamed.PlayerState;
import unnamed.PurchaseMenu;
import unnamed.Stats;
import unnamed.WorldScreen;

/**
 * The paid shop a player opens with the right soft key in the world (PurchaseMenu). Billing
 * answers unpaid: nothing is granted and the purchase record "wsz_gil_pl" is not written. Only
 * this test's own call makes billing answer paid.
 */
@RunWith(PhoneRunner.class)
public class PaidShopTest {
	/**
	 * One game for both tests; each begins and ends with the world on top.
	 */
	@BeforeClass
	public static void newGame() throws Exception {
		Phone.newGame();
	}

	@Test
	public void unpaidGrantsNothingAndAPaidPurchaseGrantsWhatItSays() throws Exception {
		final PlayerState player = WorldScreen.instance.player;
		final int gold = player.getMoney();
		final int level = player.getLevel();
		open();
		// 5 tries a row and 8 moves down; with billing unpaid, no row grants anything.
		for (int row = 0; row < 4; row++) { // Full Exp, Full Gold, Level +5, 10000 Gold
			Phone.press(Canvas.KEY_NUM5);
			Phone.press(Canvas.KEY_NUM8);
		}
		assertEquals(gold, player.getMoney());
		assertEquals(level, player.getLevel());
		assertFalse(PurchaseMenu.itemOneBought || PurchaseMenu.itemTwoBought);
		// No record at all, since an unpaid try never writes it.
		assertNull(DrawUtil.loadRecord("wsz_gil_pl"));

		Stats.paid = true;
		try {
			// Four rows and four steps down, so the cursor has wrapped to the first row.
			Phone.press(Canvas.KEY_NUM5); // Full Exp (the list has wrapped back to it)
			assertTrue(PurchaseMenu.itemOneBought);
			Phone.press(Canvas.KEY_NUM5); // the thank-you popup; then the record is written
			// The record's first byte is 1 only once the popup is closed.
			assertEquals(1, DrawUtil.loadRecord("wsz_gil_pl")[0]);
			// 2 from the first row wraps up to the last.
			Phone.press(Canvas.KEY_NUM2); // 10000 Gold
			Phone.press(Canvas.KEY_NUM5);
			// Exactly 10000 is added to the gold held before.
			assertEquals(gold + 10000, player.getMoney());
			Phone.press(Canvas.KEY_NUM5);
		} finally {
			Stats.paid = false;
		}
		Phone.press(-7);
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 2000));
	}

	/** game.jad says the operator's online services are there, so the second tab opens portal pages. */
	@Test
	public void theCommunityTabOpensItsPagesThroughThePortal() throws Exception {
		open();
		Phone.press(Canvas.KEY_NUM6); // Community
		Phone.press(Canvas.KEY_NUM8); // Help
		Phone.press(Canvas.KEY_NUM5);
		// Launcher.opened holds the page path that was asked for; it must match exactly.
		assertEquals("/lkt/sns/help/index.do", Launcher.opened);
		Phone.press(-7);
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 2000));
	}

	private static void open() throws Exception {
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 2000));
		// -7 in the world opens the shop.
		Phone.press(-7);
		assertTrue(Phone.waitFor("unnamed.LabelPanel", 2000));
	}
}
