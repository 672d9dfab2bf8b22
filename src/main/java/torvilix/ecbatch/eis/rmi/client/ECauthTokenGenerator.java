package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.technical.Cnf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues the complete token of a login: "login:time:mac", time the issue time in milliseconds and
 * mac the hexadecimal HMAC-SHA256 of "login:time" under [ECauth] key. The [Command] ecauth program
 * checks it the same way and prints the login.
 */
public final class ECauthTokenGenerator {
  private static final ECauthTokenGenerator _instance = new ECauthTokenGenerator();

  private ECauthTokenGenerator() {
  }

  public static ECauthTokenGenerator getInstance() {
    return _instance;
  }

  public ECauthToken getECauthToken(String login) throws IOException {
    final String key = Cnf.at("ECauth", "key");
    if (key == null || key.length() == 0) {
      throw new IOException("No [ECauth] key in the configuration");
    }
    final String text = login + ":" + System.currentTimeMillis();
    try {
      final Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      final StringBuilder token = new StringBuilder(text).append(':');
      for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
        token.append(String.format("%02x", b & 0xff));
      }
      return new ECauthToken(token.toString(), 0);
    } catch (GeneralSecurityException e) {
      throw new IOException("Token not signed", e);
    }
  }
}
