package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Item of kind 10 that wraps an ArmorType record and a fixed array of Enhancement slots; with no
 * data every getter returns a neutral value (0, -1 or "null").
 */
public final class Armor extends WornItem implements ItemIcon, Enhanceable
{
	private ArmorType data;
	private Enhancement[] slots;

    /**
     * Data and slots stay null until read fills them, so every getter gives its neutral value
     * before that.
     */
    public Armor()
    {
		super((byte) 10);
		this.data = null;
		this.slots = null;
    }

    /**
     * initSlots reads the slot count from data, so data must be assigned first. With null data the
     * count is 0 and slots stay null.
     */
    public Armor(ArmorType data)
    {
		super((byte) 10);
        this.data = data;
        initSlots();
    }

    /**
     * A null slot array falls back to empty slots sized by the data's upgrade slot count; a
     * non-null array is kept as given, whatever its length.
     */
    public Armor(ArmorType data, Enhancement[] slots)
    {
		super((byte) 10);
        this.data = data;
        if(slots == null)
        {
            initSlots();
        } else
        {
            this.slots = slots;
        }
    }

    /**
     * Reads only the ArmorType record, so any slots are recreated empty; enhancements written by
     * save are not restored here.
     */
    public final void read(DataInputStream is) throws IOException
    {
        data = new ArmorType();
        data.read(is);
        initSlots();
    }

    /**
     * Layout: kind byte, id short, slot count byte, then one short per slot with -1 for an empty
     * slot. With no slot array only a count of 0 follows the id.
     */
    public final void write(DataOutputStream os) throws IOException
    {
        os.writeByte(kind);
        // With no data the id written is -1.
        os.writeShort(getItemId());
        if(slots == null)
        {
            os.writeByte(0);
            return;
        }
        int len = slots.length;
        os.writeByte(len);
        for(int i = 0; i < len; i++)
            if(slots[i] == null)
                os.writeShort(-1);
            else
                os.writeShort(slots[i].getItemId());

    }

    public final ArmorType getData()
    {
        return data;
    }

    public final short getItemId()
    {
        if(data == null)
            return -1;
        else
            return data.getItemId();
    }

    public final String getName()
    {
        if(data == null)
            return "null";
        else
            return data.getName();
    }

    public final byte getKind()
    {
        return kind;
    }

    public final byte getIcon()
    {
        if(data == null)
            return -1;
        else
            return data.icon;
    }

    public final int getValue()
    {
        if(data == null)
            return 0;
        else
            return data.getValue();
    }

    public final int getHalfValue()
    {
        if(data == null)
            return 0;
        else
            return data.getHalfValue();
    }

    /**
     * Half again the value, e.g. value 40 gives 60: the price without materials.
     */
    public final int getTripleValue()
    {
        if(data == null)
            return 0;
        else
            return (data.getValue() * 3) / 2;
    }

    /**
     * Base defence raised by the summed percentage of every type-33 effect, capped at 9999. Example:
     * base 200 with effects 10 and 15 gives 200 + 200*25/100 = 250.
     */
    public final short getTotalDefense()
    {
        if(data == null)
            return 0;
        short base = data.getDefense();
        if(slots != null)
        {
            // effects of type 33 raise the base defence by a percentage
            int factor = 0;
            Effect effects[];
            for(int i = 0; i < slots.length; i++)
                if(slots[i] != null)
                {
                    effects = slots[i].getEffects();
                    if(effects != null)
                    {
                        for(int j = 0; j < effects.length; j++)
                            if(effects[j] != null && effects[j].getType() == 33)
                                factor += effects[j].getValue();

                    }
                }

            // The sum is capped before the cast to short, so large products cannot wrap.
            base = (short)Math.min(base + (base * factor) / 100, 9999);
        }
        // This cap also applies when there is no slot array.
        if(base > 9999)
            base = 9999;
        return base;
    }

    /**
     * Adds every type-12 effect to the base defence level and caps the sum at 5; there is no lower
     * bound.
     */
    public final byte getTotalDefenseLevel()
    {
        if(data == null)
            return 0;
        // Compound += on a byte narrows each sum back to byte, so the total wraps past 127 instead
        // of reaching the cap.
        byte base = data.getDefenseLevel();
        if(slots != null)
        {
            for(int i = 0; i < slots.length; i++)
            {
                if(slots[i] == null)
                    continue;
                Effect effects[] = slots[i].getEffects();
                if(effects == null)
                    continue;
                for(int j = 0; j < effects.length; j++)
                    if(effects[j] != null && effects[j].getType() == 12)
                        base += effects[j].getValue();

            }
        }
        if(base > 5)
            base = 5;
        return base;
    }

    public final byte getSlotType()
    {
        return 2;
    }

    /**
     * Leaves slots null when the count is zero or negative, which isFull treats as full and equip
     * as a no-op.
     */
    private void initSlots()
    {
        if(getSlotCount() <= 0)
        {
            return;
        } else
        {
            slots = new Enhancement[getSlotCount()];
            return;
        }
    }

    /**
     * Null slots count as full so callers never try to insert into them.
     */
    public final boolean isFull()
    {
        if(slots == null)
            return true;
        for(int i = 0; i < slots.length; i++)
            if(slots[i] == null)
                return false;

        return true;
    }

    /**
     * Counts filled slots only. Returns 0 when there is no slot array.
     */
    public final int countEnhancements()
    {
        if(slots == null)
            return 0;
        int count = 0;
        for(int i = 0; i < slots.length; i++)
            if(slots[i] != null)
                count++;

        return count;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it change this armor.
     */
    public final Enhancement[] getSlots()
    {
        return slots;
    }

    /**
     * Fills the first empty slot; when every slot is taken the enhancement is dropped silently.
     */
    public final void addEnhancement(Enhancement enhancement)
    {
        // Passing null fills nothing, because the chosen slot stays null and still counts as
        // empty.
        if(slots == null)
            return;
        for(int i = 0; i < slots.length; i++)
        {
            if(slots[i] != null)
                continue;
            slots[i] = enhancement;
            return;
        }

    }

    public final byte getSlotCount()
    {
        if(data == null)
            return 0;
        else
            return data.getUpgradeSlot();
    }

    public final byte getMaxLevel()
    {
        if(data == null)
            return 0;
        else
            return data.getUpgradeLevel();
    }

    public final byte getQuality()
    {
        if(data == null)
            return 0;
        else
            return data.quality;
    }

    public final short[][] getMaterials()
    {
        if(data == null)
            return null;
        else
            return data.getMaterials();
    }

    /**
     * The sum runs in int, so it cannot wrap past 127 before the cap of 99 is checked.
     */
    public final byte getStat(int index)
    {
        if(data == null)
            return 0;
        // The index must be 0..4, the size of ArmorType's attribute array; the matching effect
        // type is index + 1.
        int base = data.getAttribute(index);
        if(slots != null)
        {
            // effect type index + 1 adds to the attribute at index
            for(int i = 0; i < slots.length; i++)
            {
                if(slots[i] == null)
                    continue;
                Effect effects[] = slots[i].getEffects();
                if(effects == null)
                    continue;
                for(int j = 0; j < effects.length; j++)
                    if(effects[j] != null && effects[j].getType() == index + 1)
                        base += effects[j].getValue();

            }

        }
        if(base > 99)
            base = 99;
        return (byte)base;
    }

    public final String toString()
    {
        if(data == null)
            return "null";
        else
            return (new StringBuffer()).append("Info").append(data.toString()).toString();
    }

    public final void draw(Graphics g, int x, int y, int size)
    {
        // Draws nothing when there is no data.
        if(data != null)
            data.draw(g, x, y, size);
    }
}
