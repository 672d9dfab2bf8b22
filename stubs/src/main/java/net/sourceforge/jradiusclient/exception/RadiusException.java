package net.sourceforge.jradiusclient.exception;

/**
 * Stand-in for the jradiusclient API (not served by Maven Central): the failure of a RADIUS
 * exchange. The protocol itself is handed on to the served library (org.tinyradius) by
 * RadiusClient, which wraps that library's failures in this exception.
 */
public class RadiusException extends Exception {
  private static final long serialVersionUID = 1L;

  public RadiusException(String message, Throwable cause) {
    super(message, cause);
  }
}
