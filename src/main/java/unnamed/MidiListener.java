package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The listener AssetLoader.playMusic adds to the music player; the game takes no player events.
 */
public final class MidiListener implements PlayerListener {
	/**
	 * Every player event is ignored, including the end of playback.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
	}
}
