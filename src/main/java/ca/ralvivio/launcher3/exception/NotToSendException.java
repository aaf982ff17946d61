/*
 * Checked exception that carries only the message given at construction.
 */
package ca.ralvivio.launcher3.exception;

public class NotToSendException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotToSendException(String text) {
		super(text);
	}
}
