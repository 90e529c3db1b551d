package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Equippable equipment item carrying combat-attribute bonuses.
 *
 * <p>Items can also carry an effect table ({@link #effects}) of
 * IDs and levels.
 */
public final class WeaponType extends Item implements ItemIcon {

    // ── Combat-attribute bonuses ─────────────────────────────────────────────

    /** Item value. */
    private short value2 = 0;
    /** Rarity tier. */
    private byte rarity = 1;

    /** Bonus attack power. */
    private byte attackBonus = 0;
    /** Bonus defense. */
    private byte defenseBonus = 0;
    /** Bonus speed. */
    private byte speedBonus = 0;

    private byte hpBonus = 0;
    private byte healBonus = 0;

    /**
     * Effect table: {@code effects[i][0]} = ID,
     * {@code effects[i][1]} = level.
     */
    private short[][] effects = null;

    // ── Construction ─────────────────────────────────────────────────────────

    public WeaponType() {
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
        this.readBase(in);
        this.value2 = in.readShort();
        this.rarity = in.readByte();
        this.attackBonus = in.readByte();
        this.defenseBonus = in.readByte();
        this.speedBonus = in.readByte();

        // One byte in the stream layout has no field, and it must still be consumed to keep later
        // fields aligned.
        in.readByte(); // skipped
        this.hpBonus = in.readByte();
        this.healBonus = in.readByte();

        // Effect table
        byte count = in.readByte();

        // A count of zero or less leaves effects null, so callers of getEffects must allow for
        // null.
        if (count > 0) {
            this.effects = new short[count][2];
            for (int i = 0; i < count; i++) {
                this.effects[i][0] = in.readShort();      //  ID
                // The level is read as a signed byte and widened, so values above 127 become
                // negative.
                this.effects[i][1] = (short) in.readByte(); //  Lv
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
        out.writeShort ( this.description );
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    /** Returns the item value. */
    public final short getValue2() {
        return this.value2;
    }

    /** Returns the rarity tier. */
    public final byte getRarity() {
        return this.rarity;
    }

    /** Returns the bonus attack power. */
    public final byte getAttackBonus() {
        return this.attackBonus;
    }

    /** Returns the bonus defense. */
    public final byte getDefenseBonus() {
        return this.defenseBonus;
    }

    /** Returns the bonus speed. */
    public final byte getSpeedBonus() {
        return this.speedBonus;
    }

    /** Returns the HP bonus amount. */
    public final byte getHpBonus() {
        return this.hpBonus;
    }

    /** Returns the heal bonus amount. */
    public final byte getHealBonus() {
        return this.healBonus;
    }

    /** Returns the effect table. */
    public final short[][] getEffects() {
        return this.effects;
    }

    // ── Description ──────────────────────────────────────────────────────────

    /**
     * Returns the item description.
     *
     * @return an empty string
     */
    public final String getDescription() {
        StringBuffer buf = new StringBuffer();

        return buf.toString();
    }

    /**
     * Draws the equipment icon centered in its cell.
     *
     * @param g graphics context
     * @param x left edge of the cell
     * @param y top edge of the cell
     * @param w cell width
     */
    public final void draw(Graphics g, int x, int y, int w) {
        // The 14-pixel icon is centred on both axes using the width alone, so the cell is assumed
        // square. For w = 30 the icon is offset by 8.
        Item.drawIcon(g, this, x + (w - 14 >> 1), y + (w - 14 >> 1), 20);
    }
}
