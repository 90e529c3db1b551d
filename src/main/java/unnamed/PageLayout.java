package unnamed;

/**
 * Spacing constants of the menu pages.
 */
public final class PageLayout {
	/** Height of the separator a page leaves between two of its parts. */
	public static final int spacing = 4;
}
