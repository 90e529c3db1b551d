package unnamed;

/**
 * Shared constants, reached through GameConstants.X or unqualified by the classes that implement it.
 */
public interface GameConstants {
	/** The item hot-slot each key index (0..5, keys 1, 3, 7, 9, *, #) selects. */
	int[] KEY_CODES = {0, 1, 2, 3, 4, 5};
	/** The six item hot-slots, by the key each sits on: 1, 3, 7, 9, *, #. */
	int[] itemSlotLayout = {49, 51, 55, 57, 42, 35};
	/** The three auto-use slots: HP (0), MP (1) and the ailment cure (2). */
	int[] autoUseSlotLayout = {0, 1, 2};
	/** The item kinds that are equipment: accessory (7), weapon (9) and armour (10). */
	byte[] equipmentKinds = {7, 9, 10};
	/** Frames each status slot (effects 50..54) lasts: about ten seconds at 55 ms a frame. */
	int[] DURATIONS = {180, 180, 180, 180, 180};
}
