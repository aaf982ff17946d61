/*
 * Unchecked exception with no added state, so throwers need not declare it.
 */
package ca.ralvivio.launcher3.download;

public class CancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
