package torvilix.ecbatch.eis.rmi.client;

/**
 * A failure of a daemon call, with the message to show the user.
 */
public class EccmdException extends Exception {
  private static final long serialVersionUID = 1L;
  private final String _originalMessage;

  public EccmdException(String message) {
    super(message);
    _originalMessage = message;
  }

  public EccmdException(String message, Throwable cause) {
    super(message + (cause != null && cause.getMessage() != null ? " (" + cause.getMessage() + ")" : ""), cause);
    _originalMessage = message;
  }

  /**
   * A failure in the origin (an object or a class), keeping the cause's message.
   */
  public EccmdException(Object origin, Throwable cause) {
    super((origin instanceof Class ? ((Class<?>) origin).getSimpleName() : origin.getClass().getSimpleName()) + ": " + cause.getMessage(), cause);
    _originalMessage = cause.getMessage();
  }

  /**
   * The message as it was given, without the cause.
   */
  public String getOriginalMessage() {
    return _originalMessage;
  }
}
