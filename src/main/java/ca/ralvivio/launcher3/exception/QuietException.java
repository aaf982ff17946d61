/*
 * Checked exception that stores only the supplied message via Exception.
 */
package ca.ralvivio.launcher3.exception;

public class QuietException extends Exception {
	private static final long serialVersionUID = 1L;

	public QuietException(String msg) {
		super(msg);
	}
}
