/*
 * Reads an enhancement record from a binary stream and exposes what it read. Both readers first
 * fill the shared item fields through readBase, then a type byte, a level byte, a count-prefixed
 * list of effects and a count-prefixed list of materials; readVersionedFrom only discards one
 * extra leading byte first. The effects list is built through Effect.create and is what Weapon
 * sums for its stats. toString joins the fields after the base item text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//改造
public final class Enhancement extends Item {

    private byte type = 0;
    private byte level = 0;
    /**
     * Left null when the stream gives a count of zero or less, so callers must check for null or
     * use hasEffects.
     */
    private Effect[] effects = null;
    /**
     * Each row is {material id, quantity}, with the quantity byte widened into a short.
     */
    private short[][] materials = null;

    public Enhancement() {
        // Kind 6 is handed to the shared item base.
        super((byte) 6);
    }

    public final void read(DataInputStream in)
            throws IOException {
        readBase(in);
        type = in.readByte();
        level = in.readByte();
        // The count is a signed byte: a stored value above 127 reads as negative and leaves the
        // array null, just as zero does.
        byte len = in.readByte();
        if (len > 0) {
            this.effects = new Effect[len];
            for (int i = 0; i < len; i++) {
                // Each effect is a type byte followed by a short value.
                effects[i] = Effect.create(in.readByte(), in.readShort());
            }
        }
        len = in.readByte();
        if (len > 0) {
            this.materials = new short[len][2];
            for (int i = 0; i < len; i++) {
                this.materials[i][0] = in.readShort();
                this.materials[i][1] = in.readByte();
            }
        }
    }

    public final void readVersionedFrom(DataInputStream in)
            throws IOException {
        // leading byte is skipped
        in.readByte();
        readBase(in);
        type = in.readByte();
        level = in.readByte();
        byte len = in.readByte();
        if (len > 0) {
            this.effects = new Effect[len];
            for (int i = 0; i < len; i++) {
                effects[i] = Effect.create(in.readByte(), in.readShort());
            }
        }
        len = in.readByte();
        if (len > 0) {
            this.materials = new short[len][2];
            for (int i = 0; i < len; i++) {
                this.materials[i][0] = in.readShort();
                this.materials[i][1] = in.readByte();
            }
        }
    }

    public final void write(DataOutputStream out) {
    }

    public final byte getType() {
        return type;
    }

    public final byte getLevel() {
        return level;
    }

    public final boolean hasEffects() {
        // True only when the array exists and holds at least one entry.
        return (effects == null || effects.length == 0) ? false : true;
    }

    /**
     * The field itself is returned, so a caller that changes an entry changes this enhancement.
     */
    public final Effect[] getEffects() {
        return effects;
    }

    public final short[][] getMaterials() {
        return materials;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("类型:");
        buf.append(type);
        buf.append("__");
        buf.append("改造等级:");
        buf.append(level);
        buf.append("__");
        // The effects and materials sections are left out of the text when their arrays are null.
        if (effects != null) {
            buf.append("效果:");
            for (int i = 0; i < effects.length; i++) {
                buf.append(effects[i].describe());
                buf.append("__");
            }
        }
        if (materials != null) {
            for (int i = 0; i < materials.length; i++) {
                buf.append("材料").append(materials[i][0]).append("[").append(materials[i][1]).append("个").append("]");
                buf.append("__");
            }
        }
        // The base item text comes first and the enhancement fields are appended after it.
        return super.toString() + buf.toString();
    }
}
