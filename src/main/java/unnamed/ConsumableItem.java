/*
 * Models an item that carries a use type, a pet experience value and a table of (effect type,
 * value) pairs, and applies, checks or describes those effects. read fills the base fields first,
 * then the use type, the experience and the effect rows. applyEffects, the heal checks,
 * getEffectValue and getDescription all scan that same table. use and onUse both apply the effects
 * without a tip: one to the given player, the other to the world screen's player. write emits only
 * kind and id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ConsumableItem extends Item implements Usable, ItemIcon, ExpBearer {
	/**
	 * Compared with 2 in isConsumable; no other value is tested in this class.
	 */
	private byte itemType = 0;
	private short petExp = 0;
	public short[][] effects = null;

	public ConsumableItem() {
		super((byte) 1);
	}

	public final void read(DataInputStream in) throws IOException {
		super.readBase(in);
		this.itemType = in.readByte();
		this.petExp = in.readShort();
		byte count;
		// count is a signed byte, so zero or a negative count leaves effects null, which
		// hasEffects reports as no effects; a count of 3 reads three rows of a byte type followed
		// by a short value.
		if ((count = in.readByte()) > 0) {
			this.effects = new short[count][2];

			for (int i = 0; i < count; i++) {
				// The type is read as a byte and widened to short, so stored types lie in
				// -128..127; the negative constants checked below (-61, -55) fit that range.
				this.effects[i][0] = in.readByte();
				this.effects[i][1] = in.readShort();
			}
		}

	}

	/**
	 * Writes only kind and id; the fields read in read are not written back.
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.kind);
		out.writeShort(this.id);
	}

	/**
	 * Applies every pair to the player in table order and builds a tip from each type name, sign
	 * and value. A type with value 30 adds its name then "+30. ". Nothing happens when there are
	 * no effects or the player is null.
	 */
	public final void applyEffects(PlayerState player, boolean showTip) {
		if (this.hasEffects() && player != null) {
			StringBuffer summary = new StringBuffer();

			for (int i = 0; i < this.effects.length; i++) {
				player.applyEffect(this.effects[i][0], this.effects[i][1], true);
				summary.append(getTypeName(this.effects[i][0]));
				if (this.effects[i][1] >= 0) {
					summary.append("+");
				} else {
					summary.append("-");
				}

				summary.append(this.effects[i][1]);
				summary.append(". ");
			}

			if (showTip && summary.length() != 0) {
				WorldScreen.queueTipDefault(summary.toString());
			}
		}

	}

	public final boolean hasEffects() {
		return this.effects != null && this.effects.length != 0 ? true : false;
	}

	public final boolean isConsumable() {
		return this.itemType == 2 ? true : false;
	}

	/**
	 * Returns false for use type 2. Otherwise it is true when the first type-20 row has a nonzero
	 * value, or, failing that, the first type-30 row does. For {(20,0),(30,50)} the first scan
	 * finds 0, so the second scan finds 50 and the method returns true.
	 */
	public final boolean healsHp() {
		if (this.isConsumable()) {
			return false;
		} else {
			short firstValue = 0;
			if (this.hasEffects()) {
				for (int i = 0; i < this.effects.length; i++) {
					if (this.effects[i][0] == 20) {
						firstValue = this.effects[i][1];
						break;
					}
				}
			}

			if (firstValue == 0) {
				short secondValue = 0;
				if (this.hasEffects()) {
					for (int i = 0; i < this.effects.length; i++) {
						if (this.effects[i][0] == 30) {
							secondValue = this.effects[i][1];
							break;
						}
					}
				}

				if (secondValue == 0) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Same two-step scan as healsHp, with types 21 and 31.
	 */
	public final boolean healsMp() {
		if (this.isConsumable()) {
			return false;
		} else {
			short firstValue = 0;
			if (this.hasEffects()) {
				for (int i = 0; i < this.effects.length; i++) {
					if (this.effects[i][0] == 21) {
						firstValue = this.effects[i][1];
						break;
					}
				}
			}

			if (firstValue == 0) {
				short secondValue = 0;
				if (this.hasEffects()) {
					for (int i = 0; i < this.effects.length; i++) {
						if (this.effects[i][0] == 31) {
							secondValue = this.effects[i][1];
							break;
						}
					}
				}

				if (secondValue == 0) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Returns the value of the first row whose type matches; a row holding 0 looks the same as no
	 * row at all.
	 */
	public final short getEffectValue(short type) {
		if (!this.hasEffects()) {
			return 0;
		} else {
			for (int i = 0; i < this.effects.length; i++) {
				if (this.effects[i][0] == type) {
					return this.effects[i][1];
				}
			}

			return 0;
		}
	}

	public final boolean hasSpecialEffect() {
		if (!this.hasEffects()) {
			return false;
		} else {
			for (int i = 0; i < this.effects.length; i++) {
				if (this.effects[i][0] == -61) {
					return true;
				}
			}

			return false;
		}
	}

	public final boolean curesStatus() {
		if (!this.hasEffects()) {
			return false;
		} else {
			for (int i = 0; i < this.effects.length; i++) {
				if (this.effects[i][0] == -55) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Builds a semicolon-separated text. Currency types give their name only, prefixed by string
	 * 28 unless the type is -61. Special types give the name followed by the raw value. All others
	 * give the name, a sign and the absolute value, with a percent mark for weapon types. For
	 * example, a plain type with value -5 gives its name then "-5;".
	 */
	public final String getDescription() {
		if (!this.hasEffects()) {
			return "";
		} else {
			StringBuffer text = new StringBuffer();

			for (int i = 0; i < this.effects.length; i++) {
				short type = this.effects[i][0];
				short value = this.effects[i][1];
				if (isCurrencyType(type)) {
					if (type != -61) {
						text.append(StringTable.get(28));
					}
					text.append(getTypeName(type));
					text.append(";");
				} else if (isSpecialType(type)) {
					text.append(getTypeName(type));
					text.append(value);
					text.append(";");
				} else {
					text.append(getTypeName(type));
					if (value < 0) {
						text.append("-");
					} else {
						text.append("+");
					}

					text.append(Math.abs(value));
					if (isWeaponType(type)) {
						text.append("%");
					}

					text.append(";");
				}
			}

			return text.toString();
		}
	}

	public final String toString() {
		StringBuffer text = new StringBuffer();
		text.append("使用类型:").append(this.itemType).append("__");
		text.append("宠经验:").append(this.petExp).append("__");
		if (this.effects != null) {
			for (int i = 0; i < this.effects.length; i++) {
				text.append(getTypeName(this.effects[i][0])).append(this.effects[i][0]).append(",")
						.append(this.effects[i][1]).append(";");
			}
		}

		return new StringBuffer().append(super.toString()).append("_").append(text.toString()).toString();
	}

	public final void use(PlayerState player, int slot) {
		this.applyEffects(player, false);
	}

	public final void placeAt(int position) {
		// Moves the world screen's slot that holds this item rather than the item itself.
		WorldScreen.instance.findItemSlot(this).placeAt(position);
	}

	public final void draw(Graphics graphics, int x, int y, int size) {
		// Centres a 14-pixel icon in the cell: with size 20 the offset is (20-14)>>1 = 3 on each
		// axis.
		drawIcon(graphics, this, x + (size - 14 >> 1), y + (size - 14 >> 1), Graphics.TOP | Graphics.LEFT);
	}

	public final short getExp() {
		return this.petExp;
	}

	public final void onUse(int slot) {
		this.applyEffects(WorldScreen.instance.player, false);
	}
}
