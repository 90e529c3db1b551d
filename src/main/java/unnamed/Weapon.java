/*
 * An equippable weapon made of a WeaponType definition and an array of enhancement slots sized
 * from that definition. Most getters pass through to the definition and fall back to -1, 0 or
 * "null" when it is missing. Attack, sharpness, combo and critical each add the values of one
 * effect type from every filled slot and then cap the total. write stores kind, id and the slot
 * ids. wear puts the weapon in player equipment slot 0 and takes it out of the inventory stack.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//装备
public final class Weapon extends WornItem
        implements ItemIcon, Enhanceable {

    /**
     * Null after the no-argument constructor until read runs, and every getter checks for that.
     */
    private WeaponType info = null;
    /**
     * Null when the definition has no slots, and filled from the lowest empty index by
     * addEnhancement.
     */
    private Enhancement[] enhancements = null;

    public Weapon() {
        super((byte) 9);
    }

    public Weapon(WeaponType info) {
        super((byte) 9);
        this.info = info;
        initSlots();
    }

    /**
     * A supplied array is kept as it is, even if its length differs from getSlotCount.
     */
    public Weapon(WeaponType info, Enhancement[] enhancements) {
        super((byte) 9);
        this.info = info;
        if (enhancements == null) {
            initSlots();
        } else {
            this.enhancements = enhancements;
        }
    }

    /**
     * Only the definition is read. Slots always start empty here, even though write saves the
     * enhancement ids.
     */
    public final void read(DataInputStream in)
            throws IOException {
        // Each read makes a new definition and then rebuilds empty slots sized from it.
        this.info = new WeaponType();
        info.read(in);
        initSlots();
    }

    public final void write(DataOutputStream out)
            throws IOException {
        out.writeByte(kind);
        out.writeShort(getItemId());
        // Slot ids follow the slot count, with -1 for an empty slot. Three slots with only the
        // second holding id 40 are written as 3, -1, 40, -1.
        if (enhancements == null) {
            out.writeByte(0);
        } else {
            int len = enhancements.length;
            out.writeByte(len);
            for (int i = 0; i < len; i++) {
                if (enhancements[i] == null) {
                    out.writeShort(-1);
                } else {
                    out.writeShort(enhancements[i].getItemId());
                }
            }
        }
    }

    public final WeaponType getInfo() {
        return info;
    }

    public final short getItemId() {
        return (info == null) ? 
               (short) -1 : info.getItemId();
    }

    public final String getName() {
        return (info == null) ?
                "null" : info.getName();
    }

    public final byte getKind() {
        return kind;
    }

    public final byte getIcon() {
        return (info == null) ? 
               (byte) -1 : info.icon;
    }

    public final byte getSlotType() {
        return 1;
    }

    public final int getValue() {
        return (info == null) ?
                0 : info.getValue();
    }

    public final int getHalfValue() {
        return (info == null) ? 0 : info.getHalfValue();
    }

    public final int getTripleValue() {
        // The no-materials price is 1.5 times the value, in integer division: value 7 gives
        // 21/2 = 10.
        return (info == null) ? 0 :
                (info.getValue() * 3) / 2;
    }

    /**
     * A slot count of 0 leaves the array null: isFull then reports true, countEnhancements 0, and
     * addEnhancement does nothing.
     */
    private void initSlots() {
        if (getSlotCount() > 0) {
            this.enhancements = new Enhancement[getSlotCount()];
        }
    }

    public final Enhancement[] getSlots() {
        return enhancements;
    }

    /**
     * When no slot is empty the enhancement is not stored and nothing reports it, so callers check
     * isFull first.
     */
    public final void addEnhancement(Enhancement e) {
        if (enhancements == null) {
            return;
        }
        for (int i = 0; i < enhancements.length; i++) {
            if (enhancements[i] == null) {
                this.enhancements[i] = e;
                return;
            }
        }
    }

    /**
     * A weapon with no slot array counts as full, so it never offers room.
     */
    public final boolean isFull() {
        if (enhancements == null) {
            return true;
        }
        for (int i = 0; i < enhancements.length; i++) {
            if (enhancements[i] == null) {
                return false;
            }
        }
        return true;
    }

    public final int countEnhancements() {
        if (enhancements == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < enhancements.length; i++) {
            if (enhancements[i] != null) {
                count++;
            }
        }
        return count;
    }

    public final byte getSlotCount() {
        return (info == null) ? 
               (byte) 0 : info.getSlotCount();
    }

    public final byte getMaxLevel() {
        return (info == null) ? 
               (byte) 0 : info.getMaxLevel();
    }

    public final short[][] getMaterials() {
        return (info == null) ? 
               null : info.getMaterials();
    }

    /**
     * Type-32 effect values are added as a percentage of the base attack. A base of 200 with
     * effects of 10 and 15 gives 200 + (200 * 25) / 100 = 250.
     */
    public final short getTotalAttack() {
        short attack = 0;
        if (info == null) {
            return 0;
        }
        attack = info.getAttack();
        int percent = 0;
        if (enhancements != null) {
            for (int i = 0; i < enhancements.length; i++) {
                if (enhancements[i] != null) {
                    Effect[] effects = enhancements[i].getEffects();
                    if (effects != null) {
                        for (int k = 0; k < effects.length; k++) {
                            if (effects[k] != null && effects[k].getType() == 32) {
                                percent += effects[k].getValue();
                            }
                        }
                    }
                }
            }
            // The sum runs in int and is capped before it is narrowed back into a short.
            attack = (short) Math.min(attack + (attack * percent) / 100, 9999);
        }
        // This cap also covers a weapon with no slot array, where the loop above never runs.
        attack = (short) Math.min(attack, 9999);
        return attack;
    }

    /**
     * Type-11 effect values are added to the base sharpness and the total is capped at 5. Byte
     * addition wraps above 127, and nothing raises a negative total.
     */
    public final byte getTotalSharpness() {
        byte sharpness = 0;
        if (info == null) {
            return 0;
        }
        sharpness = info.getSharpness();
        if (enhancements != null) {
            for (int i = 0; i < enhancements.length; i++) {
                if (enhancements[i] != null) {
                    Effect[] effects = enhancements[i].getEffects();
                    if (effects != null) {
                        for (int k = 0; k < effects.length; k++) {
                            if (effects[k] != null && effects[k].getType() == 11) {
                                sharpness += effects[k].getValue();
                            }
                        }
                    }
                }
            }
        }
        // With base 3 and one type-11 effect of 4, the sum is 7 and the method returns 5.
        sharpness = (byte) Math.min(sharpness, 5);
        return sharpness;
    }

    /**
     * Type-13 effect values are added to the base combo and the total is capped at 5, with the
     * same byte-wrapping rule as sharpness.
     */
    public final byte getTotalCombo() {
        byte combo = 0;
        if (info == null) {
            return 0;
        }
        combo = info.getCombo();
        if (enhancements != null) {
            for (int i = 0; i < enhancements.length; i++) {
                if (enhancements[i] != null) {
                    Effect[] effects = enhancements[i].getEffects();
                    if (effects != null) {
                        for (int k = 0; k < effects.length; k++) {
                            if (effects[k] != null && effects[k].getType() == 13) {
                                combo += effects[k].getValue();
                            }
                        }
                    }
                }
            }
        }
        combo = (byte) Math.min(combo, 5);
        return combo;
    }

    /**
     * Type-34 effect values are added to the base critical rate and the total is capped at 100.
     */
    public final byte getTotalCritical() {
        byte critical = 0;
        if (info == null) {
            return 0;
        }
        critical = info.getCritical();
        if (enhancements != null) {
            for (int i = 0; i < enhancements.length; i++) {
                if (enhancements[i] != null) {
                    Effect[] effects = enhancements[i].getEffects();
                    if (effects != null) {
                        for (int k = 0; k < effects.length; k++) {
                            if (effects[k] != null && effects[k].getType() == 34) {
                                critical += effects[k].getValue();
                            }
                        }
                    }
                }
            }
        }
        // With base 40 and one type-34 effect of 30, the sum is 70, which stays under the cap of
        // 100.
        critical = (byte) Math.min(critical, 100);
        return critical;
    }

    public final byte getAttribute() {
        return (info == null) ? 
               (byte) 0 : info.getAttribute();
    }

    public final String toString() {
        return (info == null) ? 
               "null" : "Info" + info.toString();
    }

    public final void draw(Graphics g, int x, int y, int size) {
        if (info != null) {
            info.draw(g, x, y, size);
        }
    }

    /**
     * Whatever weapon is in slot 0 is unequipped before this one is set. The stack with this id is
     * then reduced by n and removed once it reaches 0 or less; with no stack, the inventory is
     * left as it is.
     */
    public final void wear(int n) {
        WornItem worn = WorldScreen.instance.player.getEquipped(0);
        if (worn != null) {
            WorldScreen.instance.player.unequipWeapon(0);
        }
        WorldScreen.instance.player.setEquipment(this, 0);
        ItemStack st = WorldScreen.instance.findItemSlotById(this.getItemId());
        if (st != null) {
            st.count -= n;
            if (st.count <= 0) {
                WorldScreen.instance.removeItemSlot(st);
            }
        }
    }
}
