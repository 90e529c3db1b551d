package unnamed;

/**
 * A named part of an Animation (Animation.findByName); its cells are drawn shifted by offset.
 */
public class FoundObject {
	final String name;
	int offset = 0;

	FoundObject(String name) {
		this.name = name;
	}
}
