package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A skill the player or a pet has.
 *
 * <p>Wraps a skill template and tracks its cooldown, upgrade level
 * and experience.
 */
public final class Skill extends Item implements GameConstants, Usable, ItemIcon {
    /**
     * May be null; the getters then return defaults such as -1, 0 or "".
     */
    public SkillType template = null;

    // Usage / timing state
    private int lastUseTick = 0;            // frame when the item was last used
    /**
     * Capped at 9 by addXp and levelUp.
     */
    private byte upgradeLevel = 1;          // upgrade level (1-based)
    /**
     * Kept current by recalcStats and levelUp. It is not recomputed on read.
     */
    private short mpCost = 0;               // MP cost at the current level
    private short xp = 0;                   // experience gained via use
    /**
     * Always 5 times upgradeLevel after recalcStats, and grows by 5 on each levelUp.
     */
    private short xpNeeded = 1;             // xp required to level up

    /**
     * Leaves the template null, so mpCost stays 0 and xpNeeded stays 1.
     */
    public Skill() {
        // Kind 11 marks a skill instance; templates use kind 8.
        super((byte) 11);
    }

    /**
     * Convenience constructor from a template and level.
     */
    public Skill(SkillType template, int initialLevel) {
        super((byte) 11);
        this.template = template;
        // Not range-checked; the cap of 9 applies only in addXp and levelUp.
        this.upgradeLevel = (byte) initialLevel;
        this.recalcStats();
    }

    /**
     * Convenience constructor with explicit xp.
     */
    public Skill(SkillType template, int initialLevel, int initialXp) {
        super((byte) 11);
        this.template = template;
        this.upgradeLevel = (byte) initialLevel;
        // Truncated to a short. xp at or above xpNeeded is not reduced until the next addXp.
        this.xp = (short) initialXp;
        this.recalcStats();
    }

    /**
     * recalculate the MP cost and xp thresholds.
     */
    private void recalcStats() {
        // Without a template the stats keep their field defaults.
        if (this.template == null)
            return;

        // Each level above 1 adds 25% of the base MP cost, with integer division. For base 40 at
        // level 3: 40 + 40*2*25/100 = 60, and xpNeeded becomes 15.
        this.mpCost = (short) (this.template.getBaseMpCost() + 
                (this.template.getBaseMpCost() * (upgradeLevel - 1) * 25 / 100));
        this.xpNeeded = (short) (upgradeLevel * 5);
    }

    /**
     * Write minimal persisted representation.
     */
    public final void write(DataOutputStream outputStream)
            throws IOException {
        // Persisted as a template id, the level, then xp truncated to one byte. Values over 127 do
        // not read back as written.
        outputStream.writeShort(this.template.getItemId());
        // Level and xp each take one byte after the short id.
        outputStream.writeByte(this.upgradeLevel);
        outputStream.writeByte(this.xp);
    }

    /**
     * Increase xp and handle level-ups.
     */
    public final void addXp() {
        // At level 9 xp stops accumulating entirely.
        if (upgradeLevel >= 9)
            return;

        xp += 1;
        // Loops so that one large xp gain can cross several thresholds. It ends because each pass
        // subtracts at least 5.
        while (xp >= xpNeeded) {
            xp -= xpNeeded;
            levelUp();
        }
    }

    /**
     * Handle a single upgrade-level increase and grants bonus stats.
     */
    public final void levelUp() {
        // Level 9 is the cap; further calls change nothing.
        if (upgradeLevel >= 9)
            return;

        // Raised before the achievement check, which runs against the new level.
        upgradeLevel++;

        // The buff check runs only when a world and a player exist, so leveling outside a world
        // skips it.
        if(WorldScreen.instance != null && 
                WorldScreen.instance.player != null) {
            // Achievement 2 is granted at most once: it is skipped while the player already has it.
            if(WorldScreen.instance.player.hasFullPack() && 
                    !WorldScreen.instance.player.hasAchievement(2) &&
                    WorldScreen.instance.player.allSpellsReady()) {
                // The message is shown before the achievement is recorded.
                WorldScreen.instance.showStatusMessage(2);
                WorldScreen.instance.player.addAchievement(2);
            }
        }

        // Adds 25% of the base MP cost per level instead of recomputing it from the level.
        mpCost += this.template.getBaseMpCost() * 25 / 100;
        // Keeps xpNeeded at 5 times the new level, e.g. 15 at level 3.
        xpNeeded += 5;
    }

    /**
     * Return true if the template has a nonzero cooldown.
     */
    public final boolean hasCooldown() {
        // A null template counts as no cooldown, so startUse does nothing.
        if (this.template != null && this.template.getCooldown() != 0)
            return true;
        else
            return false;
    }

    /**
     * Return true while the skill is cooling down after a use.
     */
    public final boolean isInUse() {
        // Zero is the "not in use" marker, and stopUse resets to it.
        if (this.lastUseTick != 0)
            return true;
        else
            return false;
    }

    /**
     * Starts the cooldown; does nothing if the skill has none.
     */
    public final void startUse() {
        if (!hasCooldown())
            return;

        // Stores the current frame; getUsePercent measures elapsed frames from it.
        this.lastUseTick = WorldScreen.frame;
    }

    /**
     * Ends the cooldown.
     */
    public final void stopUse() {
        this.lastUseTick = 0;
    }

    public final short getItemId() {
        if (template == null) {
            // -1 stands for no template here and in getKind and getIcon.
            return -1;
        }

        return this.template.getItemId();
    }

    public final byte getKind() {
        if (template == null) {
            return -1;
        }
        return this.template.getKind();
    }

    public final String getName() {
        if (template == null) {
            // Display name used when no template is set.
            return "空";
        }
        return this.template.getName();
    }

    public final byte getIcon() {
        if (template == null) {
            return -1;
        }

        return this.template.getIcon();
    }

    public final String getDescription() {
        if (this.template == null)
            return "";

        return this.template.getDescription();
    }

    /**
     * @return cooldown progress as a percentage.
     */
    public final int getUsePercent() {
        // Zero cooldown means the skill is not timed and reports 0% progress.
        if (this.template.getCooldown() == 0)
            return 0;

        // Not in use reads as fully ready.
        if (this.lastUseTick == 0)
            return 100;

        // One cooldown unit spans 18 frames. With cooldown 5 and 45 frames elapsed this gives
        // 45*100/90 = 50. The result is not clamped at 100.
        return (((WorldScreen.frame - this.lastUseTick) * 100) / 
                (this.template.getCooldown() * 18));
    }

    /**
     * The cooldown, in units of 18 frames.
     */
    public final int getCooldown() {
        // 0 without a template; otherwise the template's value in units of 18 frames.
        if (this.template == null)
            return 0;
        return this.template.getCooldown();
    }

    /**
     * Return base power scaled by upgrade level.
     */
    public final short getScaledBonus() {
        // Multiplies the template's base power by the level; the result is truncated to a short.
        return (short) ((template == null ? (short) 0 : this.template.getBasePower()) * this.upgradeLevel);
    }

    /**
     * MP cost at the current level.
     */
    public final short getMpCost() {
        return this.mpCost;
    }

    public final byte getStatType() {
        // Reports the template's element, which SkillType marks as also the damage stat.
        if (this.template == null)
            return 0;

        return this.template.getElement();
    }

    public final short getXp() {
        return this.xp;
    }

    public final short getXpNeeded() {
        return this.xpNeeded;
    }

    /**
     * Return the tick used for latest use.
     */
    public final long getUseTick() {
        // Widens the int frame number to a long.
        return this.lastUseTick;
    }

    /**
     * Return current upgrade level.
     */
    public final byte getUpgradeLevel() {
        return this.upgradeLevel;
    }

    /**
     * Draw helper - forwards to template drawing.
     */
    public final void draw(Graphics graphics, int drawX, int drawY, int size) {
        if (this.template == null) {
            return;
        }
        this.template.draw(graphics, drawX, drawY, size);
    }

    /**
     * Directly assign this runtime item to a slot index in the
     * current player's item slot array, replacing the previous entry.
     */
    public final void placeAt(int slot) {
        // Overwrites whatever was in the slot. An index out of range throws.
        WorldScreen.instance.player.itemSlots[slot] = this;
    }

    /**
     * Adds experience when a template is set.
     */
    public final void use(PlayerState player, int slot) {
        // Each tick with a template adds one xp through addXp.
        if (this.template == null)
            return;

        // Without a template, use does nothing.
        this.addXp();
    }

    /**
     * Reads nothing, so the id, level and xp that write stores are not restored by this method.
     */
    public final void read(DataInputStream inputStream) {
        // nothing to read
    }
}
