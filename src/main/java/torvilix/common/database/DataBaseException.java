/*
 * Checked exception thrown by the database layer, with or without an underlying cause.
 */
package torvilix.common.database;

/**
 * A failure of the database layer.
 */
public class DataBaseException extends Exception {
  private static final long serialVersionUID = 1L;

  public DataBaseException(String message) {
    super(message);
  }

  public DataBaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
