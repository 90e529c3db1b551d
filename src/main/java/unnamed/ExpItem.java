package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Item that carries a fixed experience bonus read from its data record; reported through ExpBearer
 * so stacks and the bag can sum it.
 */
public final class ExpItem extends Item implements ItemIcon, ExpBearer {
    private short exp = 0;

    public ExpItem() {
        super((byte)3);
    }

    /**
     * Record layout is the base fields followed by one signed short of experience.
     */
    public final void read(DataInputStream ds) throws IOException {
        this.readBase(ds);
        this.exp = ds.readShort();
    }

    /**
     * Writes only kind and id, not the experience value, so the output is not the same
     * layout that read expects.
     */
    public final void write(DataOutputStream dos) throws IOException {
        dos.writeByte(this.kind);
        dos.writeShort(this.id);
    }

    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        sb.append(StringTable.get(37));
        sb.append(StringTable.get(38));
        sb.append("+");
        sb.append(this.exp);
        return sb.toString();
    }

    public final String getTip() {
        StringBuffer sb = new StringBuffer();
        // Only the values 10, 25 and 50 get a size prefix; any other value yields just the shared
        // suffix.
        if (this.exp == 10) {
            sb.append(StringTable.get(47));
        } else if (this.exp == 25) {
            sb.append(StringTable.get(48));
        } else if (this.exp == 50) {
            sb.append(StringTable.get(49));
        }

        sb.append(StringTable.get(46));
        sb.append("! ");
        return sb.toString();
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\u5ba0\u7ecf\u9a8c:");
        sb.append(this.exp);
        sb.append("__");
        return super.toString() + sb.toString();
    }

    public final short getExp() {
        return this.exp;
    }

    public final void draw(Graphics g, int x, int y, int size) {
        // Centres the 14-pixel icon in the cell, e.g. size 30 gives an offset of 8 on each axis.
        drawIcon(g, this, x + (size - 14 >> 1), y + (size - 14 >> 1), Graphics.TOP | Graphics.LEFT);
    }
}
