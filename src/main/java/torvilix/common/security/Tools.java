package torvilix.common.security;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

/**
 * Password and certificate helpers of the account commands, and the handshakes with the login
 * daemon of a host.
 */
public final class Tools {
  private static final String _LETTERS_AND_DIGITS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
  private static final SecureRandom _random = new SecureRandom();

  private Tools() {}

  /**
   * A new random password of 12 letters and digits for the key store of the named owner (the
   * owner does not enter into it).
   */
  public static String newPassword(final String cn) {
    final StringBuilder password = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      password.append(_LETTERS_AND_DIGITS.charAt(_random.nextInt(_LETTERS_AND_DIGITS.length())));
    }
    return password.toString();
  }

  /**
   * The X.509 certificate in the bytes (PEM or DER); throws on anything else.
   */
  public static X509Certificate toX509Certificate(final byte[] certificate) throws CertificateException {
    try {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
    } catch (RuntimeException e) {
      throw new CertificateException("Not a certificate", e);
    }
  }

  /**
   * The login handshake with the login daemon of a host, for the client's session: the daemon's
   * account (user, pass), the user's token, terminal type, window size (columns and rows, 0 when
   * not known) and environment. Returns once the daemon runs the user's shell on that connection;
   * its refusal is told to the client and thrown.
   */
  public static void login(final Socket daemon, final Socket client, final String user, final String pass, final String token, final Dimension windowSize,
      final String term, final Hashtable<String, String> env) throws IOException {
    _handshake(daemon, client, new String[] { "login", user, pass, token, term != null ? term : "UNKNOWN",
        String.valueOf(windowSize != null ? windowSize.width : 0), String.valueOf(windowSize != null ? windowSize.height : 0) }, env);
  }

  /**
   * The handshake of a session that the token alone opens (no terminal).
   */
  public static void ecauth(final Socket daemon, final Socket client, final String token, final Hashtable<String, String> env) throws IOException {
    _handshake(daemon, client, new String[] { "ecauth", token }, env);
  }

  /**
   * Sends the words, then the environment (their counts first, each string as UTF); the daemon
   * answers an empty string when it accepts, else the reason.
   */
  private static void _handshake(final Socket daemon, final Socket client, final String[] words, final Hashtable<String, String> env) throws IOException {
    final DataOutputStream out = new DataOutputStream(daemon.getOutputStream());
    out.writeInt(words.length);
    for (String word : words) {
      out.writeUTF(word);
    }
    out.writeInt(env.size());
    for (Map.Entry<String, String> entry : env.entrySet()) {
      out.writeUTF(entry.getKey());
      out.writeUTF(entry.getValue());
    }
    out.flush();
    final String refused = new DataInputStream(daemon.getInputStream()).readUTF();
    if (refused.length() > 0) {
      client.getOutputStream().write(("Login refused: " + refused + "\r\n").getBytes(StandardCharsets.UTF_8));
      client.getOutputStream().flush();
      throw new IOException("Login refused: " + refused);
    }
  }
}
