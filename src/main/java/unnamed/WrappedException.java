/*
 * Checked exception holding a message. The Throwable constructor keeps only the cause's message.
 */
package unnamed;

public final class WrappedException extends Exception {

	public WrappedException(String message) {
		super(message);
	}

	public WrappedException(Throwable cause) {
		this(cause.getMessage());
	}
}
