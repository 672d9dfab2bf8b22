package torvilix.ecbatch.eis.rmi.eccmd;

import torvilix.common.callback.RemoteOutputStream;
import torvilix.common.database.ECSession;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.stubs.HelperDaemon;
import torvilix.stubs.RadiusServerStub;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The engine of the tests, started once in the tests' JVM with the helper daemon and RADIUS
 * stand-ins on free ports (the gateway stand-in told the registry's and the data socket's), its users alice and bob (homes under target/tvar), and the test settings
 * plus the ecauth stand-in run on the tests' class path.
 */
public final class EngineFixture {
  private static final Path _CNF = Path.of("target/tvar/torvilix.cnf");
  private static EccmdEngine _engine = null;

  private EngineFixture() {}

  public static synchronized EccmdEngine engine() throws Exception {
    if (_engine == null) {
      Files.createDirectories(_CNF.getParent());
      final int radiusPort = freePort();
      final int rmiPort = freePort();
      final int dataPort = freePort();
      Files.writeString(Path.of("target/tvar/ecios-users"), "alice:10001:10000:target/tvar/home/alice:/bin/bash:Alice:alice-pw:123456::1234\n"
          + "bob:10002:10000:target/tvar/home/bob:/bin/bash:Bob:bob-pw:654321:111222:4321\n");
      Files.writeString(_CNF, Files.readString(Path.of("src/test/resources/torvilix.cnf")) + "\n[Command]\necauth = java -Dtorvilix.cnf="
          + _CNF.toAbsolutePath() + " -cp " + System.getProperty("java.class.path") + " torvilix.stubs.Ecauth\n[Server]\nrmiPort = " + rmiPort
          + "\n[ECios]\nport = " + freePort() + "\n[EciosPlugin]\nport = " + dataPort + "\n[Radius]\nport = " + radiusPort
          + "\nhosts = 127.0.0.1:" + radiusPort + "\n[GatewayStub]\nserverPort = " + rmiPort + "\n[ProxySocket]\ndataPort = " + dataPort + "\n");
      auth("securid");
      final Thread helper = new Thread(() -> {
        try {
          HelperDaemon.main(new String[0]);
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      helper.setDaemon(true);
      helper.start();
      final RadiusServerStub radius = new RadiusServerStub(new File("stubs/radius.users"), Cnf.at("Radius", "secret"));
      radius.setListenAddress(InetAddress.getLoopbackAddress());
      radius.setAuthPort(Cnf.at("Radius", "port", 0));
      radius.start(true, false);
      for (int i = 0; i < 50; i++) {
        try (Socket socket = new Socket("127.0.0.1", Cnf.at("ECios", "port", 0))) {
          break;
        } catch (Exception e) {
          Thread.sleep(100);
        }
      }
      _engine = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
    }
    return _engine;
  }

  public static int freePort() throws Exception {
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * The settings with [Security] auth set to the value.
   */
  public static void auth(String value) throws Exception {
    settings("[Security]\nauth = " + value + "\n");
  }

  /**
   * The settings with the lines added.
   */
  public static void settings(String lines) throws Exception {
    final Path cnf = Path.of("target/tvar/changed.cnf");
    Files.writeString(cnf, Files.readString(_CNF) + "\n" + lines);
    System.setProperty("torvilix.cnf", cnf.toString());
    Cnf.reload();
  }

  /**
   * Writes the text into a file of the session's user.
   */
  public static void write(ECSession session, String path, String text) throws Exception {
    final RemoteOutputStream out = engine().putFile(session, path, 0);
    out.write(text.getBytes());
    out.close();
  }

  public static ECSession login(String user) throws Exception {
    return engine().getECSession(user, user + "-pw", "gw1", "ecbatch", "test");
  }
}
