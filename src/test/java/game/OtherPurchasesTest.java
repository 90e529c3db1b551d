package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.PlayerState;
import unnamed.Stats;
import unnamed.StringTable;
import unnamed.TextChoiceBox;
import unnamed.WorldScreen;

/**
 * The purchases outside the paid shop. BattleTest sees the death menu's revive stay unpaid and
 * MenuTest the skill screen's buy entry; here only this test's own call makes billing answer paid,
 * and the revive then brings the player back with full HP.
 */
@RunWith(PhoneRunner.class)
public class OtherPurchasesTest {
	@Test
	public void aPaidReviveBringsThePlayerBackWithFullHp() throws Exception {
		Phone.newGame();
		Thread.sleep(1000);
		final PlayerState player = WorldScreen.instance.player;
		// HP 0 and state 4 bring up the death menu, as the next assert requires.
		player.setHp(0);
		player.changeState(4, true);
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 5000)); // the death menu
		// The menu is walked by the text of string 33, so the order of its rows does not matter.
		while (!((TextChoiceBox) Phone.top()).getSelectedText().equals(StringTable.get(33))) {
			Phone.press(Canvas.KEY_NUM8);
		}
		Stats.paid = true;
		try {
			Phone.press(Canvas.KEY_NUM5); // Revive
			assertTrue(Phone.waitFor("unnamed.MessagePopup", 2000));
			Phone.press(Canvas.KEY_NUM5);
			assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 2000));
			Phone.press(Canvas.KEY_NUM5); // Yes
			// The revive restores full HP before the thank-you popup.
			assertEquals(player.getMaxHp(), player.getHp());
			Phone.press(Canvas.KEY_NUM5); // the thank-you popup
			assertTrue(Phone.waitFor("unnamed.WorldScreen", 2000));
		} finally {
			// Reset in finally, so billing answers unpaid for every other test even when this one
			// fails.
			Stats.paid = false;
		}
	}
}
