package game;

import java.lang.reflect.Field;
import java.util.Stack;

import unnamed.AssetLoader;
import unnamed.ItemStack;
import unnamed.PlayerState;
import unnamed.Screen;
import unnamed.WorldScreen;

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
		// Polls GameCore.touchActive for at most 400 × 50 ms = 20 s; the midlet is returned even
		// if it never turns true.
		for (int i = 0; i < 400 && !GameCore.touchActive; i++) {
			Thread.sleep(50);
		}
		return midlet;
	}

	/**
	 * Starts the MIDlet, picks the language, chooses New Game on the title and reads the intro
	 * until the world screen is on top.
	 */
	public static unnamed.WorldScreen newGame() throws Exception {
		start();
		press(javax.microedition.lcdui.Canvas.KEY_NUM5);
		waitFor("unnamed.TitleScreen", 5000);
		Thread.sleep(500);
		press(javax.microedition.lcdui.Canvas.KEY_NUM6);
		// The title takes keys only once its music is started; a key pressed before that is lost.
		keyTaken(5000);
		press(javax.microedition.lcdui.Canvas.KEY_NUM5);
		waitFor("unnamed.DialogueBox", 10000);
		// Up to 10 presses, each followed by up to 500 ms of waiting; WorldScreen.instance is
		// returned even if the world never came on top.
		for (int i = 0; i < 10 && !waitFor("unnamed.WorldScreen", 500); i++) {
			press(javax.microedition.lcdui.Canvas.KEY_NUM5);
		}
		return unnamed.WorldScreen.instance;
	}

	/** Presses 5 until no script runs: the rest of a scene, such as the opening one. */
	static void endScene() throws InterruptedException {
		for (int i = 0; i < 20 && unnamed.Action.isSceneRunning(); i++) {
			press(javax.microedition.lcdui.Canvas.KEY_NUM5);
			Thread.sleep(300);
		}
	}

	/**
	 * Puts the player on the tile below the map object at (tileX, tileY), facing it, and presses 5
	 * until the talk is over and the world is on top again.
	 */
	public static void talkTo(final int tileX, final int tileY) throws Exception {
		final unnamed.WorldScreen world = unnamed.WorldScreen.instance;
		standBelow(tileX, tileY);
		// Held rather than pressed, because the world screen reads the key that is down, not a
		// press and release sent back to back.
		hold(javax.microedition.lcdui.Canvas.KEY_NUM5, 200);
		for (int i = 0; i < 30; i++) {
			Thread.sleep(250);
			// A single look could catch the world between two dialogue boxes, so it must still be
			// on top 1.2 s later before the talk counts as over.
			if (top() == world) {
				Thread.sleep(1200);
				if (top() == world) {
					return;
				}
			}
			press(javax.microedition.lcdui.Canvas.KEY_NUM5);
		}
	}

	/** A key press and release, as the keypad sends them. */
	public static void press(final int key) throws InterruptedException {
		GameCore.instance.keyPressed(key);
		GameCore.instance.keyReleased(key);
		// The sleep gives the game thread time to take the key before the next one arrives.
		Thread.sleep(150);
	}

	/** Holds a key down for a while, as the world screen reads the key that is down. */
	public static void hold(final int key, final long millis) throws InterruptedException {
		GameCore.instance.keyPressed(key);
		Thread.sleep(millis);
		GameCore.instance.keyReleased(key);
		Thread.sleep(150);
	}

	/** The screen on top of the game's screen stack, or null. */
	public static Screen top() throws Exception {
		// screenStack is a private static field of Screen, so it is read through reflection as a
		// raw Stack.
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

	/**
	 * Loads the game's dice: every roll (DrawUtil's random source) shows value % bound; null gives
	 * fair dice again.
	 */
	public static void setDice(final Integer value) throws Exception {
		final Field dice = unnamed.DrawUtil.class.getDeclaredField("random");
		dice.setAccessible(true);
		// Only the no-argument nextInt() is overridden; Random's other methods, nextInt(int) among
		// them, still give real random numbers.
		dice.set(null, value == null ? new java.util.Random() : new java.util.Random() {
			public int nextInt() {
				return value.intValue();
			}
		});
	}

	/** Puts the player on the tile below (tileX, tileY), facing up at it. */
	static void standBelow(final int tileX, final int tileY) {
		// Tiles are 16 pixels, so tile (5, 7) puts the player at x 80 and y (7 + 1) × 16 = 128.
		player().x = tileX << 4;
		player().y = (tileY + 1) << 4;
		player().setDirection(3);
	}

	/** Waits up to millis until the game has taken the last key pressed; false if it has not. */
	static boolean keyTaken(final long millis) throws Exception {
		final Field held = GameCore.class.getDeclaredField("heldKey");
		held.setAccessible(true);
		// heldKey goes back to 0 once the game has taken the key; it is polled every 25 ms.
		for (long waited = 0; waited < millis && held.getInt(null) != 0; waited += 25) {
			Thread.sleep(25);
		}
		return held.getInt(null) == 0;
	}

	/** The value of the object's field of that name, declared in its class or a superclass. */
	public static Object field(final Object object, final String name) throws Exception {
		Class type = object.getClass();
		// The search stops at Object, whose superclass is null, so a field declared only on Object
		// ends in NoSuchFieldException.
		while (type.getSuperclass() != null) {
			try {
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (final NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The player of the running world. */
	static PlayerState player() {
		return WorldScreen.instance.player;
	}

	/** How many of the item the bag holds. */
	static int count(final int id) {
		final ItemStack stack = WorldScreen.instance.findItemSlotById(id);
		return stack == null ? 0 : stack.count;
	}

	/** Puts exactly n of the item in the bag. */
	static void set(final int id, final int n) {
		// Empties the item first, so that n becomes the exact count rather than being added to
		// what is already there.
		while (count(id) > 0) {
			WorldScreen.instance.consumeItem(id, count(id));
		}
		// An n of 0 or less leaves the item out of the bag.
		if (n > 0) {
			WorldScreen.instance.addItem(AssetLoader.getResolvedObject(id), n);
		}
	}
}
