package torvilix.common.security;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Password and certificate helpers of the account commands.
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
}
