package unnamed;

/**
 * A row of the pet-skill list: a skill and whether the pet has it equipped.
 */
public final class Enemy2 {
    public Equipment3 equipment = null;
    public boolean flagged = false;

    public Enemy2(Equipment3 equipment, boolean flagged) {
        this.equipment = equipment;
        this.flagged = flagged;
    }
}
