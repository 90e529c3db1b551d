package unnamed;

/**
 * A named part of an Animation (Animation.findByName); its cells are drawn shifted by offset.
 */
public class AnimationPart {
	final String name;
	/**
	 * Starts at 0, so cells are drawn unshifted until offset is set.
	 */
	int offset = 0;

	AnimationPart(String name) {
		this.name = name;
	}
}
