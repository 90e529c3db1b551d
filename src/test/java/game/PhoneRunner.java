package game;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator, the phone the game runs on: the test class and the
 * game's classes are loaded by MicroEmulator's MIDlet class loader, so resources, the display and
 * the record stores work as they do for the game. Each test class gets its own JVM (see the
 * surefire settings), so its phone starts empty.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {
	/**
	 * Turns off MicroEmulator's class preprocessing for the JUnit classes and this runner, which
	 * both sides of the loader boundary use.
	 */
	private static final String[] SHARED = { "org.junit.Test", "org.junit.Assert", "org.junit.Before", "org.junit.After",
			"org.junit.BeforeClass", "org.junit.AfterClass", "org.junit.runner.RunWith", "game.PhoneRunner" };
	private static ClassLoader loader;

	public PhoneRunner(final Class testClass) throws Exception {
		super(load(testClass));
	}

	/**
	 * The emulator starts once per JVM; every later test class is loaded through the same MIDlet
	 * class loader.
	 */
	private static synchronized Class load(final Class testClass) throws Exception {
		if (loader == null) {
			Headless.main(new String[] { "--propertiesjad", "game.jad", "game.PhoneMIDlet" });
			// The loader may still be unset when Headless.main returns; this wait has no time
			// limit.
			while (MIDletResourceLoader.classLoader == null) {
				Thread.sleep(10);
			}
			loader = MIDletResourceLoader.classLoader;
			for (int i = 0; i < SHARED.length; i++) {
				((MIDletClassLoader) loader).disableClassPreporcessing(SHARED[i]);
			}
		}
		// The test class is loaded again through the MIDlet loader, and the runner runs that copy,
		// not the class passed in.
		return loader.loadClass(testClass.getName());
	}
}
