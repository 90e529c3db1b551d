package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A named animation resource: a sheet of cells and the sequences of frames drawn from it. It is
 * shared; each user plays a sequence through its own Frame.
 * <p>
 * Files. /NAME.png is the sheet, cut into cells of the size that /ao_ani.dat gives for NAME
 * (AnimationDef, at most 127 px a side as it holds signed bytes; without an entry the whole image
 * is one cell) and numbered row by row.
 * /NAME.ani holds the rest, big-endian (DataInputStream):
 * <pre>
 * byte type                        the kind of object it is drawn for (getType)
 * byte partCount, per part:        a named layer (findByName)
 *   UTF name, byte stride          0: a fixed part (AnimationPart); otherwise an EquipmentLayer,
 *                                  whose variant v draws each of its cells as cell + v * stride
 * byte sequenceCount, per sequence (getFrame(seq); a sequence without frames is absent):
 *   byte frameCount, per frame:
 *     byte ticks                   game ticks the frame stays (0 counts as 1)
 *     byte dx, byte dy             movement per tick while it is shown (Frame.getDx/getDy)
 *     byte[4] data                 read by the fighters through Frame.getData
 *     byte pieceCount, per piece:
 *       short cell, short part (-1 = none), short x, short y
 *                                  the cell's top-left is drawn at (x, y) from the point given to
 *                                  Frame.draw; a mirrored frame draws it at -x - cell width
 * </pre>
 * The player's animation has type 2 and the EquipmentLayers "weapon" and "armor", which
 * PlayerState finds through AssetLoader.findPart(name, 2).
 * <p>
 * A loaded animation is kept among AssetLoader's temporary animations, so a second load of the same
 * name, or of one AssetLoader registered or a mover holds, returns the same object.
 */
public final class Animation {
	private String name;
	private byte type;
	Image image;
	int cellWidth;
	int cellHeight;
	AnimationPart[] parts;
	byte[][] ticks;
	byte[][] moves;
	byte[][][] data;
	short[][][] pieces;

	/**
	 * Returns null when NAME.ani or NAME.png is missing or unreadable.
	 */
	public static Animation load(String name) {
		// The cache is checked first, so repeated loads share one object and all of its arrays.
		Animation animation = AssetLoader.findAnimation(name);
		if (animation != null) return animation;
		Image image = DrawUtil.loadImage("/" + name + ".png");
		// Resources are looked up from the root of the class path, which is why the names start
		// with "/".
		InputStream stream = "".getClass().getResourceAsStream("/" + name + ".ani");
		if (image == null || stream == null) return null;
		DataInputStream input = new DataInputStream(stream);
		try {
			animation = new Animation();
			animation.name = name;
			animation.image = image;
			AnimationDef def = AssetLoader.findAnimationDef(name);
			animation.cellWidth = def == null ? image.getWidth() : def.width;
			animation.cellHeight = def == null ? image.getHeight() : def.height;
			animation.type = input.readByte();
			// Every count in the file is a signed byte, so each list holds at most 127 entries.
			animation.parts = new AnimationPart[input.readByte()];
			for (int i = 0; i < animation.parts.length; i++) {
				String partName = input.readUTF();
				int stride = input.readByte();
				animation.parts[i] = stride == 0 ? new AnimationPart(partName) : new EquipmentLayer(partName, stride);
			}
			int count = input.readByte();
			animation.ticks = new byte[count][];
			animation.moves = new byte[count][];
			animation.data = new byte[count][][];
			animation.pieces = new short[count][][];
			for (int s = 0; s < count; s++) {
				int frames = input.readByte();
				animation.ticks[s] = new byte[frames];
				// Two bytes per frame: dx at index f * 2 and dy at f * 2 + 1.
				animation.moves[s] = new byte[frames * 2];
				animation.data[s] = new byte[frames][4];
				animation.pieces[s] = new short[frames][];
				for (int f = 0; f < frames; f++) {
					animation.ticks[s][f] = input.readByte();
					animation.moves[s][f * 2] = input.readByte();
					animation.moves[s][f * 2 + 1] = input.readByte();
					input.readFully(animation.data[s][f]);
					// Four shorts per piece (cell, part, x, y). Example: 3 pieces give 12 shorts.
					animation.pieces[s][f] = new short[input.readByte() * 4];
					for (int i = 0; i < animation.pieces[s][f].length; i++) {
						animation.pieces[s][f][i] = input.readShort();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			DrawUtil.closeInput(input);
			DrawUtil.closeInput(stream);
		}
		// Only a fully read animation reaches the cache.
		AssetLoader.addTempAnimation(animation);
		return animation;
	}

	public final String getName() {
		return this.name;
	}

	public final byte getType() {
		return this.type;
	}

	public final boolean hasAnimation(int seq) {
		// A sequence is present only when its index is in range and it has at least one frame.
		return seq >= 0 && seq < this.ticks.length && this.ticks[seq].length > 0;
	}

	public final Frame getFrame(int seq) {
		return this.getFrame(seq, false);
	}

	/**
	 * A new player of sequence seq, at its first frame and playing once; null if the sequence is
	 * absent. mirrored flips it left to right.
	 */
	public final Frame getFrame(int seq, boolean mirrored) {
		return this.hasAnimation(seq) ? new Frame(this, seq, mirrored) : null;
	}

	/**
	 * Names must match exactly. The first matching part is returned, and null if none matches.
	 */
	public final AnimationPart findByName(String name) {
		for (int i = 0; i < this.parts.length; i++) {
			if (this.parts[i].name.equals(name)) return this.parts[i];
		}
		return null;
	}
}
