package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Template definition for an equipment item.
 * 
 * <p>This instance is immutable after loading and provides access to:
 * <ul>
 *   <li>Flavor text, subtype and base value</li>
 *   <li>Base power (used to seed the runtime item's power)</li>
 *   <li>Durability</li>
 *   <li>Strength/agility values</li>
 *   <li>Slot and bonus values</li>
 * </ul>
 */
public final class EquipmentType extends Item3 implements Drawable2 {
    private String flavorText = "";
    private byte subtype = 0;
    private short baseValue = 0;
    private short basePower = 0;
    private byte durability = 0;
    private byte strength = 0;
    private byte agility = 0;
    private byte slot = -1;             // equip slot
    private byte attackBonus = 0;
    private byte defenseBonus = 0;
    private byte magicBonus = 0;
    private byte luckBonus = 0;

    public EquipmentType() {
        // Kind 8 marks an equipment template.
        super((byte) 8);
    }

    /**
     * Load subtype-specific fields for the equipment template.
     */
    public final void read(DataInputStream inputStream) throws IOException {
        // The field order here is the file format. Reordering, adding or removing a read shifts
        // every later field. Unlike readBase, no value field is read.
        description = inputStream.readShort();
        name = inputStream.readUTF();
        tier = inputStream.readByte();
        flavorText = inputStream.readUTF();
        subtype = inputStream.readByte();
        baseValue = inputStream.readShort();
        basePower = inputStream.readShort();
        durability = inputStream.readByte();
        strength = inputStream.readByte();
        agility = inputStream.readByte();
        // One byte is consumed here but not stored; it must still be read to keep later fields
        // aligned.
        inputStream.readByte(); // skipped
        slot = inputStream.readByte();
        attackBonus = inputStream.readByte();
        defenseBonus = inputStream.readByte();
        magicBonus = inputStream.readByte();
        luckBonus = inputStream.readByte();
    }

    /**
     * Does nothing: templates are not written.
     */
    public final void write(DataOutputStream outputStream) {
        
    }

    /* getters */
    public final String getFlavorText() { return flavorText; }
    public final byte getSubtype() { return subtype; }
    public final short getBaseValue() { return baseValue; }
    public final short getBasePower() { return basePower; }
    public final byte getDurability() { return durability; }
    public final byte getStrength() { return strength; }
    public final byte getAgility() { return agility; }
    public final byte getSlot() { return slot; }
    public final byte getAttackBonus() { return attackBonus; }
    public final byte getDefenseBonus() { return defenseBonus; }
    public final byte getMagicBonus() { return magicBonus; }
    public final byte getLuckBonus() { return luckBonus; }
    
    public final void draw(Graphics g, int x, int y, int tileSize) {
        // Centers the 14 px icon in the tile: tileSize 20 gives an offset of (20-14)>>1 = 3 px.
        Item3.drawIcon(g, this, x + ((tileSize - 14) >> 1), 
                y + ((tileSize - 14) >> 1), 20);
    }
}
