package torvilix.common.ecaccess;

import torvilix.ecbatch.eis.rmi.client.ECauthToken;

import java.io.Closeable;

/**
 * What a native access front end (an FTP-like service) loads to log its users in: each login
 * gives the UserSession the front end works through. The closeable is the front end's connection
 * of the user.
 */
public abstract class NativeAuthenticationProvider {
  public abstract boolean isRegistredUser(String user) throws Exception;

  /**
   * Whether the user logs in by password (else by a token or certificate).
   */
  public abstract boolean isPassword(String user, String password);

  /**
   * The gateway the front end logs its users in for.
   */
  public abstract String getRoot();

  /**
   * The token that the password given stands for: { user, token }, the user empty when not known.
   */
  public abstract String[] getNewToken(byte[] password, String gateway, String host) throws Exception;

  /**
   * A login by token: a session token or a certificate.
   */
  public abstract UserSession getUserSession(String host, String token, String gateway, Closeable closable) throws Exception;

  public abstract UserSession getUserSession(String host, String user, String password, String gateway, Closeable closable) throws Exception;

  public abstract UserSession getUserSession(String host, String user, ECauthToken token, String gateway, Closeable closable)
      throws Exception;
}
