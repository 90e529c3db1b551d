package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Skill template (item kind 8), wrapped by the Skill instance.
 * 
 * <p>This instance is immutable after loading and provides access to:
 * <ul>
 *   <li>Effect sprite name, subtype and base MP cost</li>
 *   <li>Base power (damage per level)</li>
 *   <li>Cooldown</li>
 *   <li>Bullet shot type, pattern, count, interval, speed and hit mode</li>
 *   <li>Element and inflicted status</li>
 * </ul>
 */
public final class SkillType extends Item implements ItemIcon {
    private String effectName = "";
    /**
     * Selects the caster animation 33 + (subtype - 1) * 3, e.g. subtype 2 gives 36, and 0 means
     * none.
     */
    private byte subtype = 0;
    /**
     * This is the level-1 cost; Skill adds 25% of it per level above 1.
     */
    private short baseMpCost = 0;
    /**
     * Damage per level; Skill.getScaledBonus multiplies it by the upgrade level.
     */
    private short basePower = 0;
    /**
     * In units of 18 frames, and 0 means no cooldown.
     */
    private byte cooldown = 0;
    private byte shotType = 0;
    private byte pattern = 0;
    private byte element = -1;          // 1..5, also the damage stat
    private byte interval = 0;
    private byte speed = 0;
    /**
     * A value of 1 stops a bullet at its first hit.
     */
    private byte hitMode = 0;
    /**
     * 50..54 name the inflicted status, and 0 means none.
     */
    private byte status = 0;
    /**
     * Read before element in the file, unlike the order declared here.
     */
    private byte count = 0;
    private byte timingMode = 0;
    private byte spacing = 0;

    public SkillType() {
        // Kind 8 marks a skill template.
        super((byte) 8);
    }

    /**
     * Load the fields of the skill template.
     *
     * <p>Record layout (the body after the type byte 8 in ao_i.dat): short id, UTF name,
     * byte icon, UTF effectName (handed to Mover for the skill's effect), byte subtype
     * (caster animation 33 + (subtype - 1) * 3, 0 = none), short baseMpCost (MP cost at level 1,
     * +25% per level), short basePower (damage per level), byte cooldown (in units of
     * 18 frames, 0 = none), byte shotType, byte pattern, byte count, byte element (1..5, also
     * the damage stat), byte interval, byte speed, byte hitMode (1 = a bullet stops at its first
     * hit), byte status (50..54 inflicted, 0 = none), byte timingMode, byte spacing.
     */
    public final void read(DataInputStream inputStream) throws IOException {
        // The field order here is the file format. Reordering, adding or removing a read shifts
        // every later field. Unlike readBase, no value field is read.
        id = inputStream.readShort();
        name = inputStream.readUTF();
        icon = inputStream.readByte();
        effectName = inputStream.readUTF();
        subtype = inputStream.readByte();
        baseMpCost = inputStream.readShort();
        basePower = inputStream.readShort();
        cooldown = inputStream.readByte();
        shotType = inputStream.readByte();
        pattern = inputStream.readByte();
        // count comes before element in the record, although the fields are declared the other way
        // round.
        count = inputStream.readByte();
        element = inputStream.readByte();
        interval = inputStream.readByte();
        speed = inputStream.readByte();
        hitMode = inputStream.readByte();
        status = inputStream.readByte();
        timingMode = inputStream.readByte();
        spacing = inputStream.readByte();
    }

    /**
     * Does nothing: templates are not written.
     */
    public final void write(DataOutputStream outputStream) {
        
    }

    /* getters */
    public final String getEffectName() { return effectName; }
    public final byte getSubtype() { return subtype; }
    public final short getBaseMpCost() { return baseMpCost; }
    public final short getBasePower() { return basePower; }
    public final byte getCooldown() { return cooldown; }
    public final byte getShotType() { return shotType; }
    public final byte getPattern() { return pattern; }
    public final byte getElement() { return element; }
    public final byte getInterval() { return interval; }
    public final byte getSpeed() { return speed; }
    public final byte getHitMode() { return hitMode; }
    public final byte getStatus() { return status; }
    public final byte getCount() { return count; }
    public final byte getTimingMode() { return timingMode; }
    public final byte getSpacing() { return spacing; }
    
    /**
     * Draws the template's icon, which Skill.draw forwards to.
     */
    public final void draw(Graphics g, int x, int y, int size) {
        // Centers the 14 px icon in the cell: size 20 gives an offset of (20-14)>>1 = 3 px.
        Item.drawIcon(g, this, x + ((size - 14) >> 1), 
                y + ((size - 14) >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
