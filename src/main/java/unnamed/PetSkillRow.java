package unnamed;

/**
 * A row of the pet-skill list: a skill and whether the pet has it equipped.
 */
public final class PetSkillRow {
    public Skill skill = null;
    public boolean equipped = false;

    public PetSkillRow(Skill skill, boolean equipped) {
        // Both values are stored as given. skill may be null.
        this.skill = skill;
        this.equipped = equipped;
    }
}
