package unnamed;

/**
 * Stands in for the operator SDK's account: nobody is signed in here, so the id is empty.
 */
public final class Account {
	public static String id = "";
}
