package unnamed;

/**
 * Marks a full-screen view that paints the game scene (WorldScreen).
 */
public interface Paintable {
}
