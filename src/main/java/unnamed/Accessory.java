/*
 * Holds a wearable item of kind 7 that carries a list of stat effects. read takes the shared base
 * fields through readBase, then a signed count byte and that many entries, each turned into an
 * Effect by Effect.create. getDescription and toString join the describe text of every effect, and
 * draw centres the 14-pixel icon inside a square cell.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Accessory extends WornItem implements ItemIcon {
    /**
     * Stays null when the stored count is zero or negative, so hasEffects checks for both null and
     * empty.
     */
    private Effect[] effects = null;

    public Accessory() {
        super((byte)7);
    }

    public final void read(DataInputStream ds) throws IOException {
        this.readBase(ds);
        byte count = ds.readByte();
        if (count > 0) {
            this.effects = new Effect[count];

            for (byte i = 0; i < count; ++i) {
                // Each entry takes three bytes: one byte for the stat, then a short for the
                // amount.
                short stat  = ds.readByte();
                short amount = ds.readShort();
                this.effects[i] = Effect.create(stat, amount);
            }
        }
    }

    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(this.kind);
        dos.writeShort(this.id);
    }

    public final boolean hasEffects() {
        return effects != null && effects.length != 0;
    }

    public final Effect[] getEffects() {
        return this.effects;
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        if (this.hasEffects()) {
            for (int i = 0; i < this.effects.length; ++i) {
                sb.append(this.effects[i].describe());
            }
        }

        return sb.toString();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\u80fd\u529b\u6548\u679c:");
        if (this.hasEffects()) {
            for (int i = 0; i < this.effects.length; ++i) {
                sb.append(this.effects[i].describe());
            }
            sb.append("__");
        } else {
            sb.append("\u65e0");
        }

        return super.toString() + sb.toString();
    }

    public final void draw(Graphics g, int x, int y, int size) {
        drawIcon(g, this, x + (size - 14 >> 1), y + (size - 14 >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
