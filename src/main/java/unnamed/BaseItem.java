package unnamed;

/**
 * Base of the items the player wears in an equipment slot: weapons (Equipment2), armour
 * (AttackWrapper) and accessories (AbilityItem).
 */
public abstract class BaseItem extends Item3 {

    protected BaseItem(byte kind) {
        super(kind);
    }
}
