/*
 * Reads AssetLoader's private static midiPlayer and currentMidiId by reflection to tell which
 * track is playing. One test drives AssetLoader directly: a volume of 0 keeps the player off
 * through a stop and resume, and raising the volume starts the track again. The other test plays
 * the real game and checks that the title's track and the map's track stop when the MIDlet pauses
 * and return when it starts again.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;

@RunWith(PhoneRunner.class)
public class MusicTest {
	/**
	 * The fields are static, so get is called with a null target.
	 */
	private static Object get(final String name) throws Exception {
		final Field field = AssetLoader.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The track that plays; fails when no player has started. */
	private static int playing() throws Exception {
		final Player player = (Player) get("midiPlayer");
		assertEquals(Player.STARTED, player.getState());
		return ((Integer) get("currentMidiId")).intValue();
	}

	@Test
	public void aVolumeChangedWhilePlayingHoldsWhenTheMusicResumes() throws Exception {
		AssetLoader.playMusic(0, -1, 3);
		assertEquals(0, playing());
		AssetLoader.setMusicVolume(0); // muted
		AssetLoader.stopMusic(); // the game is hidden ...
		AssetLoader.resumeMusic(); // ... and shown again
		assertNull("still muted", get("midiPlayer"));
		AssetLoader.setMusicVolume(2);
		// A volume above 0 brings back track 0 without another call to playMusic.
		assertEquals(0, playing());
		AssetLoader.stopMusic();
	}

	@Test
	public void theTitleAndTheMapPlayTheirTracksWhichStopWhilePausedAndResumeAfter() throws Exception {
		final MainMIDlet midlet = Phone.start();
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TitleScreen", 5000));
		Thread.sleep(1500);
		assertEquals(0, playing());
		midlet.pauseApp();
		assertNull(get("midiPlayer"));
		midlet.startApp();
		assertEquals(0, playing());

		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM5);
		// A DialogueBox after the title choice means the first map is up, and that map plays track
		// 1.
		assertTrue(Phone.waitFor("unnamed.DialogueBox", 10000));
		assertEquals(1, playing());
		midlet.pauseApp();
		assertNull(get("midiPlayer"));
		midlet.startApp();
		assertEquals(1, playing());
	}
}
