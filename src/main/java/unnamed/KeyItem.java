/*
 * Defines a key item of kind 2 that reads its id, name, icon and description from the data stream
 * and saves only its kind and id, which Item.readItem reads back under prefixes 1–8 as an id
 * lookup in AssetLoader. It never reads a value, so its prices stay 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class KeyItem extends Item implements ItemIcon{

	private String description = "";
	
	public KeyItem() {
		super((byte) 2);
	}


	public final void read(DataInputStream stream) throws IOException {
		id = stream.readShort();
		name = stream.readUTF();// 名字
		icon = stream.readByte();
		description = stream.readUTF();
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(kind);
		out.writeShort(id);
	}

	public final String getDescription() {
		return description;
	}

	public final String toString() {
		StringBuffer str = new StringBuffer();
		str.append("ID:");str.append(id);str.append("__");
		str.append("名字:");str.append(name);str.append("__");
		str.append("种类:");str.append(kind);str.append("__");
		str.append("icon:");str.append(icon);str.append("__");
		str.append("说明:");str.append(description);str.append("__");
		return str.toString();
	}


	public final void draw(Graphics g, int x, int y, int size ) {
		// Centres the 14 px icon in a size-px square: a size of 20 puts it 3 px in from each edge.
		drawIcon(g, this,x+ (size-14 >> 1), y + (size - 14 >> 1),Graphics.TOP | Graphics.LEFT);
	}

}
