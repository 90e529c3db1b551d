package unnamed;

/**
 * A short-lived decoration sprite; during scenes the world still ticks it.
 */
public class Particle extends Mover {
	public Particle(byte kind) {
		// The kind is passed on to Mover unchanged.
		super(kind);
	}
}
