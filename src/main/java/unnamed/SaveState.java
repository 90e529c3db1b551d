package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved game (record store "wsz"), built by WorldScreen.saveState() and handed to
 * WorldScreen.restoreState(). It writes and reads the fields in the order below, through the
 * writers and readers of the parts:
 *
 * <pre>
 * int money; int mapId; short tileX; short tileY; byte facing; UTF timestamp;
 * short n (-1 = none); n x { int length; TileMap.toBytes() block }
 * short n; n x { byte count (0 = empty slot); [Item.write()] }
 * short n; n x byte flag
 * int length; PlayerState.toBytes()
 * Pet.saveState(), or short -1 for no pet (Pet.readPet)
 * short n (-1 = none); n x Action.toBytes() (opcode-1 dialog lines)
 * boolean pendingFlag; short achievementPoints
 * </pre>
 */
public final class SaveState {

	public int money = 0;
	public int mapId = 0;
	public int tileX = 0;
	public int tileY = 0;
	public int facing = 0;
	public String timestamp = "";
	public byte[][] mapData = null;
	public ItemStack[] items = null;
	public byte[] flags = null;
	public PlayerState player = null;
	public Pet pet = null;
	public Action[] scenes = null;
	public boolean pendingFlag = false;
	public short achievementPoints = 0;

	/**
	 * Writes the fields in the layout above. items, flags and player must be set, while mapData,
	 * pet and scenes may be null. Returns null on an IOException.
	 */
	public final byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(this.money);
			out.writeInt(this.mapId);
			out.writeShort(this.tileX);
			out.writeShort(this.tileY);
			out.writeByte(this.facing);
			out.writeUTF(this.timestamp == null ? "" : this.timestamp);
			// -1 marks a null mapData, which read restores as null. An empty array writes 0 and
			// reads back as an empty array.
			out.writeShort(this.mapData == null ? -1 : this.mapData.length);
			for (int i = 0; this.mapData != null && i < this.mapData.length; i++) {
				out.writeInt(this.mapData[i].length);
				out.write(this.mapData[i]);
			}
			out.writeShort(this.items.length);
			for (int i = 0; i < this.items.length; i++) {
				ItemStack slot = this.items[i];
				if (slot == null || slot.item == null) {
					out.writeByte(0);
				} else {
					out.writeByte(slot.count);
					slot.item.write(out);
				}
			}
			out.writeShort(this.flags.length);
			out.write(this.flags);
			// The player block is length-prefixed so read can hand PlayerState exactly its own
			// bytes.
			byte[] player = this.player.toBytes();
			out.writeInt(player.length);
			out.write(player);
			if (this.pet == null) {
				out.writeShort(-1);
			} else {
				// No length prefix is written, so Pet.readPet must consume exactly what saveState
				// wrote. A leading short -1 means no pet.
				out.write(this.pet.saveState());
			}
			out.writeShort(this.scenes == null ? -1 : this.scenes.length);
			for (int i = 0; this.scenes != null && i < this.scenes.length; i++) {
				out.write(this.scenes[i].toBytes());
			}
			out.writeBoolean(this.pendingFlag);
			out.writeShort(this.achievementPoints);
			// The array is taken before the finally block closes both streams.
			return bytes.toByteArray();
		} catch (IOException exception) {
			exception.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeOutput(bytes);
			DrawUtil.closeOutput(out);
		}
	}

	/**
	 * Reads a save written by toBytes. Returns null if the stream ends early or fails.
	 */
	public static SaveState read(DataInputStream in) {
		try {
			SaveState state = new SaveState();
			state.money = in.readInt();
			state.mapId = in.readInt();
			state.tileX = in.readShort();
			state.tileY = in.readShort();
			state.facing = in.readByte();
			state.timestamp = in.readUTF();
			// Any negative count, as written for null, leaves mapData null.
			int count = in.readShort();
			if (count >= 0) {
				state.mapData = new byte[count][];
				for (int i = 0; i < count; i++) {
					state.mapData[i] = new byte[in.readInt()];
					in.readFully(state.mapData[i]);
				}
			}
			state.items = new ItemStack[in.readShort()];
			for (int i = 0; i < state.items.length; i++) {
				int itemCount = in.readByte();
				Item item;
				// An item whose definition is gone is read past and leaves the slot empty.
				if (itemCount != 0 && (item = Item.readItem(in)) != null) {
					state.items[i] = new ItemStack(item, itemCount);
				}
			}
			state.flags = new byte[in.readShort()];
			in.readFully(state.flags);
			byte[] player = new byte[in.readInt()];
			in.readFully(player);
			state.player = new PlayerState();
			// Parsing from a copy of the block keeps loadSave from reading into the fields that
			// follow it.
			state.player.loadSave(new DataInputStream(new ByteArrayInputStream(player)));
			state.pet = Pet.readPet(in);
			// As with mapData, a negative count leaves scenes null.
			count = in.readShort();
			if (count >= 0) {
				state.scenes = new Action[count];
				for (int i = 0; i < count; i++) {
					state.scenes[i] = Action.readAction(in, null);
				}
			}
			state.pendingFlag = in.readBoolean();
			state.achievementPoints = in.readShort();
			return state;
		} catch (IOException exception) {
			exception.printStackTrace();
			return null;
		}
	}
}
