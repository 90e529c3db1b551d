package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Weapon definition: attack, sharpness, combo, critical rate and attribute, the enhancement
 * slots, and the materials table ({@link #materials}) of item IDs and counts.
 */
public final class WeaponType extends Item implements ItemIcon {

    // ── Combat values ────────────────────────────────────────────────────────

    /** Attack power. */
    private short attack = 0;
    /** Sharpness. */
    private byte sharpness = 1;

    /** Combo length. */
    private byte combo = 0;
    /** Critical rate, in percent. */
    private byte critical = 0;
    /** Attribute (element) 1..5, 0 for none. */
    private byte attribute = 0;

    /**
     * Read as signed bytes. Weapon makes no slot array when slotCount is zero or less.
     */
    private byte slotCount = 0;
    private byte maxLevel = 0;

    /**
     * Materials table: {@code materials[i][0]} = item ID,
     * {@code materials[i][1]} = count.
     */
    private short[][] materials = null;

    // ── Construction ─────────────────────────────────────────────────────────

    public WeaponType() {
        // Fields keep their defaults until read fills them: sharpness 1, and the rest 0 or null.
        super((byte) 4);
    }

    // ── I/O ──────────────────────────────────────────────────────────────────

    /**
     * Reads equipment item data from the stream.
     *
     * @param in input stream for equip item details
     * @throws IOException if reading fails
     */
    public final void read(DataInputStream in) throws IOException {
        // The base item fields come first in the stream, so readBase must run before the weapon
        // fields.
        this.readBase(in);
        this.attack = in.readShort();
        this.sharpness = in.readByte();
        this.combo = in.readByte();
        this.critical = in.readByte();
        this.attribute = in.readByte();

        // One byte in the stream layout has no field, and it must still be consumed to keep later
        // fields aligned.
        in.readByte(); // skipped
        this.slotCount = in.readByte();
        this.maxLevel = in.readByte();

        // Materials table
        byte count = in.readByte();

        // A count of zero or less leaves materials null, so callers of getMaterials must allow for
        // null.
        if (count > 0) {
            // Each row holds an item id and a count, read in stream order.
            this.materials = new short[count][2];
            for (int i = 0; i < count; i++) {
                this.materials[i][0] = in.readShort();      //  ID
                // The count is read as a signed byte and widened, so values above 127 become
                // negative.
                this.materials[i][1] = in.readByte(); //  count
            }
        }
    }

    /**
     * Writes the item's kind and ID to a stream.
     *
     * @param out output stream to write to
     * @throws IOException if writing fails
     */
    public final void write(DataOutputStream out) throws IOException {
        // Only kind and id are written, so the item's other fields are rebuilt from its definition
        // on load and are not saved per instance.
        out.writeByte( this.kind );
        out.writeShort ( this.id );
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    /** Returns the attack power. */
    public final short getAttack() {
        return this.attack;
    }

    /** Returns the sharpness. */
    public final byte getSharpness() {
        return this.sharpness;
    }

    /** Returns the combo length. */
    public final byte getCombo() {
        return this.combo;
    }

    /** Returns the critical rate. */
    public final byte getCritical() {
        return this.critical;
    }

    /** Returns the attribute. */
    public final byte getAttribute() {
        return this.attribute;
    }

    /** Returns the number of enhancement slots. */
    public final byte getSlotCount() {
        return this.slotCount;
    }

    /** Returns the highest enhancement level the weapon accepts. */
    public final byte getMaxLevel() {
        return this.maxLevel;
    }

    /** Returns the materials table. */
    public final short[][] getMaterials() {
        // Returns the live table, or null when the stream listed no materials.
        return this.materials;
    }

    // ── Description ──────────────────────────────────────────────────────────

    /**
     * Returns the item description.
     *
     * @return an empty string
     */
    public final String getDescription() {
        // The buffer is never appended to, so this always returns an empty string.
        StringBuffer buf = new StringBuffer();

        return buf.toString();
    }

    /**
     * Draws the equipment icon centered in its cell.
     *
     * @param g graphics context
     * @param x left edge of the cell
     * @param y top edge of the cell
     * @param size cell width
     */
    public final void draw(Graphics g, int x, int y, int size) {
        // The 14-pixel icon is centred on both axes using the width alone, so the cell is assumed
        // square. For size = 30 the icon is offset by 8.
        Item.drawIcon(g, this, x + (size - 14 >> 1), y + (size - 14 >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
