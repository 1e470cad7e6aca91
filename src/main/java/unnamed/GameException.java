/*
 * Checked exception with a no-argument constructor and a message constructor.
 */
package unnamed;

public class GameException extends Exception {

	public GameException()
    {
    }

    public GameException(String message)
    {
        super(message);
    }
}
