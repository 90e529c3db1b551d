package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Action;
import unnamed.Pet;
import unnamed.Stats;
import unnamed.StringTable;
import unnamed.WorldScreen;

/**
 * The score upload the Elder offers under "My deeds" (script opcode 48) once a pet travels with
 * the player (Greenvale's script sets flag 13 where an egg hatches): the sign-in stand-in
 * signs the player in, then the stats go through HttpClient to the score server stand-in
 * (stubs/ScoreServer.java), started here with java as the README starts it, but on a free port.
 */
@RunWith(PhoneRunner.class)
public class ScoreUploadTest {
	@Test
	public void theUploadGoesToTheScoreServerAndTheGameShowsItsOutcome() throws Exception {
		// Port 0 lets the server pick a free port; this JDK's own java runs the source file
		// directly.
		final Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/ScoreServer.java", "0").redirectErrorStream(true).start();
		try {
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
			final String address = out.readLine(); // "Score server at http://localhost:port"
			Stats.server = address.substring(address.indexOf("http://"));
			final WorldScreen world = Phone.newGame();
			Phone.endScene(); // the rest of the opening scene
			world.flags[11] = 1; // the elder's gift already given

			// no pet travels with the player: the Elder says when deeds go up, and nothing is uploaded
			myDeeds(world);
			assertTrue(Phone.waitFor("unnamed.DialogueBox", 3000));
			assertTrue(((String) Phone.field(Phone.top(), "text")).startsWith("Deeds go up to the board once a companion"));
			settle();
			assertTrue(Phone.top() == world);
			// The server prints a line for each request, so nothing ready to read means nothing
			// was uploaded.
			assertFalse(out.ready());

			hatchPup(world);

			// account[2] is empty while nobody is signed in; the upload has to fill it.
			assertEquals("", Stats.account[2]); // nobody signed in: the upload signs the player in
			assertEquals(StringTable.get(191), upload(world));
			assertTrue(Stats.account[2].length() > 0);
			final String request = out.readLine();
			// The line the server printed holds the request: k is the signed-in account value, and
			// data holds the stats as a list.
			assertTrue(request, request.startsWith("Score upload: k=" + Stats.account[2] + "&data=[{id:1,"));
			assertTrue(request, request.endsWith("}]&gc=YOUR_GAME_CODE"));
			assertTrue(request, request.indexOf("{id:16,value:\"1\"}") > 0); // the new pup's level

			// the upload itself, should a script reach it while no pet travels with the player
			final Pet pup = world.pet;
			world.pet = null;
			final Method submit = Action.class.getDeclaredMethod("submitStats");
			submit.setAccessible(true);
			// An Action read from a fixed three-byte stream, with null as its second argument, is
			// only the object submitStats is called on.
			assertEquals(Boolean.TRUE, submit.invoke(Action.readAction(new DataInputStream(new ByteArrayInputStream(new byte[] { 63, 0, 0 })), null)));
			world.pet = pup;
			final String petless = out.readLine();
			// With no pet, stat 16 is sent as 0 and stat 17 as -1.
			assertTrue(petless, petless.endsWith("{id:16,value:\"0\"},{id:17,value:\"-1\"}]&gc=YOUR_GAME_CODE"));

			// The server is stopped and waited on, so the next upload fails and the game shows
			// string 192.
			server.destroy();
			server.waitFor();
			assertEquals(StringTable.get(192), upload(world));
		} finally {
			// Stops the server process even when an assertion fails, so it never outlives the
			// test.
			server.destroy();
		}
	}

	/** The Pet Keeper's Pup egg (submitStats reads the pet). */
	private static void hatchPup(final WorldScreen world) throws Exception {
		talk(world, 4, 14);
		Phone.press(Canvas.KEY_NUM5); // his line
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 3000));
		Phone.press(Canvas.KEY_NUM5);
		settle();
		assertTrue(world.pet != null);
	}

	/** Presses 5 until the talk is over. */
	private static void settle() throws Exception {
		for (int i = 0; i < 10 && !Phone.waitFor("unnamed.WorldScreen", 300); i++) {
			Phone.press(Canvas.KEY_NUM5);
		}
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 3000));
		Thread.sleep(300);
	}

	/** Talks to the Elder and picks "My deeds". */
	private static void myDeeds(final WorldScreen world) throws Exception {
		talk(world, 5, 7);
		for (int i = 0; i < 10 && !Phone.waitFor("unnamed.TextChoiceBox", 400); i++) {
			Phone.press(Canvas.KEY_NUM5); // his greeting
		}
		Phone.press(Canvas.KEY_NUM2); // My deeds
		Phone.press(Canvas.KEY_NUM5);
	}

	/** Talks to the Elder, picks "My deeds" and Upload; returns the outcome shown, or null. */
	private static String upload(final WorldScreen world) throws Exception {
		myDeeds(world);
		assertTrue(Phone.waitFor("unnamed.MessagePopup", 3000)); // the achievement points
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 5000));
		Phone.press(Canvas.KEY_NUM5); // Upload
		String shown = null;
		if (Phone.waitFor("unnamed.MessagePopup", 3000)) {
			shown = (String) Phone.field(Phone.top(), "text");
			Phone.press(Canvas.KEY_NUM5);
		}
		settle();
		return shown;
	}

	/** Stands the player below the map object at (x, y), facing it, and holds 5 (the world reads held keys). */
	private static void talk(final WorldScreen world, final int x, final int y) throws Exception {
		Phone.standBelow(x, y);
		// The sleeps let the world take the new position before 5 is held, and read the key while
		// it is down.
		Thread.sleep(200);
		GameCore.instance.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(200);
		GameCore.instance.keyReleased(Canvas.KEY_NUM5);
		Thread.sleep(300);
	}
}
