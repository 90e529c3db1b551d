/*
 * Checks the world map reached from the system menu. Before the Elder's talk it is refused with a
 * message and the menu returns. After the talk it opens on node 0, steps with 6 and 4, and the
 * right soft key closes it back to the menu. A second test builds the grid on a map with no place
 * and expects the arrows to be ignored.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.NodeGrid;

@RunWith(PhoneRunner.class)
public class WorldMapTest {
	/**
	 * The system-menu row that opens the world map.
	 */
	private static final int WORLD_MAP = 4;

	@Test
	public void theWorldMapOpensOnceTheElderGaveItArrowsMoveAndTheRightSoftKeyClosesIt() throws Exception {
		Phone.newGame();
		SaveLoadTest.systemRow(WORLD_MAP);
		assertTrue("not yet: a message", Phone.waitFor("unnamed.MessagePopup", 3000));
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 4000));
		SaveLoadTest.closeMenu();

		Phone.talkTo(5, 7);
		SaveLoadTest.systemRow(WORLD_MAP);
		assertTrue(Phone.waitFor("unnamed.NodeGrid", 3000));
		final NodeGrid grid = (NodeGrid) Phone.top();
		// currentNode is private, so it is read by reflection.
		final Field node = NodeGrid.class.getDeclaredField("currentNode");
		node.setAccessible(true);
		assertEquals(0, node.getInt(grid));
		Phone.press(Canvas.KEY_NUM6);
		assertEquals(1, node.getInt(grid));
		Thread.sleep(1000);
		Phone.press(Canvas.KEY_NUM4);
		assertEquals(0, node.getInt(grid));
		Thread.sleep(1000);
		// -7 is the right soft key.
		Phone.press(-7);
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 2000));
	}

	@Test
	public void onAMapWithNoPlaceOnTheWorldMapTheArrowsMoveNothing() throws Exception {
		AssetLoader.loadWorldMap();
		final NodeGrid grid = new NodeGrid(1, 0, 0, 176, 208); // only maps 2 and 3 have a place
		assertFalse(grid.handleKey(Canvas.KEY_NUM6, 0));
		assertFalse(grid.handleKey(Canvas.KEY_NUM2, 0));
		assertTrue(grid.handleKey(-7, 0));
	}
}
