package torvilix.common.rmi;

import torvilix.common.technical.Cnf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The settings of one named socket in the configuration: [section] host, port and publicAddress
 * (the address others reach this machine at).
 */
public final class SocketConfig {
  private final String _section;

  public SocketConfig(final String section) {
    _section = section;
  }

  /**
   * A socket connected to the configured host (loopback when none) and port.
   */
  public Socket getSocket() throws IOException {
    return getSocket(Cnf.at(_section, "host"), getPort());
  }

  public Socket getSocket(final String host, final int port) throws IOException {
    return new Socket(host, port);
  }

  public int getPort() {
    return Cnf.at(_section, "port", -1);
  }

  public String getPublicAddress() {
    return getPublicAddress(_section);
  }

  /**
   * The section's publicAddress, else its host, else this machine's address (also for a null
   * section).
   */
  public static String getPublicAddress(final String section) {
    if (section != null) {
      final String address = Cnf.at(section, "publicAddress", Cnf.at(section, "host"));
      if (address != null) {
        return address;
      }
    }
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      return InetAddress.getLoopbackAddress().getHostAddress();
    }
  }
}
