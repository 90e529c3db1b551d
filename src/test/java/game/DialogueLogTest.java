/*
 * Starts a new game, talks to whoever stands at (5,7), then opens the talk-log row of the System
 * tab. It reads the DialogueBox's private text field to check that the log replays two lines in
 * order and returns to the PageCarousel after the last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.DialogueBox;

@RunWith(PhoneRunner.class)
public class DialogueLogTest {
	/**
	 * Index of the talk-log row handed to SaveLoadTest.systemRow.
	 */
	private static final int TALK_LOG = 1;

	/**
	 * Waits up to 3 seconds for a DialogueBox to be on top and fails if none comes; it then reads
	 * the private text field of the top screen by reflection.
	 */
	private static String shownLine() throws Exception {
		assertTrue(Phone.waitFor("unnamed.DialogueBox", 3000));
		final Field text = DialogueBox.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(Phone.top());
	}

	@Test
	public void theTalkLogReplaysTheLinesTheElderLeft() throws Exception {
		Phone.newGame();
		Phone.talkTo(5, 7);
		SaveLoadTest.systemRow(TALK_LOG);
		assertEquals("Slimes roam the East Field, east of the village.", shownLine());
		Phone.press(Canvas.KEY_NUM5);
		// The box is already on top, so waitFor returns at once; the pause gives it time to show
		// the next line before the text is read.
		Thread.sleep(300);
		assertEquals("Thorn plants strike along their row and column.", shownLine());
		Phone.press(Canvas.KEY_NUM5);
		// Pressing past the last line closes the log and brings back the menu's PageCarousel.
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 3000));
	}
}
