/*
 * Checked exception with a single constructor that forwards its message to Exception.
 */
package ca.ralvivio.launcher3.exception;

public class PopupInformationWithQuestionException extends Exception {
	private static final long serialVersionUID = 1L;

	public PopupInformationWithQuestionException(String msg) {
		super(msg);
	}
}
