/*
 * Starts the server side once, then calls the proxy bean over RMI as a gateway would, checking
 * what a user sees and what gets recorded. Setup binds the command engine, starts the container,
 * the gateway and the login daemon, and only then creates the bean shared by all tests. Telnet
 * tests play the user's end of a ProxySocket: they send telnet option bytes, answer prompts while
 * the bean's call runs on another thread, then send shell commands and read until the connection
 * closes. The other tests move bytes both ways through tunnels and display plugs to local server
 * sockets.
 */
package torvilix.server.ejb.ecproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.EngineFixture;
import torvilix.stubs.GatewayStub;
import torvilix.stubs.LoginDaemon;
import torvilix.stubs.ejb.EjbContainer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The proxy bean through the container, called as the gateway "testgw" (the gateway stand-in
 * registered, answering open and plug), with the engine and the login daemon stand-in.
 */
class EcproxyTest {
  /**
   * One bean for all tests; tests that record activity rely on _activity clearing the table, so
   * they do not see each other's rows.
   */
  private static Ecproxy _ecproxy;

  @BeforeAll
  static void start() throws Exception {
    final EccmdEngine engine = EngineFixture.engine();
    StarterServer.getRegistry().rebind(Cnf.at("Server", "eccmdName", "Eccmd"), engine);
    StarterServer.getInstance(EjbContainer.class);
    new GatewayStub();
    // The login daemon runs on its own thread; an IOException there ends only that thread, not the
    // setup.
    final Thread daemon = new Thread(() -> {
      try {
        LoginDaemon.main(new String[0]);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    });
    // A daemon thread does not keep the JVM alive once the tests are done.
    daemon.setDaemon(true);
    daemon.start();
    // through RMI, as a gateway calls
    _ecproxy = ((EcproxyHome) LocateRegistry.getRegistry("127.0.0.1", Cnf.at("Server", "rmiPort", 0)).lookup("technical/Ecproxy")).create();
  }

  private static ProxySocket _proxy() {
    // Each call gets a fresh random positive id, from 1 to Long.MAX_VALUE - 1.
    return new ProxySocket(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE), "127.0.0.1", Cnf.at("EciosPlugin", "port", 0), false);
  }

  /**
   * What comes until the text has come.
   */
  private static String _until(InputStream in, String text) throws IOException {
    final StringBuilder read = new StringBuilder();
    // Reads one byte at a time and checks after each, so nothing past the text is consumed; the
    // result includes the text, and end of stream first is an EOFException quoting what came.
    while (read.indexOf(text) == -1) {
      final int c = in.read();
      if (c == -1) {
        throw new EOFException("No " + text + " in " + read);
      }
      read.append((char) c);
    }
    return read.toString();
  }

  private static void _send(Socket socket, String text) throws IOException {
    // ISO-8859-1 turns each char below 256 into exactly one byte, so octal escapes such as \377 go
    // out as raw telnet bytes (255 is IAC).
    socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * A session of the user on the host through the bean: the prompts answered, the commands run,
   * the shell left; gives what came once the prompts were answered.
   */
  private static String _session(String display, String passcode, String options, String[] answers, String commands) throws Exception {
    final ProxySocket proxy = _proxy();
    proxy.setSource("testgw");
    final Socket user = proxy.getSocket();
    // A prompt that never comes fails the read after 30 s instead of hanging the test.
    user.setSoTimeout(30000);
    // terminal type "XTERM" and window size 100x30 offered at once
    _send(user, "\377\373\030\377\372\030\000XTERM\377\360\377\373\037\377\372\037\000\144\000\036\377\360");
    // The bean's telnet call blocks while it asks its prompts on this socket, so it runs on
    // another thread while this one answers them; call.get waits for it and rethrows its failure.
    final CompletableFuture<Void> call = CompletableFuture.runAsync(() -> {
      try {
        _ecproxy.telnet(proxy, display, "bob", passcode, options);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // answers alternates a prompt to wait for and the reply to send, so its length must be even.
    for (int i = 0; i < answers.length; i += 2) {
      _until(user.getInputStream(), answers[i]);
      _send(user, answers[i + 1]);
    }
    call.get();
    _send(user, commands + "exit\r\n");
    final StringBuilder out = new StringBuilder();
    for (int c; (c = user.getInputStream().read()) != -1;) {
      out.append((char) c);
    }
    return out.toString();
  }

  /**
   * The service and comment of bob's last activity, once recorded.
   */
  private static String _activity() throws Exception {
    try (Connection db = DriverManager.getConnection(Cnf.at("DataBase", "url"), Cnf.at("DataBase", "user", "sa"), Cnf.at("DataBase", "password", ""))) {
      // Up to 50 polls, 100 ms apart (about 5 s), since the row need not exist yet when the
      // session returns; gives null when none comes.
      for (int i = 0; i < 50; i++) {
        final ResultSet row = db.createStatement().executeQuery("SELECT ACT_SERVICE, ACT_COMMENT FROM ACTIVITY WHERE ECU_NAME = 'bob' AND GAT_NAME = 'testgw' ORDER BY ACT_ID DESC");
        if (row.next()) {
          // All activity rows are deleted once one is read, so the next test finds only its own.
          db.createStatement().executeUpdate("DELETE FROM ACTIVITY");
          return row.getString(1) + " " + row.getString(2);
        }
        Thread.sleep(100);
      }
    }
    return null;
  }

  @Test
  void telnetLoginAsksNextPasscodeAndHostThenRunsCommandsOnTheHost() throws Exception {
    // The empty reply takes the offered host and "n" declines a proxy; TERM comes out as
    // lower-case xterm from the XTERM sent, and stty size prints rows then columns, so the 100x30
    // window gives "30 100".
    final String out = _session("127.0.0.1:0", "4321654321", "UNKNOWN", new String[] { "Next passcode: ", "111222\r\n", "Select hostname [127.0.0.1]: ", "\r\n",
        "Which proxy do you need (None, X11, VNC): ", "n" }, "echo one-$GATEWAY-$TERM\r\nstty size\r\n");
    assertTrue(out.contains("one-testgw-xterm") && out.contains("30 100"), out);
    final String activity = _activity();
    assertTrue(activity.startsWith("telnet {") && activity.contains("GATEWAY=testgw"), activity);
  }

  @Test
  void sshOptionsAndX11DisplayGoToTheSession() throws Exception {
    final String out = _session("127.0.0.2:0:MIT-MAGIC-COOKIE-1:abcd", "4321654321", "vt100;80;24;ssh", new String[] { "Next passcode: ", "111222\r\n",
        "Select hostname [127.0.0.1]: ", "127.0.0.1\r\n" }, "echo $SSH_CLIENT-$X11COOKIE-$DISPLAY\r\n");
    assertTrue(out.matches("(?s).*UNKNOWN-abcd-127\\.0\\.0\\.1:179\\d\\d\\.0\r\n.*"), out);
    assertTrue(_activity().startsWith("ssh {"));
  }

  @Test
  void wrongPasscodeIsRefused() {
    assertThrows(EccmdException.class, () -> _ecproxy.telnet(_proxy(), null, "bob", "0000000000", "UNKNOWN"));
  }

  @Test
  void tokenIsCompletedWithTheNextPasscode() throws Exception {
    final ECauthToken token = _ecproxy.getECauthToken("bob", "4321654321");
    // The first passcode leaves the token at status 1; the next passcode, 111222, completes it.
    assertEquals(1, token.getStatus());
    assertTrue(_ecproxy.completeECauthToken(token, "111222").isComplete());
  }

  /**
   * A line sent on the socket comes back upper case from the server.
   */
  private static void _roundTrip(Socket socket, ServerSocket server) throws Exception {
    // Written before accept; readNBytes(5) on each side waits for all 5 bytes of "ping\n" (fewer
    // only at end of stream).
    _send(socket, "ping\n");
    // The server closes after one connection, which frees its port.
    try (server; Socket upper = server.accept()) {
      _send(upper, new String(upper.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1).toUpperCase());
    }
    assertEquals("PING\n", new String(socket.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
  }

  private static ServerSocket _server(String host, int port) throws IOException {
    return new ServerSocket(port, 5, InetAddress.getByName(host));
  }

  @Test
  void tunnelAndOpenCarryBytesBothWays() throws Exception {
    ProxySocket proxy = _proxy();
    // Each server listens before the call, so the connection the call makes is not refused.
    ServerSocket server = _server("127.0.0.1", 23902);
    _ecproxy.tunnel(proxy, "token", "echo");
    _roundTrip(proxy.getSocket(), server);
    proxy = _proxy();
    proxy.setTarget("testgw");
    server = _server("127.0.0.1", 23905);
    _ecproxy.open(proxy, "127.0.0.1", 23905);
    _roundTrip(proxy.getSocket(), server);
    assertEquals("Service nope not found", assertThrows(EccmdException.class, () -> _ecproxy.tunnel(_proxy(), "token", "nope")).getMessage());
  }

  /**
   * The display's plug: the local port of the answer ("ip:d[.s]", port 6000 + d) reaches the host
   * and port.
   */
  private static void _plugged(String answer, String host, int port) throws Exception {
    assertTrue(answer.startsWith("127.0.0.1:179"), answer);
    final ServerSocket server = _server(host, port);
    try (Socket socket = new Socket("127.0.0.1", 6000 + Integer.parseInt(answer.replaceAll("^.*:|\\..*$", "")))) {
      _roundTrip(socket, server);
    }
  }

  @Test
  void displaysArePluggedThroughTheMasterGateway() throws Exception {
    // X11 display 17903 means port 6000 + 17903 = 23903, where the server below listens; the
    // screen .1 stays in the answer.
    final String x11 = _ecproxy.getDisplay("bob", "127.0.0.2:17903.1", "testgw");
    assertTrue(x11.endsWith(".1"), x11);
    _plugged(x11, "127.0.0.2", 23903);
    // A VNC target names its port, 23904, directly, and the answer has no screen part.
    final String vnc = _ecproxy.getDisplay("bob", "vnc=127.0.0.2:23904", "testgw");
    assertTrue(vnc.matches("[\\d.]+:\\d+"), vnc);
    _plugged(vnc, "127.0.0.2", 23904);
    assertEquals("error:remote gateway nogw not found", _ecproxy.getDisplay("bob", "nogw@127.0.0.2:0", "testgw"));
    assertEquals("error:illegal display specification", _ecproxy.getDisplay("bob", "127.0.0.2", "testgw"));
  }

  @Test
  void xtermRunsTheServiceOnThePluggedDisplay() throws Exception {
    final String answer = _ecproxy.xterm("alice", null, null, "1234123456", "127.0.0.2:17903.0");
    final String display = answer.substring(answer.lastIndexOf(' ') + 1);
    assertTrue(answer.startsWith("Xterm started on display 127.0.0.1:179"), answer);
    assertEquals(display, Files.readString(Path.of("target/tvar/xterm")).trim());
  }
}
