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
public final class MapObject extends Actor
{
    public int slotIndex = -1;
    public boolean marked = false;
    private byte loadedAttachedSlot = -1;
    private byte loadedAttachedType = -1;
    private boolean loadedAttachedFlag = false;

    public MapObject()
    {
        super((byte) 10);
    }

    /**
     * Field order here must match toBytes exactly; an IOException partway through leaves the
     * earlier fields updated and the later ones unchanged.
     */
    public final void loadState(DataInputStream data)
    {
        try
        {
            // coordinates are sent unscaled and kept shifted by 4 bits
            x = data.readShort() << 4;
            y = data.readShort() << 4;
            // Flag bits: 4 visible, 2 marked, 1 active, the same layout toBytes packs.
            byte flags = data.readByte();
            visible = (flags & 4) != 0;
            marked = (flags & 2) != 0;
            active = (flags & 1) != 0;
            setDirection(data.readByte());
            // -1 means nothing attached; toBytes writes -1 for both slot and type when attached is
            // null.
            loadedAttachedSlot = data.readByte();
            slotIndex = data.readByte();
            setSpriteName(data.readUTF());
            loadedAttachedType = data.readByte();
            loadedAttachedFlag = data.readBoolean();
            state = data.readByte();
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
    public final byte[] saveState()
    {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        try
        {
            output.writeShort(getTileX());
            output.writeShort(getTileY());
            output.writeByte((byte) ((visible ? 1 : 0) << 2
                    | (marked ? 1 : 0) << 1
                    | (active ? 1 : 0)));
            output.writeByte(direction);
            output.writeByte((playback != null ? action : -1));
            output.writeByte(slotIndex);
            String name = getSpriteName();
            // writeUTF cannot take null, so a missing name is sent as an empty string.
            output.writeUTF((name != null ? name : ""));
            output.writeByte((playback != null ? playback.getIndex() : -1));
            output.writeBoolean((playback != null ? playback.isLooping() : false));
            output.writeByte(state);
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
    public final void readState(DataInputStream in) throws IOException
    {
        super.readState(in);
        setSpriteName(in.readUTF());
        marked = in.readByte() == 1;
        state = in.readByte();
        slotIndex = in.readByte();
        // In stage 7 with online play off, types 16 and 17 are loaded hidden and inactive.
        if (WorldScreen.instance.mapId == 7 && !GameCore.onlineEnabled && (id == 16 || id == 17))
        {
            visible = false;
            active = false;
        }
    }
}
