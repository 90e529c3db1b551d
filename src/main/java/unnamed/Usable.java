package unnamed;

/**
 * An object that can sit on a hot-key slot (player.itemSlots): an item stack, a consumable or a
 * skill.
 */
public interface Usable {

    /** Runs the object from a hot-key slot. */
    void use(PlayerState player, int slot);

    /** Puts the object on hot-key slot {@code slot}. */
    void placeAt(int slot);
}
