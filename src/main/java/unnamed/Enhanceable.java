package unnamed;

/**
 * Equipment with enhancement slots: the weapon (Weapon) and the armour (Armor).
 */
public interface Enhanceable {

    /**
     * Number of enhancement slots; zero makes EnhanceItemScreen refuse the item with a message.
     */
    byte getSlotCount();

    /** The slot array; an empty slot is null, and the array is null when there are no slots. */
    Enhancement[] getSlots();

    /** Slot type an enhancement must have: 1 weapon, 2 armour. */
    byte getSlotType();

    /** Highest enhancement level this equipment accepts. */
    byte getMaxLevel();

    /** True when no slot is free. */
    boolean isFull();

    /** Puts the enhancement into the first free slot. */
    void addEnhancement(Enhancement enhancement);
}
