package torvilix.common.security;

import torvilix.common.technical.Cnf;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals session tokens with AES-GCM under a key made from [Security] secret: the text form is the
 * random nonce and the sealed bytes in URL-safe Base64, and a token changed on the way is refused.
 */
public final class SecretWriting {
  private static final int _NONCE_LENGTH = 12;
  private static final int _TAG_BITS = 128;
  private static final SecureRandom _random = new SecureRandom();

  private SecretWriting() {}

  public static String encrypt(final String text) throws GeneralSecurityException {
    final byte[] nonce = new byte[_NONCE_LENGTH];
    _random.nextBytes(nonce);
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, _getKey(), new GCMParameterSpec(_TAG_BITS, nonce));
    final byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
  }

  /**
   * The text sealed in the token; throws when it is not a token sealed under this key.
   */
  public static String decrypt(final String token) throws GeneralSecurityException {
    final byte[] data;
    try {
      data = Base64.getUrlDecoder().decode(token.trim());
    } catch (IllegalArgumentException | NullPointerException e) {
      throw new GeneralSecurityException("Not a token");
    }
    if (data.length < _NONCE_LENGTH + _TAG_BITS / 8) {
      throw new GeneralSecurityException("Token too short");
    }
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, _getKey(), new GCMParameterSpec(_TAG_BITS, data, 0, _NONCE_LENGTH));
    return new String(cipher.doFinal(data, _NONCE_LENGTH, data.length - _NONCE_LENGTH), StandardCharsets.UTF_8);
  }

  private static SecretKeySpec _getKey() throws GeneralSecurityException {
    final String secret = Cnf.at("Security", "secret");
    if (secret == null || secret.length() == 0) {
      throw new GeneralSecurityException("No [Security] secret in the configuration");
    }
    return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
  }
}
