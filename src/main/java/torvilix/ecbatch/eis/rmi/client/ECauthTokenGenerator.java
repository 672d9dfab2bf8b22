package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.security.SecretWriting;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Issues the complete token of a login: "login:time" sealed by SecretWriting, time the issue time
 * in milliseconds. The [Command] ecauth program opens it the same way and prints the login.
 */
public final class ECauthTokenGenerator {
  private static final ECauthTokenGenerator _instance = new ECauthTokenGenerator();

  private ECauthTokenGenerator() {
  }

  public static ECauthTokenGenerator getInstance() {
    return _instance;
  }

  public ECauthToken getECauthToken(String login) throws IOException {
    try {
      return new ECauthToken(SecretWriting.encrypt(login + ":" + System.currentTimeMillis()), 0);
    } catch (GeneralSecurityException e) {
      throw new IOException("Token not sealed", e);
    }
  }
}
