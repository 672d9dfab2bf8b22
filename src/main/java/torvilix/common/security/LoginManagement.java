package torvilix.common.security;

import java.util.regex.Pattern;

/**
 * Login rules shared by the ways to log in.
 */
public final class LoginManagement {
  /**
   * A passcode is a PIN of up to 8 letters and digits followed by the 6 digits of the token code.
   */
  private static final Pattern _PASSCODE = Pattern.compile("[A-Za-z0-9]{0,8}[0-9]{6}");

  private LoginManagement() {}

  public static boolean isPasscode(final String passcode) {
    return passcode != null && _PASSCODE.matcher(passcode).matches();
  }
}
