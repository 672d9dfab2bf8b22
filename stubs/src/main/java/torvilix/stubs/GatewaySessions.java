/*
 * Stand-in for a gateway's interactive sessions, the part of the gateway stand-in (GatewayStub)
 * that the proxy bean calls: proxy connections to a host and port, display plugs, and the telnet
 * logins of its users, handed to the server's proxy bean.
 */
package torvilix.stubs;

import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.common.technical.StreamPlugThread;
import torvilix.common.telnet.TelnetHandler;
import torvilix.server.ejb.ecproxy.Ecproxy;
import torvilix.server.ejb.ecproxy.EcproxyHome;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.Registry;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings in [GatewayStub]: publicAddress (where plugs listen and users connect, loopback when
 * not set), plugPort (the first port tried for a plug, 6010), telnetPort (users' telnet logins; none
 * when not set); the server's registry, where the proxy bean "technical/Ecproxy" is, is the
 * gateway's. A telnet user gives a login and a passcode; the gateway then joins the
 * connection to a ProxySocket of its own through the server's data socket ([ProxySocket] dataHost
 * and dataPort) and asks the proxy bean for the session, the user's host as display.
 */
public final class GatewaySessions {
  private static final Logger _log = LogManager.getLogger(GatewaySessions.class);
  private static final String _SECTION = "GatewayStub";
  private static final SecureRandom _random = new SecureRandom();
  private final String _root;
  private final String _address = Cnf.at(_SECTION, "publicAddress", "127.0.0.1");
  private final Map<String, ProxySocket> _ends = new Hashtable<>();
  private final Map<String, ServerSocket> _plugs = new Hashtable<>();
  private final Registry _registry;

  public GatewaySessions(String root, Registry registry) throws IOException {
    _root = root;
    _registry = registry;
    final int port = Cnf.at(_SECTION, "telnetPort", 0);
    if (port > 0) {
      final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(_address));
      _thread("telnet", () -> {
        while (true) {
          final Socket user = server.accept();
          _thread("telnet-" + user.getPort(), () -> _telnet(user));
        }
      });
      _log.info("Telnet logins on " + server.getLocalSocketAddress());
    }
  }

  private interface Work {
    void run() throws Exception;
  }

  private static void _thread(String name, Work work) {
    final Thread thread = new Thread(() -> {
      try {
        work.run();
      } catch (Exception e) {
        _log.warn(name, e);
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Joins this gateway's end of the proxy to a connection to the host and port.
   */
  public void open(ProxySocket proxy, String host, int port) throws IOException {
    _log.info("Proxy " + proxy.getName() + " to " + host + ":" + port);
    _ends.put(proxy.getName(), proxy);
    proxy.tunnel(host, port);
  }

  /**
   * Closes this gateway's end of the proxy.
   */
  public void close(ProxySocket proxy) {
    final ProxySocket end = _ends.remove(proxy.getName());
    if (end != null) {
      _log.info("Proxy " + proxy.getName() + " closed");
      end.close();
    }
  }

  /**
   * Forwards a port of this gateway, the first free one from plugPort, to the target
   * ("[vnc=]host[-<width>x<height>scr]", plugged to host) and port, until removeSocketHandler
   * stops it (a target plugged again keeps its port); answers "address:port".
   */
  public synchronized String plug(String gateway, String target, int port) throws IOException {
    final String host = target.replaceFirst("^vnc=", "").replaceFirst("-\\d+x\\d+scr$", "");
    ServerSocket server = _plugs.get(host + ":" + port);
    if (server == null) {
      for (int local = Cnf.at(_SECTION, "plugPort", 6010); server == null; local++) {
        try {
          server = new ServerSocket(local, 50, InetAddress.getByName(_address));
        } catch (IOException e) {
          _log.debug("Port " + local + " taken");
        }
      }
      final ServerSocket plug = server;
      _thread("plug-" + plug.getLocalPort(), () -> {
        while (!plug.isClosed()) {
          final Socket client = plug.accept();
          try {
            StreamPlugThread.plugTogether(client, new Socket(host, port), null);
          } catch (IOException e) {
            _log.warn("Plug to " + host + ":" + port + ": " + e.getMessage());
            StreamPlugThread.closeQuietly(client);
          }
        }
      });
      _plugs.put(host + ":" + port, plug);
      _log.info("Plug " + _address + ":" + plug.getLocalPort() + " for " + gateway + " to " + host + ":" + port);
    }
    return _address + ":" + server.getLocalPort();
  }

  /**
   * Stops the plug to the host and port, if there is one.
   */
  public synchronized boolean removeSocketHandler(String user, String host, int port) throws IOException {
    final ServerSocket plug = _plugs.remove(host + ":" + port);
    if (plug != null) {
      _log.info("Plug to " + host + ":" + port + " removed for " + user);
      plug.close();
    }
    return plug != null;
  }

  /**
   * A user's telnet login: login and passcode asked here, the rest by the server's proxy bean.
   */
  private void _telnet(Socket user) throws IOException {
    final TelnetHandler telnet = new TelnetHandler(user);
    final String login = telnet.readString("Login", 32, TelnetHandler.ECHO_LETTER_AND_DIGIT_ONLY, null);
    final String passcode = telnet.getPassword(32, TelnetHandler.ECHO_LETTER_AND_DIGIT_ONLY, "Passcode", null);
    final Dimension size = telnet.getWindowSize();
    final ProxySocket proxy = GatewayTransfers.socket(_random.nextLong() & Long.MAX_VALUE);
    proxy.setSource(_root);
    _ends.put(proxy.getName(), proxy);
    StreamPlugThread.plugTogether(user, proxy.getSocket(), null);
    try {
      final Ecproxy ecproxy = ((EcproxyHome) _registry.lookup("technical/Ecproxy")).create();
      ecproxy.telnet(proxy, user.getInetAddress().getHostAddress() + ":0", login, passcode,
          telnet.getTerminal() + (size != null ? ";" + size.width + ";" + size.height : ""));
    } catch (Exception e) {
      _log.info("Telnet login of " + login + " refused: " + e.getMessage());
      user.getOutputStream().write(("\r\n" + e.getMessage() + "\r\n").getBytes(StandardCharsets.UTF_8));
      close(proxy);
    }
  }
}
