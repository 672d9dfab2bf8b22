/*
 * Stand-in for the account command [Command] ecauth (run through stubs/bin/ecauth): prints the
 * login that an ECauthToken was made for, with no line end. The token is the login and what
 * follows a ':' sealed with SecretWriting under the configured key.
 */
package torvilix.stubs;

import torvilix.common.security.SecretWriting;

public final class Ecauth {
  private Ecauth() {}

  public static void main(String[] args) {
    try {
      final String text = SecretWriting.decrypt(args.length > 0 ? args[0] : "");
      final int colon = text.indexOf(':');
      System.out.print(colon == -1 ? text : text.substring(0, colon));
    } catch (Exception e) {
      System.err.println("Invalid token: " + e.getMessage());
      System.exit(1);
    }
  }
}
