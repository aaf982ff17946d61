/*
 * Checked exception whose sole state is the message passed to Exception.
 */
package ca.ralvivio.launcher3.exception;

public class PopupInformationException extends Exception {
	private static final long serialVersionUID = 1L;

	public PopupInformationException(String msg) {
		super(msg);
	}
}
