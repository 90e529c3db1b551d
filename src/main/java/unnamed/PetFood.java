package unnamed;

/**
 * The item kinds the pet can eat: consumables (1) and experience items (3), both of which carry
 * a pet experience value.
 */
public final class PetFood {
	/**
	 * A public array, so any caller can change these entries.
	 */
	public static final byte[] ITEM_TYPES = {1, 3};
}
