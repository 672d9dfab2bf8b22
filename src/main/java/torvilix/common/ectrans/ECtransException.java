package torvilix.common.ectrans;

/**
 * A failure of a transfer to or from a gateway.
 */
public class ECtransException extends Exception {
  private static final long serialVersionUID = 1L;

  public ECtransException(String message) {
    super(message);
  }
}
