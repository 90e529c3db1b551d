package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.PakFile;
import unnamed.PlayerState;
import unnamed.TileMap;
import unnamed.WorldScreen;

@RunWith(PhoneRunner.class)
public class WalkingTest {
	/**
	 * A single new game is shared by all tests, so each test sets the player's position itself.
	 */
	private static WorldScreen world;

	private static WorldScreen world() throws Exception {
		if (world == null) {
			world = Phone.newGame();
		}
		return world;
	}

	@Test
	public void thePlayerTurnsWalksAndIsStoppedByTheFenceAndByPeopleWithTheViewAndMinimapFollowing() throws Exception {
		final PlayerState player = world().player;
		// where a new game starts: tile (0, 24), on the row above the south fence
		player.x = 0;
		player.y = 24 << 4;
		// Key 6 faces 0 and walks right; key 8 then faces 2, and the south fence keeps y on row
		// 24.
		Phone.hold(Canvas.KEY_NUM6, 400);
		assertEquals(0, player.getFacing());
		assertTrue(player.x > 0);
		Phone.hold(Canvas.KEY_NUM8, 400);
		assertEquals(2, player.getFacing());
		assertEquals(24 << 4, player.y);

		// up column 4 until the Pet Keeper at (4, 14) is in the way
		player.x = 4 << 4;
		// After 3.5 s the player must have stopped on row 15, just below the Pet Keeper on row 14.
		Phone.hold(Canvas.KEY_NUM2, 3500);
		assertEquals(15 << 4, player.y);
		// The view centres on the player's middle (y + 8), less half the screen height.
		assertEquals(player.y - 8 - GameCore.halfHeight, world.map.scrollY);
		// the minimap marks the player's tile with a red dot
		final Image frame = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
		world.paint(frame.getGraphics(), 0, 0);
		// The minimap sits at the right edge and is as wide as its background image.
		final int miniMapLeft = GameCore.width - PakFile.open("/main.pak").getImage("mainui_mapbg.png").getWidth();
		final int[] dot = new int[1];
		// One pixel per tile: column 4 and row 15 from the minimap's origin (4 in, 10 down), less
		// the view's first tile.
		frame.getRGB(dot, 0, 1, miniMapLeft + 4 - world.map.viewTileX, 10 + 15 - world.map.viewTileY, 1, 1);
		assertEquals(0xff0000, dot[0] & 0xffffff);
	}

	@Test
	public void wallTilesAndSolidObjectsBlockButAStepTriggerDoesNot() throws Exception {
		final TileMap map = world().map;
		final PlayerState player = world.player;
		assertTrue(map.canOccupy(player, 19 << 4, 12 << 4, 16, 16)); // the exit trigger in the east gap
		assertFalse(map.canOccupy(player, 19 << 4, 11 << 4, 16, 16)); // the fence beside it
		assertFalse(map.canOccupy(player, 5 << 4, 7 << 4, 16, 16)); // the Elder
	}

	@Test
	public void blockedHalfwayAcrossTwoColumnsThePlayerSlidesIntoTheOpenOne() throws Exception {
		final PlayerState player = world().player;
		// below the end of the west fence (column 0, rows 0 to 19), half on column 1
		player.x = 8;
		player.y = 20 << 4;
		// The move up is refused, yet the player is nudged 4 px toward the open column, so x goes
		// from 8 to 12.
		assertFalse(world.map.moveSprite(player, 0, -4, 4));
		assertEquals(12, player.x);
	}

	@Test
	public void scrollingLeavesNoUndrawnRowsInTheView() throws Exception {
		world();
		// Map 2 is loaded apart from the world, so its scroll can be set directly.
		final TileMap map = new TileMap(2);
		map.loadMap();
		map.loadTileImages();
		final Image view = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
		final int[] row = new int[GameCore.screenWidth];
		for (int step = 0; step <= 28; step++) {
			// Steps 0 to 14 scroll from 56 up to 0 in 4 px steps, and steps 15 to 28 scroll back
			// down to 56.
			map.scrollY = step <= 14 ? 56 - step * 4 : (step - 14) * 4;
			map.draw(view.getGraphics());
			for (int y = 0; y < GameCore.screenHeight; y++) {
				view.getRGB(row, 0, row.length, 0, y, row.length, 1);
				// the map is drawn 10 px in from the left: columns 1 to 18 are floor or rock
				int black = 0;
				for (int x = 10 + 16; x < 10 + 19 * 16; x++) {
					if ((row[x] & 0xffffff) == 0) {
						black++;
					}
				}
				// The 18 columns span 288 pixels, so a row fails once 19 * 16 - 32 = 272 or more
				// of them are black.
				assertTrue("scrollY " + map.scrollY + ", row " + y, black < 19 * 16 - 16 - 16);
			}
		}
	}
}
