/*
 * Drives a new game with real key events and checks what the screens show. The first test stands
 * the player beside the Elder and presses 5. It then polls the world's sprites for his emote and
 * follows the dialogue, a choice and the closing scenes until the world is on top again. The
 * second test opens the chest and checks the experience it grants.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Action;
import unnamed.Actor;
import unnamed.Colors;
import unnamed.Mover;
import unnamed.WorldScreen;

@RunWith(PhoneRunner.class)
public class TalkingTest {
	@Test
	public void theElderTurnsToThePlayerTalksOffersAChoiceAndLeavesTheTalkInTheLog() throws Exception {
		final WorldScreen world = Phone.newGame();
		final Actor elder = world.map.findSprite(1);
		// on the tile left of the Elder at (5, 7), facing him
		world.player.x = 4 << 4;
		world.player.y = 7 << 4;
		world.player.setDirection(0);
		GameCore.instance.keyPressed(Canvas.KEY_NUM5);
		// his script starts with an emote over his head
		final Mover face = findSprite(world, "r_face", 2000);
		GameCore.instance.keyReleased(Canvas.KEY_NUM5);
		assertNotNull(face);
		// The emote is centred over his 16-pixel tile: the Elder at x 80 puts it at 88 plus the
		// map offset.
		assertEquals(elder.x + 8 + world.map.offsetX, face.x);
		// Facing 1 means he has turned toward the player on his left.
		assertEquals(1, elder.getFacing());

		assertTrue(Phone.waitFor("unnamed.DialogueBox", 3000));
		assertEquals("Elder", Phone.field(Phone.top(), "label"));
		// the world paints the dialogue box with its line over the map (the line slides in)
		final Image frame = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
		// Holds the bottom 42 rows of the screen, where the box's text is looked for.
		final int[] box = new int[GameCore.screenWidth * 42];
		int text = 0;
		// Up to 40 paints 50 ms apart, about two seconds, stopping once any text-coloured pixel
		// shows.
		for (int tries = 0; tries < 40 && text == 0; tries++, Thread.sleep(50)) {
			world.paint(frame.getGraphics(), 0, 0);
			frame.getRGB(box, 0, GameCore.screenWidth, 0, GameCore.screenHeight - 42, GameCore.screenWidth, 42);
			for (int i = 0; i < box.length; i++) {
				// Alpha is masked off on both sides so only the RGB is compared.
				if ((box[i] & 0xffffff) == (Colors.textColor & 0xffffff)) {
					text++;
				}
			}
		}
		assertTrue(text > 0);

		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 3000));
		// 8 moves the choice down one row before 5 confirms it.
		Phone.press(Canvas.KEY_NUM8);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.DialogueBox", 3000));
		assertTrue(((String) Phone.field(Phone.top(), "text")).startsWith("Press 5 to strike"));
		// the rest: the gift of a spell with its key prompt and a note
		for (int i = 0; i < 30 && Action.isSceneRunning(); i++) {
			Phone.press(Canvas.KEY_NUM5);
			Thread.sleep(250);
		}
		assertTrue(Phone.top() == world);
		assertEquals(2, world.scenes.length);
		assertTrue(world.scenes[0].text.startsWith("Slimes roam"));
		assertEquals(1, world.getFlag(11));
	}

	@Test
	public void theChestGivesExperienceAndItsTipSaysSo() throws Exception {
		final WorldScreen world = Phone.newGame();
		final int exp = world.player.getExperience();
		Phone.standBelow(16, 16);
		Phone.hold(Canvas.KEY_NUM5, 200);
		assertTrue(Phone.waitFor("unnamed.MessagePopup", 3000));
		assertEquals("Got Exp20", Phone.field(Phone.top(), "text"));
		assertEquals(exp + 20, world.player.getExperience());
	}

	/**
	 * Polls the world's private sprite list every 10 ms and returns null once the time runs out.
	 * toArray takes a snapshot, so the list can change between scans.
	 */
	private static Mover findSprite(final WorldScreen world, final String name, final long millis) throws Exception {
		final Vector sprites = (Vector) Phone.field(world, "sprites");
		for (final long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			final Object[] all = sprites.toArray();
			for (int i = 0; i < all.length; i++) {
				final Object sprite = all[i];
				if (sprite instanceof Mover && name.equals(((Mover) sprite).getSpriteName())) {
					return (Mover) sprite;
				}
			}
		}
		return null;
	}
}
