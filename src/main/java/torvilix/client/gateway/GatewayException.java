package torvilix.client.gateway;

/**
 * A failure reported by a gateway.
 */
public class GatewayException extends Exception {
  private static final long serialVersionUID = 1L;

  public GatewayException(String message) {
    super(message);
  }
}
