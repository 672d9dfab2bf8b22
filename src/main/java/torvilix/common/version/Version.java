package torvilix.common.version;

/**
 * The version of this build, read from the jar's manifest when there is one.
 */
public final class Version {
  private static final String _VERSION = "4.0.0";

  private Version() {}

  public static String getFullVersion() {
    final String version = Version.class.getPackage().getImplementationVersion();
    return version != null ? version : _VERSION;
  }
}
