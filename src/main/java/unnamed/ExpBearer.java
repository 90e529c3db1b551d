package unnamed;

/**
 * Something the pet can be fed with: the experience it gives per unit.
 */
public interface ExpBearer {

    /**
     * Experience given for each unit; FeedScreen multiplies it by the amount fed.
     */
    short getExp();
}
