package torvilix.common.ecaccess;

/**
 * The UserSession of a user logged in to the server: the user's name and the token of the
 * server's session, sealed (SecretWriting), which logs in again while the session is young.
 */
public abstract class ECaccessSession implements UserSession {
  private final String _user;
  private final String _token;

  public ECaccessSession(final String user, final String encryptedToken) {
    _user = user;
    _token = encryptedToken;
  }

  public String getUser() {
    return _user;
  }

  public String getToken() {
    return _token;
  }
}
