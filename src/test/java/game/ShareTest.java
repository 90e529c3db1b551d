package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Launcher;
import unnamed.WorldScreen;

/**
 * Screenshot sharing on the double-buffered display path (game.jad leaves Double-Buffer unset):
 * key 0 hands the frame to the SNS stand-in and the game goes on.
 */
@RunWith(PhoneRunner.class)
public class ShareTest {
	@Test
	public void keyZeroSharesTheFrameAndTheGameGoesOn() throws Exception {
		Phone.newGame();
		// The test depends on the double-buffered path, which game.jad gets by leaving
		// Double-Buffer unset.
		assertTrue(GameCore.doubleBuffered);
		Launcher.opened = null;
		Phone.press(Canvas.KEY_NUM0);
		assertEquals("file://u.lk", Launcher.opened);
		assertEquals(GameCore.screenWidth, Launcher.shared.getWidth());
		assertEquals(GameCore.screenHeight, Launcher.shared.getHeight());
		// The frame goes through Launcher.shared, sized to the screen, and sharedImage stays null.
		assertNull(Launcher.sharedImage);
		// The frame counter must move on within 300 ms, which shows the world keeps drawing after
		// the share.
		final int frame = WorldScreen.frame;
		Thread.sleep(300);
		assertTrue(WorldScreen.frame > frame);
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 1000));
	}
}
