package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import game.GameCore;

/**
 * An object of a map with a talk, step or area trigger (of type triggerType). Its state
 * is saved with the map as a fixed sequence of fields, so loadState and saveState must keep the
 * same field order.
 */
public final class MapObject extends Actor
{
    public int triggerType = -1;
    public boolean marked = false;
    private byte savedAction = -1;
    private byte savedFrame = -1;
    private boolean savedLooping = false;

    public MapObject()
    {
        super((byte) 10);
    }

    /**
     * Field order here must match saveState exactly; an IOException partway through leaves the
     * earlier fields updated and the later ones unchanged.
     */
    public final void loadState(DataInputStream data)
    {
        try
        {
            // coordinates are saved in tiles and kept in pixels, shifted by 4 bits
            x = data.readShort() << 4;
            y = data.readShort() << 4;
            // Flag bits: 4 visible, 2 marked, 1 active, the same layout saveState packs.
            byte flags = data.readByte();
            visible = (flags & 4) != 0;
            marked = (flags & 2) != 0;
            active = (flags & 1) != 0;
            // This may restart a running directional action. setSpriteName below then starts the
            // standing action anyway.
            setDirection(data.readByte());
            // -1 means no action was playing; saveState writes -1 for both action and frame when
            // path is null.
            savedAction = data.readByte();
            triggerType = data.readByte();
            // Reloads the animation and starts it standing, which replaces whatever action was
            // playing.
            setSpriteName(data.readUTF());
            savedFrame = data.readByte();
            savedLooping = data.readBoolean();
            state = data.readByte();
        }
        catch (IOException e)
        {
            e.printStackTrace();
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
            // getTileX rounds to the nearest tile, so an off-grid position snaps on reload. For
            // example, x 40 saves as tile 3 and loads as 48.
            output.writeShort(getTileX());
            output.writeShort(getTileY());
            output.writeByte((byte) ((visible ? 1 : 0) << 2
                    | (marked ? 1 : 0) << 1
                    | (active ? 1 : 0)));
            output.writeByte(direction);
            // Action and frame are both -1 when nothing plays, matching what loadState expects.
            output.writeByte((playback != null ? action : -1));
            output.writeByte(triggerType);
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
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Closing happens after toByteArray, so the returned bytes are already complete.
            DrawUtil.closeOutput(byteOutput);
            DrawUtil.closeOutput(output);
        }
    }

    /**
     * Reads the base fields first, then name, marked, mode and trigger type, in this order.
     */
    public final void readState(DataInputStream in) throws IOException
    {
        // This is a different layout from loadState and saveState. Do not mix records between the
        // two.
        super.readState(in);
        setSpriteName(in.readUTF());
        // Only the byte value 1 counts as marked.
        marked = in.readByte() == 1;
        state = in.readByte();
        triggerType = in.readByte();
        // In stage 7 with online play off, types 16 and 17 are loaded hidden and inactive.
        if (WorldScreen.instance.mapId == 7 && !GameCore.onlineEnabled && (id == 16 || id == 17))
        {
            visible = false;
            active = false;
        }
    }
}
