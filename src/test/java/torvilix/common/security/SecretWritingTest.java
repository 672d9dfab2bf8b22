/*
 * Checks that SecretWriting's encryption is randomized and reversible. A changed character or a
 * string that is no token raises GeneralSecurityException. Token bytes passed to
 * Tools.toX509Certificate fail with CertificateException.
 */
package torvilix.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;


import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;

import org.junit.jupiter.api.Test;

class SecretWritingTest {
  @Test
  void roundTripAndTamperedTokenRefused() throws GeneralSecurityException {
    final String token = SecretWriting.encrypt("alice:1234123456");
    assertNotEquals(token, SecretWriting.encrypt("alice:1234123456"));
    assertEquals("alice:1234123456", SecretWriting.decrypt(token));
    final char[] tampered = token.toCharArray();
    // Sets character 20 to 'A', or to 'B' if it already was 'A', so the token surely changes.
    tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
    assertThrows(GeneralSecurityException.class, () -> SecretWriting.decrypt(new String(tampered)));
    assertThrows(GeneralSecurityException.class, () -> SecretWriting.decrypt("not a token"));
  }

  @Test
  void sessionTokenIsNoCertificate() throws GeneralSecurityException {
    final byte[] token = SecretWriting.encrypt("42").getBytes();
    assertThrows(CertificateException.class, () -> Tools.toX509Certificate(token));
  }
}
