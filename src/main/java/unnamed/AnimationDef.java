package unnamed;

/**
 * The cell size of one animation's sheet: an entry of /ao_ani.dat (AssetLoader.loadAnimationTable).
 */
public final class AnimationDef {
	/**
	 * Matched against the NAME passed to Animation.load; width and height are one cell's pixel
	 * size.
	 */
	public String name;
	public int width;
	public int height;
}
