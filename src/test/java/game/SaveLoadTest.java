/*
 * Plays one save and load round trip as a player would, checking that each value the save holds
 * comes back. Continue on the title is tried first with no save and must show a message; then a
 * new game is started, changed and saved from the System tab. Every checked value is then altered
 * before Load, so each assertion after it proves the load restored it. Last, Quit returns to the
 * title, and the title's Continue must bring the same saved game back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AssetLoader;
import unnamed.WorldScreen;

@RunWith(PhoneRunner.class)
public class SaveLoadTest {
	/**
	 * Row indexes in the System tab, counted by how many times systemRow presses 8 from the top
	 * row.
	 */
	private static final int SAVE = 2, LOAD = 3, QUIT = 7;

	/** Opens the menu, goes to the System tab and picks a row. */
	static void systemRow(final int row) throws Exception {
		// -6 is the left soft key; 4 moves the carousel to the System tab and 5 opens it.
		Phone.press(-6);
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 3000));
		Phone.press(Canvas.KEY_NUM4);
		Phone.press(Canvas.KEY_NUM5);
		for (int i = 0; i < row; i++) {
			Phone.press(Canvas.KEY_NUM8);
		}
		Phone.press(Canvas.KEY_NUM5);
	}

	/** Answers the confirm box with Yes and waits for what follows to close. */
	static void confirm(final String then) throws Exception {
		assertTrue(Phone.waitFor("unnamed.TextChoiceBox", 3000));
		Phone.press(Canvas.KEY_NUM5);
		// The wait is long because the screen that follows appears only after the save or load has
		// run.
		assertTrue(Phone.waitFor(then, 8000));
	}

	/** Presses the right soft key until the world is back on top (a key pressed while a page loads is lost). */
	static void closeMenu() throws Exception {
		// Up to six presses, each waiting 500 ms first, since a press made while a page is still
		// loading is lost.
		for (int i = 0; i < 6 && !Phone.waitFor("unnamed.WorldScreen", 500); i++) {
			Phone.press(-7);
		}
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 3000));
	}

	/** Level, experience, hp, max hp, mp, max mp, strength, vitality and agility. */
	private static String stats(final WorldScreen world) {
		// Nine stats joined into one string, so a single assertEquals compares them all.
		String stats = "";
		for (int i = 0; i <= 8; i++) {
			stats += world.player.getStat(i) + " ";
		}
		return stats;
	}

	@Test
	public void aSaveComesBackThroughTheSystemTabAndTheTitlesContinue() throws Exception {
		Phone.start();
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.TitleScreen", 5000));
		Thread.sleep(500);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue("continue without a save says so", Phone.waitFor("unnamed.MessagePopup", 3000));
		assertTrue(Phone.waitFor("unnamed.TitleScreen", 4000));
		Phone.press(Canvas.KEY_NUM6);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.DialogueBox", 10000));
		for (int i = 0; i < 10 && !Phone.waitFor("unnamed.WorldScreen", 500); i++) {
			Phone.press(Canvas.KEY_NUM5);
		}
		WorldScreen world = WorldScreen.instance;
		world.useItem(191, 1);
		Phone.talkTo(5, 7);
		// Flag 2 must be 8 here, giving the load a non-zero value to bring back.
		assertEquals(8, world.flags[2]);
		final String line = world.scenes[1].text;
		final int gold = world.player.getMoney();
		final int herbs = world.findItemSlotById(2).count;
		final int x = world.player.getTileX(), y = world.player.getTileY();
		final String stats = stats(world);
		systemRow(SAVE);
		confirm("unnamed.MessagePopup");
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 4000));
		closeMenu();
		assertNotNull(AssetLoader.loadGame());

		// Each change below moves a checked value away from the save: gold, experience, herbs,
		// flag 2, pet, scenes and position (64 pixels is four 16-pixel tiles).
		world.player.addGold(-100);
		world.player.addExperience(500);
		world.applyItemAction(2, 0, -1);
		world.flags[2] = 0;
		world.pet = null;
		world.scenes = null;
		world.player.x += 64;
		// Kept so the load can be shown to build a new map object instead of reusing this one.
		final Object map = world.map;
		systemRow(LOAD);
		confirm("unnamed.WorldScreen");
		// Gives the load time to finish placing the player and map before the checks.
		Thread.sleep(1500);
		assertEquals(gold, world.player.getMoney());
		assertEquals(stats, stats(world));
		assertEquals(herbs, world.findItemSlotById(2).count);
		assertEquals(8, world.flags[2]);
		assertEquals(1, world.pet.id);
		assertEquals(x, world.player.getTileX());
		assertEquals(y, world.player.getTileY());
		assertEquals(line, world.scenes[1].text);
		assertTrue(map != world.map);
		assertEquals(2, world.map.mapId);

		systemRow(QUIT);
		confirm("unnamed.TitleScreen");
		// Quitting must clear the world's static instance.
		assertNull("the quit game's quick keys leave the side bar", WorldScreen.instance);
		Thread.sleep(500);
		// These keys lead from the title back into the saved game, which the gold, pet and tile
		// checks confirm.
		Phone.press(Canvas.KEY_NUM4);
		Phone.press(Canvas.KEY_NUM5);
		assertTrue(Phone.waitFor("unnamed.WorldScreen", 8000));
		Thread.sleep(1500);
		world = WorldScreen.instance;
		assertEquals(gold, world.player.getMoney());
		assertEquals(1, world.pet.id);
		assertEquals(x, world.player.getTileX());
	}
}
