/*
 * Tests GameCore on a phone forced onto the plain back-buffer path. core() builds one shared
 * GameCore the first time it is called, while a proxy answers the Double-Buffer JAD property with
 * "false"; both tests then use its static state. One test paints the frame and reads the back
 * buffer after a flush; the other sets soft-key codes and checks what takeKey returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.GameCore;
import game.MainMIDlet;
import game.Phone;
import game.PhoneRunner;

/**
 * GameCore on a phone whose JAD says Double-Buffer: false (the plain back buffer): what it shows
 * and how it reads the soft keys the player has set. The game loop is not run.
 */
@RunWith(PhoneRunner.class)
public class DisplayAndKeysTest {
	@Test
	public void theFrameIsShownBeforeTheOverlayIs() throws Exception {
		// core() runs first so that the instance exists before the static doubleBuffered flag and
		// frameGraphics are read.
		core();
		assertFalse(GameCore.doubleBuffered);
		GameCore.fillBackground(GameCore.frameGraphics, 0xFF0000);
		core().flushGraphics();
		// The pixel read is at x 160 (the 150 px sidebar plus 10) and y 10, inside the game area.
		final int[] pixel = new int[1];
		((Image) Phone.field(core(), "offscreenBuffer")).getRGB(pixel, 0, 1, 150 + 10, 10, 1, 1);
		assertEquals("the game area, right of the 150 px sidebar", 0xFF0000, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void softKeyCodesSetInTheSettingsActAsTheSoftKeys() throws Exception {
		final Field codes = GameCore.class.getDeclaredField("keyCodes");
		codes.setAccessible(true);
		// Only entries [2] and [3] are set: -21 should come back as -6 and -22 as -7, while key 5
		// passes through unchanged.
		codes.set(core(), new String[] { null, null, "-21", "-22" });
		Phone.press(-21);
		assertEquals(-6, GameCore.takeKey());
		Phone.press(-22);
		assertEquals(-7, GameCore.takeKey());
		Phone.press(Canvas.KEY_NUM5);
		assertEquals(Canvas.KEY_NUM5, GameCore.takeKey());
	}

	private static GameCore core() throws Exception {
		if (GameCore.instance == null) {
			// the phone's own bridge, which the MIDlet class asks for its JAD properties
			final ClassLoader loader = MIDlet.class.getClassLoader();
			final Field field = loader.loadClass("org.microemu.MIDletBridge").getDeclaredField("emulator");
			field.setAccessible(true);
			final Object phone = field.get(null);
			field.set(null, Proxy.newProxyInstance(loader, new Class[] { loader.loadClass("org.microemu.MicroEmulator") },
					new InvocationHandler() {
						public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
							// Only this one property is faked; every other call goes on to the
							// real emulator.
							if (method.getName().equals("getAppProperty") && "Double-Buffer".equals(args[0])) {
								return "false";
							}
							return method.invoke(phone, args);
						}
					}));
			// The finally restores the real emulator even if construction throws, so only this
			// construction sees the forced property.
			try {
				Display.getDisplay(new MainMIDlet()).setCurrent(GameCore.instance = new GameCore());
			} finally {
				field.set(null, phone);
			}
		}
		return GameCore.instance;
	}
}
