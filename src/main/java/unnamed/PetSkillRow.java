package unnamed;

/**
 * A row of the pet-skill list: a skill and whether the pet has it equipped.
 */
public final class PetSkillRow {
    public Skill skill = null;
    public boolean flagged = false;

    public PetSkillRow(Skill skill, boolean flagged) {
        this.skill = skill;
        this.flagged = flagged;
    }
}
