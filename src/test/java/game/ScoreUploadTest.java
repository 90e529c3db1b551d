package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Action;
import unnamed.MessagePopup;
import unnamed.Stats;
import unnamed.StringTable;
import unnamed.WorldScreen;

/**
 * The score upload the Elder offers under "My deeds" (script opcode 48): the sign-in stand-in,
 * then the stats go through HttpClient to a score server run here, on this machine.
 */
@RunWith(PhoneRunner.class)
public class ScoreUploadTest {
	/** The score server, on this machine: keeps each request as "METHOD path body", answers status. */
	static final Vector requests = new Vector();
	static int status = 200;

	@Test
	public void theUploadGoesToTheScoreServerAndTheGameShowsItsOutcome() throws Exception {
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						final DataInputStream in = new DataInputStream(socket.getInputStream());
						final String line = readLine(in);
						int length = 0;
						for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
							if (header.toLowerCase().startsWith("content-length:")) {
								length = Integer.parseInt(header.substring(15).trim());
							}
						}
						final byte[] body = new byte[length];
						in.readFully(body);
						requests.addElement(line.substring(0, line.lastIndexOf(' ')) + " " + new String(body, "UTF-8"));
						socket.getOutputStream().write(("HTTP/1.0 " + status + " X\r\nContent-Length: 0\r\n\r\n").getBytes());
						socket.close();
					}
				} catch (IOException closed) {
				}
			}
		}.start();
		try {
			Stats.server = "http://127.0.0.1:" + server.getLocalPort();
			final WorldScreen world = Phone.newGame();
			hatchPup(world);
			world.flags[11] = 1; // the elder's gift already given

			assertNull(upload(world)); // nobody signed in: nothing is sent, nothing shown
			assertEquals(0, requests.size());

			Stats.account[2] = "key1";
			assertEquals(StringTable.get(191), upload(world));
			assertEquals(1, requests.size());
			final String request = (String) requests.elementAt(0);
			assertTrue(request, request.startsWith("POST /portal/gameupdata? k=key1&data=[{id:1,"));
			assertTrue(request, request.endsWith("}]&gc=YOUR_GAME_CODE"));
			assertTrue(request, request.indexOf("{id:16,value:\"1\"}") > 0); // the new pup's level

			status = 500;
			assertEquals(StringTable.get(192), upload(world));
		} finally {
			Stats.account[2] = "";
			server.close();
		}
	}

	private static String readLine(final DataInputStream in) throws IOException {
		final StringBuffer line = new StringBuffer();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** The Pet Keeper's Pup egg (submitStats reads the pet). */
	private static void hatchPup(final WorldScreen world) throws Exception {
		Phone.endScene(); // the rest of the opening scene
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

	/** Talks to the Elder, picks "My deeds" and Upload; returns the outcome shown, or null. */
	private static String upload(final WorldScreen world) throws Exception {
		talk(world, 5, 7);
		for (int i = 0; i < 10 && !Phone.waitFor("unnamed.TextChoiceBox", 400); i++) {
			Phone.press(Canvas.KEY_NUM5); // his greeting
		}
		Phone.press(Canvas.KEY_NUM2); // My deeds
		Phone.press(Canvas.KEY_NUM5);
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
		Thread.sleep(200);
		GameCore.instance.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(200);
		GameCore.instance.keyReleased(Canvas.KEY_NUM5);
		Thread.sleep(300);
	}
}
