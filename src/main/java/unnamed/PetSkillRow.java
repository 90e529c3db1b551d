package unnamed;

/**
 * A row of the pet-skill list: a skill and whether the pet has it equipped.
 */
public final class PetSkillRow {
    public Skill equipment = null;
    public boolean flagged = false;

    public PetSkillRow(Skill equipment, boolean flagged) {
        this.equipment = equipment;
        this.flagged = flagged;
    }
}
