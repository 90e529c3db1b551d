package unnamed;

/**
 * A part of the player's animation ("weapon", "armor") whose variant shows the equipped item:
 * variant v draws each of its cells v * stride cells further on.
 */
public final class EquipmentLayer extends AnimationPart {
	/**
	 * Cells per variant; variant v shifts every cell by v times this amount.
	 */
	private int stride;

	EquipmentLayer(String name, int stride) {
		super(name);
		this.stride = stride;
	}

	public final void setVariant(int variant) {
		// Variant 0 keeps the base cells; variant 3 with stride 4 shifts each cell by 12.
		this.offset = variant * this.stride;
	}
}
