/*
 * Puts the player near the village's east edge and walks it across two map changes. After each
 * change it checks the map id and where the player lands. Coordinates are written as multiples of
 * 16 (<< 4), for example 17 << 4 = 272.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.WorldScreen;

@RunWith(PhoneRunner.class)
public class MapChangeTest {
	@Test
	public void theEastGapLeadsToTheEastFieldAndItsWestGapBack() throws Exception {
		final WorldScreen world = Phone.newGame();
		world.player.x = 17 << 4;
		world.player.y = 12 << 4;
		world.player.setDirection(0);
		walkUntilMap(world, Canvas.KEY_NUM6, 3);
		assertEquals(3, world.map.mapId);
		assertEquals(1 << 4, world.player.x);
		assertEquals(10 << 4, world.player.y);
		assertTrue(world.map.enemies.length > 0);

		walkUntilMap(world, Canvas.KEY_NUM4, 2);
		assertEquals(2, world.map.mapId);
		assertEquals(18 << 4, world.player.x);
		assertEquals(12 << 4, world.player.y);
	}

	/** Holds the key until the step trigger has loaded the map, then waits for the world to run. */
	private static void walkUntilMap(final WorldScreen world, final int key, final int mapId) throws Exception {
		GameCore.instance.keyPressed(key);
		// Holds the key for at most 3 seconds, until world.mapId shows the target map, and only
		// then releases it.
		for (int i = 0; i < 100 && world.mapId != mapId; i++) {
			Thread.sleep(30);
		}
		GameCore.instance.keyReleased(key);
		// Then waits up to 5 seconds until the new map object exists with the target id and
		// GameCore.touchActive is set. The pause after that lets the world run before anything is
		// asserted.
		for (int i = 0; i < 100 && (world.map == null || world.map.mapId != mapId || !GameCore.touchActive); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
	}
}
