package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Enemy;
import unnamed.Pet;
import unnamed.WorldScreen;

/** The pet in the East Field of a new game: it follows the player, fights and learns. */
@RunWith(PhoneRunner.class)
public class PetFightTest {
	private static WorldScreen world;

	/** A new game; the player walks through the village's east gap and hatches the Pup Egg. */
	private static Pet field() throws Exception {
		world = Phone.newGame();
		// Tile 18,12 facing east; 600 ms of 6 takes the player through the gap.
		world.player.x = 18 << 4;
		world.player.y = 12 << 4;
		world.player.setDirection(0);
		Phone.hold(Canvas.KEY_NUM6, 600);
		for (int i = 0; i < 50 && world.map.mapId != 3; i++) {
			Thread.sleep(100);
		}
		Phone.waitFor("unnamed.WorldScreen", 3000);
		world.useItem(191, 1);
		return world.pet;
	}

	private static Enemy enemy(final int id) {
		for (int i = 0; i < world.map.enemies.length; i++) {
			if (world.map.enemies[i].id == id) {
				return world.map.enemies[i];
			}
		}
		// Null when no enemy with that id is on the map.
		return null;
	}

	@Test
	public void thePetFollowsThePlayerFightsItsFoesAndLearnsFromThePlayersHits() throws Exception {
		final Pet pet = field();
		final Enemy slime = enemy(10);
		world.player.x = 5 << 4;
		world.player.y = 10 << 4;
		world.player.setDirection(0);
		// The slime starts with 30 HP; the loop ends at the first hit.
		for (int i = 0; i < 80 && slime.getHp() == 30; i++) {
			Thread.sleep(100);
		}
		assertTrue(slime.getHp() < 30);
		// the bite cost MP, and only regaining raises it again
		assertTrue(pet.getMp() < pet.getMaxMp());
		// low keeps the lowest MP seen, so a further bite between two samples is not taken for
		// regaining.
		int low = pet.getMp();
		boolean regained = false;
		for (int i = 0; i < 60 && !regained; i++) {
			Thread.sleep(100);
			final int mp = pet.getMp();
			regained = mp > low;
			low = Math.min(low, mp);
		}
		assertTrue(regained);

		// striking while the player is more than 240 pixels away, the pet is put back beside it
		for (int i = 0; i < 300 && pet.state != 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, pet.state);
		// Tile 22,18 is far from the strike; the pet must end on the player's exact coordinates.
		world.player.x = 22 << 4;
		world.player.y = 18 << 4;
		boolean beside = false;
		for (int i = 0; i < 60 && !beside; i++) {
			Thread.sleep(20);
			beside = pet.x == world.player.x && pet.y == world.player.y;
		}
		assertTrue(beside);

		// back at the slime, the player's hits give the pet experience
		world.player.x = slime.x - 20;
		world.player.y = slime.y;
		world.player.setDirection(0);
		// getLevel here is read as the pet's experience, which the player's hits raise.
		final int exp = pet.getLevel();
		for (int i = 0; i < 30 && pet.getLevel() == exp; i++) {
			Phone.hold(Canvas.KEY_NUM5, 150);
		}
		assertTrue(pet.getLevel() > exp);
		// the dice show 50: the slime drops loot
		Phone.setDice(new Integer(50));
		// The dice stay at 50 until the slime is dead.
		for (int i = 0; i < 60 && !slime.isDead(); i++) {
			Phone.hold(Canvas.KEY_NUM5, 150);
		}
		assertTrue(slime.isDead());
		// Null returns the dice to chance for the tests after this one.
		Phone.setDice(null);

		// the player walks off to the south-west; the pet, its foe gone, comes along and fetches
		// the loot, and rested and woken on the way in the pet tab it starts again from the player
		world.player.x = 2 << 4;
		world.player.y = 16 << 4;
		for (int i = 0; i < 200 && pet.state != 7; i++) {
			Thread.sleep(50);
		}
		assertEquals(7, pet.state);
		Phone.press(-6);
		assertTrue(Phone.waitFor("unnamed.PageCarousel", 3000));
		// the pet tab's "rest" button, pressed twice
		final int[] keys = { Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM5 };
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertTrue(Phone.keyTaken(2000));
			// After the fifth key (index 4) the pet rests; the sixth wakes it.
			assertTrue(i != 4 || !pet.isActive());
		}
		assertTrue(pet.isActive());
		SaveLoadTest.closeMenu();
		boolean near = false;
		for (int i = 0; i < 150 && !near; i++) {
			Thread.sleep(100);
			// Distances are compared squared, against 48 pixels; no loot left means the pet
			// fetched it.
			near = world.findLoot() == null && pet.distanceSq(world.player) <= 48 * 48;
		}
		assertTrue(near);
	}
}
