/*
 * Checked exception that holds only a message, passed straight to Exception.
 */
package ca.ralvivio.launcher3.exception;

public class NoMoreDownloadProdiderException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoMoreDownloadProdiderException(String text) {
		super(text);
	}
}
