package unnamed;

/**
 * Whether the game logic is paused: true while a map script (scene) runs.
 */
public final class Pause {
	public static boolean isPaused() {
		// Holds no state of its own: paused exactly while a scene runs.
		return Action.isSceneRunning();
	}
}
