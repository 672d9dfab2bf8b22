package torvilix.ecbatch.eis.rmi.client;

import java.io.Serializable;

/**
 * A token standing for a user's login: complete (status 0), or waiting for the next passcode
 * (status 1) or for a new PIN (status 2), the token then holding the encrypted "user:passcode".
 */
public class ECauthToken implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _token;
  private final int _status;

  public ECauthToken(String token, int status) {
    _token = token;
    _status = status;
  }

  public String getToken() {
    return _token;
  }

  public int getStatus() {
    return _status;
  }

  public boolean isComplete() {
    return _status == 0;
  }

  /**
   * Tokens are issued to enabled accounts only (the daemon refuses a disabled one before).
   */
  public boolean accountIsDisabled() {
    return false;
  }
}
