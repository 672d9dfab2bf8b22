package torvilix.common.starter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loaders for modules that ship in an archive of their own.
 */
public final class StarterLoader {
  private StarterLoader() {}

  public static ClassLoader getClassLoader(String archive, ClassLoader parent) throws MalformedURLException {
    return new URLClassLoader(new URL[] { new File(archive).toURI().toURL() }, parent);
  }
}
