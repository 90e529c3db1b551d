/*
 * Checks that the Save Stone on map 2 writes a save and that saving from the System tab on map 3
 * leaves that save unchanged.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.WorldScreen;

@RunWith(PhoneRunner.class)
public class SaveTest {
	@Test
	public void theSaveStoneSavesAndTheFieldRefusesTheSystemTabsSave() throws Exception {
		final WorldScreen world = Phone.newGame();
		assertNull(AssetLoader.loadGame());
		Phone.talkTo(9, 10);
		assertEquals(2, AssetLoader.loadGame().mapId);

		// through the gap in the east fence to the East Field, where saving is off
		world.player.x = 18 << 4;
		// Direction 0 is set with the player left of the fence gap before 6 is held.
		world.player.y = 12 << 4;
		world.player.setDirection(0);
		// The world reads the key held down, so 6 stays pressed until the map id turns to 3, for
		// at most 60 × 50 ms = 3 s.
		GameCore.instance.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 60 && world.mapId != 3; i++) {
			Thread.sleep(50);
		}
		GameCore.instance.keyReleased(Canvas.KEY_NUM6);
		Thread.sleep(2000);
		assertEquals(3, world.map.mapId);
		SaveLoadTest.systemRow(2);
		SaveLoadTest.confirm("unnamed.MessagePopup");
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 4000));
		// Still map 2: the refused save did not overwrite the stone's save.
		assertEquals(2, AssetLoader.loadGame().mapId);
	}
}
