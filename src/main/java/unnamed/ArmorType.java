package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Equipment item: defense values, upgrade data, attribute bonuses and the
 * materials list, read from a stream after the base {@link Item} fields.
 */
public final class ArmorType extends Item implements ItemIcon {
    private short defense = 0;
    /**
     * The defence level is 1 until read sets it.
     */
    private byte defenseLevel = 1;
    private byte upgradeSlot = 0;
    private byte upgradeLevel = 0;
    public byte quality = 0;
    // Attribute bonuses; attribute type t (1..5) is stored at index t - 1.
    private byte[] attributes = new byte[5];
    // Materials as {materialId, count} pairs; null when there are none.
    private short[][] materials = null;

    /** Creates an item of kind 5. */
    public ArmorType() {
        super((byte) 5);
    }

    /**
     * Reads the base fields, then this item's own fields, the attribute
     * bonuses and the materials list.
     */
    public final void read(DataInputStream stream) throws IOException {
        // Order: the base fields, then the defence short, then bytes for defence level, upgrade
        // slots, upgrade level and quality.
        readBase(stream);
        defense = stream.readShort();
        defenseLevel = stream.readByte();
        upgradeSlot = stream.readByte();
        upgradeLevel = stream.readByte();
        quality = stream.readByte();
        // Attribute entries: type byte, value byte. Values of the same type
        // add up, capped at 99; unknown types are skipped.
        byte len;
        // The count is a signed byte, so a count byte above 127 reads as negative and no entries
        // are read.
        if ((len = stream.readByte()) > 0) {
            // read does not clear attributes first, so entries add to whatever the array already
            // holds.
            for (int i = 0; i < len; i++) {
                byte type = stream.readByte();
                byte val = stream.readByte();
                switch (type) {
                    case 1:
                        // Math.min caps only the upper end of the value. Negative values lower the
                        // sum, and the cast back to byte keeps the capped result from overflowing.
                        attributes[0] = (byte) Math.min(attributes[0] + val, 99);
                        break;
                    case 2:
                        attributes[1] = (byte) Math.min(attributes[1] + val, 99);
                        break;
                    case 3:
                        attributes[2] = (byte) Math.min(attributes[2] + val, 99);
                        break;
                    case 4:
                        attributes[3] = (byte) Math.min(attributes[3] + val, 99);
                        break;
                    case 5:
                        attributes[4] = (byte) Math.min(attributes[4] + val, 99);
                        break;
                    default:
                        break;
                }
            }
        }
        // Materials: count byte, then a short id and a byte count per entry.
        byte mLen;
        // A zero or negative count leaves materials null, so callers must check for null.
        if ((mLen = stream.readByte()) > 0) {
            // Each row is {material id, count}.
            materials = new short[mLen][2];
            for (int i = 0; i < mLen; i++) {
                materials[i][0] = stream.readShort();
                // The count byte is sign-extended, so a stored count above 127 becomes a negative
                // short.
                materials[i][1] = stream.readByte();
            }
        }
    }

    /** Writes only the kind byte and the id short. */
    public final void write(DataOutputStream out) throws IOException {
        // Only these two fields are written, so the output is not the layout that read expects.
        out.writeByte(kind);
        out.writeShort(id);
    }

    // --- accessors ---

    /** Returns the attribute bonus stored at index {@code i} (0..4). */
    public final byte getAttribute(int i) {
        // An index outside 0..4 throws ArrayIndexOutOfBoundsException.
        return attributes[i];
    }

    public final short getDefense() {
        return defense;
    }

    public final byte getDefenseLevel() {
        return defenseLevel;
    }

    public final byte getUpgradeSlot() {
        return upgradeSlot;
    }

    public final byte getUpgradeLevel() {
        return upgradeLevel;
    }

    /** Returns the materials list, or {@code null} if there is none. */
    public final short[][] getMaterials() {
        return materials;
    }

    /** Returns an empty string. */
    public final String getDescription() {
        return (new StringBuffer()).toString();
    }

    /** Debug text: the base class text followed by this item's fields. */
    public final String toString() {
        StringBuffer s = new StringBuffer();
        s.append("防御:");
        s.append(defense);
        s.append("__");
        s.append("防御等级:");
        s.append(defenseLevel);
        s.append("__");
        s.append("改造框:");
        s.append(upgradeSlot);
        s.append("__");
        s.append("改造等级:");
        s.append(upgradeLevel);
        s.append("__");
        // Non-zero attributes only.
        s.append("属性:");
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i] != 0) {
                // The bonus at index i is labelled with type i + 1, matching how read stores it.
                s.append(Item.getTypeName(i + 1));
                s.append(attributes[i]);
                s.append(",");
            }
        }
        s.append("__");
        if (materials != null) {
            for (int i = 0; i < materials.length; i++) {
                s.append("材料");
                s.append(materials[i][0]);
                s.append("[");
                s.append(materials[i][1]);
                s.append("个");
                s.append("]");
                s.append("__");
            }
        }
        // The base class text comes first, then this item's fields.
        return (new StringBuffer()).append(super.toString()).append(s.toString()).toString();
    }

    // --- drawing ---

    /** Draws the 14x14 item icon centred in a cell of {@code size} pixels. */
    public final void draw(Graphics g, int x, int y, int size) {
        // This centres the 14-pixel icon. Example: size 22 gives (22 - 14) >> 1 = 4 pixels on each
        // side.
        Item.drawIcon(g, this,
                x + ((size - 14) >> 1),
                y + ((size - 14) >> 1),
                Graphics.TOP | Graphics.LEFT);
    }
}
