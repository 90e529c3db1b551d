package unnamed;

/**
 * Base of the items the player wears in an equipment slot: weapons (Weapon), armour
 * (Armor) and accessories (Accessory).
 */
public abstract class WornItem extends Item {

    /**
     * Each subclass passes its own kind byte. Weapon passes 9.
     */
    protected WornItem(byte kind) {
        super(kind);
    }
}
