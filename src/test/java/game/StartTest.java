/*
 * Boots the MIDlet on the test phone, presses 5 and expects the title screen within 5000 ms.
 */
package game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class StartTest {
	@Test
	public void theMidletLoadsAndReachesTheTitleScreen() throws Exception {
		Phone.start();
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TitleScreen", 5000));
	}
}
