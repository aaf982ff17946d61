/*
 * Unchecked exception type that adds nothing to RuntimeException beyond its serialization id.
 */
package ca.ralvivio.launcher3.downlaod;

public class CancelException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
