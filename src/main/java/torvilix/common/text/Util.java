/*
 * True only for a non-null string holding a character above U+0020.
 */
package torvilix.common.text;

public final class Util {
  private Util() {}

  public static boolean isNotEmpty(String value) {
    return value != null && value.trim().length() > 0;
  }
}
