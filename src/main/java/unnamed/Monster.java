package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.GameCore;

/**
 * Networked monster actor; its state travels as a fixed sequence of fields, so readState and
 * toBytes must keep the same field order.
 */
public final class Monster extends Actor
{
    public int slotIndex = -1;

    public Monster()
    {
        super((byte) 10);
    }

    /**
     * Field order here must match toBytes exactly; an IOException partway through leaves the
     * earlier fields updated and the later ones unchanged.
     */
    public final void readState(DataInputStream data)
    {
        try
        {
            // coordinates are sent unscaled and kept shifted by 4 bits
            fineX = data.readShort() << 4;
            fineY = data.readShort() << 4;
            // Flag bits: 4 visible, 2 marked, 1 active, the same layout toBytes packs.
            byte flags = data.readByte();
            visible = (flags & 4) != 0;
            marked = (flags & 2) != 0;
            active = (flags & 1) != 0;
            setFacing(data.readByte());
            // -1 means nothing attached; toBytes writes -1 for both slot and type when attached is
            // null.
            loadedAttachedSlot = data.readByte();
            slotIndex = data.readByte();
            setName(data.readUTF());
            loadedAttachedType = data.readByte();
            loadedAttachedFlag = data.readBoolean();
            mode = data.readByte();
        }
        catch (IOException e)
        {
            IOException error = e;
            error.printStackTrace();
        }
    }

    /**
     * Returns null if writing fails; callers must handle that case.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        try
        {
            output.writeShort(getX());
            output.writeShort(getY());
            output.writeByte((byte) ((visible ? 1 : 0) << 2
                    | (marked ? 1 : 0) << 1
                    | (active ? 1 : 0)));
            output.writeByte(facing);
            output.writeByte((attached != null ? attachedSlot : -1));
            output.writeByte(slotIndex);
            String name = getName();
            // writeUTF cannot take null, so a missing name is sent as an empty string.
            output.writeUTF((name != null ? name : ""));
            output.writeByte((attached != null ? attached.getType() : -1));
            output.writeBoolean((attached != null ? attached.isActive() : false));
            output.writeByte(mode);
            return byteOutput.toByteArray();
        }
        catch (IOException e)
        {
            IOException error = e;
            error.printStackTrace();
            return null;
        }
        finally
        {
            DrawUtil.closeOutput(byteOutput);
            DrawUtil.closeOutput(output);
        }
    }

    /**
     * Reads the base fields first, then name, marked, mode and slot, in this order.
     */
    public final void readExtra(DataInputStream in) throws IOException
    {
        super.readExtra(in);
        setName(in.readUTF());
        marked = in.readByte() == 1;
        mode = in.readByte();
        slotIndex = in.readByte();
        // In stage 7 with online play off, types 16 and 17 are loaded hidden and inactive.
        if (WorldScreen.instance.stageId == 7 && !GameCore.onlineEnabled && (typeId == 16 || typeId == 17))
        {
            visible = false;
            active = false;
        }
    }
}
