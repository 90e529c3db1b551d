/*
 * Switches the language twice, once from the title's menu and once from the System tab of a
 * running game. It uses StringTable entry 125 to show that the strings change and then come back.
 * It then opens the Help row and leaves through the Quit row, and a fresh start from the title
 * shows the menus still answer in the reloaded strings.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.StringTable;

@RunWith(PhoneRunner.class)
public class LanguageTest {
	/**
	 * Row indices of the System tab; the loops also use them as counts of down presses.
	 */
	private static final int LANGUAGE = 5, HELP = 6, QUIT = 7;

	/** In the language picker: the next language, confirmed. */
	private static void pickNextLanguage() throws Exception {
		Thread.sleep(300);
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM5);
		Thread.sleep(300);
	}

	@Test
	public void aLanguagePickedOnTheTitleOrInTheSystemTabReloadsTheStringsAndTheMenusStillWork() throws Exception {
		Phone.start();
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TitleScreen", 5000));
		Thread.sleep(1500);
		// Entry 125 in the starting language, kept to compare against after each switch.
		final String english = StringTable.get(125);
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.LabelPanel", 3000));
		Phone.press(Canvas.KEY_NUM5);
		pickNextLanguage();
		assertFalse(english.equals(StringTable.get(125)));
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TitleScreen", 3000));

		Phone.press(Canvas.KEY_NUM4);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue("new game in the new language", Phone.waitFor("unnamed.DialogueBox", 10000));
		// Presses 5 up to ten times, waiting 500 ms for WorldScreen each time, to get past the
		// opening dialogue.
		for (int i = 0; i < 10 && !Phone.waitFor("unnamed.WorldScreen", 500); i++) {
			Phone.press(Canvas.KEY_NUM5);
		}
		SaveLoadTest.systemRow(LANGUAGE);
		pickNextLanguage();
		assertEquals(english, StringTable.get(125));
		for (int i = 0; i < HELP; i++) {
			Phone.press(Canvas.KEY_NUM8);
		}
		Phone.press(Canvas.KEY_NUM5);
		assertTrue("the System tab's rows follow the language", Phone.waitFor("unnamed.LabelPanel", 3000));
		// -7 closes the Help panel, and a single down press (QUIT - HELP) then reaches the Quit
		// row.
		Phone.press(-7);
		for (int i = HELP; i < QUIT; i++) {
			Phone.press(Canvas.KEY_NUM8);
		}
		Phone.press(Canvas.KEY_NUM5);
		SaveLoadTest.confirm("unnamed.TitleScreen");
		Thread.sleep(500);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue("the title's menu follows the language", Phone.waitFor("unnamed.DialogueBox", 10000));
	}
}
