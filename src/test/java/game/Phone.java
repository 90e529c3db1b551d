package game;

import java.lang.reflect.Field;
import java.util.Stack;

import unnamed.Screen;

/**
 * What a player does with the phone: start the game, press keys, see which screen is on top.
 * Only for tests run by PhoneRunner.
 */
public final class Phone {
	/**
	 * Starts the MIDlet as MicroEmulator would, then waits until the loading screen asks for the
	 * language.
	 */
	public static MainMIDlet start() throws Exception {
		final MainMIDlet midlet = new MainMIDlet();
		midlet.startApp();
		waitFor("unnamed.LoadingScreen", 20000);
		for (int i = 0; i < 400 && !GameCore.touchActive; i++) {
			Thread.sleep(50);
		}
		return midlet;
	}

	/** A key press and release, as the keypad sends them. */
	public static void press(final int key) throws InterruptedException {
		GameCore.instance.keyPressed(key);
		GameCore.instance.keyReleased(key);
		Thread.sleep(150);
	}

	/** The screen on top of the game's screen stack, or null. */
	public static Screen top() throws Exception {
		final Field field = Screen.class.getDeclaredField("screenStack");
		field.setAccessible(true);
		final Stack stack = (Stack) field.get(null);
		return stack.isEmpty() ? null : (Screen) stack.peek();
	}

	/** Waits until a screen of the named class is on top; false when the time runs out. */
	public static boolean waitFor(final String className, final long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			final Screen top = top();
			if (top != null && top.getClass().getName().equals(className)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
