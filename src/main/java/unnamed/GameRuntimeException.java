/*
 * Unchecked exception with a no-argument constructor and a message constructor.
 */
package unnamed;

public class GameRuntimeException extends RuntimeException {

	public GameRuntimeException()
    {
    }

    public GameRuntimeException(String message)
    {
        super(message);
    }
}
