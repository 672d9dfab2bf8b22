/*
 * Tests EctransManager against a local EctransLineServer. The server listens on a free port and
 * knows only gateway gw1. It writes each delivered file under out/<gateway>/<remote>/ in the
 * shared temp directory. The tests cover a plain put with its transfer rate, a spool run through
 * EctransMonitor until DONE, and server error replies becoming EctransException messages.
 */
package torvilix.ecbatch.eis.ectrans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import torvilix.stubs.EctransLineServer;

class EctransManagerTest {
  @TempDir
  static Path _dir;
  static EctransLineServer _server;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the server pick a free port; tests read it back with getPort.
    _server = new EctransLineServer(0, _dir.resolve("out").toFile(), List.of("gw1"));
    _server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    _server.close();
  }

  private EctransManager _connect(String remote, String gateway) throws Exception {
    final EctransManager manager = new EctransManager("alice", remote, gateway);
    manager.connect("localhost", _server.getPort());
    return manager;
  }

  private File _file(String name, String text) throws Exception {
    return Files.writeString(_dir.resolve(name), text).toFile();
  }

  @Test
  void putDeliversTheBytesAndGivesTheRate() throws Exception {
    final File file = _file("put.txt", "some bytes\n");
    final EctransManager manager = _connect("alice@host", "gw1");
    manager.put(file);
    manager.close();
    // The transfer rate is still available after close.
    assertNotNull(manager.getTransferRate());
    assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(_dir.resolve("out/gw1/alice@host/put.txt")));
  }

  @Test
  void spoolThroughTheMonitorGivesACopyId() throws Exception {
    final File file = _file("spool.txt", "spooled");
    final EctransMonitor monitor = new EctransMonitor(_connect("alice@host", "gw1"));
    monitor.spool(file);
    monitor.join(10000);
    // Called after the join, so a failure inside the monitor makes the test fail.
    monitor.checkForException();
    assertEquals(EctransMonitor.DONE, monitor.getTransferState());
    assertTrue(monitor.getEctransManager().getCopyId().matches("\\d+"));
    assertEquals("spooled", Files.readString(_dir.resolve("out/gw1/alice@host/spool.txt")));
  }

  @Test
  void errorRepliesBecomeTheMessage() throws Exception {
    final File file = _file("err.txt", "x");
    final EctransManager unknown = _connect("alice@host", "nowhere");
    // The server's reply for an unknown gateway becomes the exception message word for word.
    assertEquals("Unknown gateway: nowhere", assertThrows(EctransException.class, () -> unknown.put(file)).getMessage());
    unknown.close();
    final EctransManager reject = _connect("alice@host", "gw1");
    reject.ifExistingTarget(EctransManager.REJECT);
    // With REJECT set, the first put succeeds because err.txt is not yet at the target.
    reject.put(file);
    reject.close();
    // The same manager connects again after close. The second put of err.txt is then refused
    // because the target exists.
    reject.connect("localhost", _server.getPort());
    assertEquals("Target exists: err.txt", assertThrows(EctransException.class, () -> reject.put(file)).getMessage());
    // A remote of "alicehost", which has no "@", makes the constructor throw.
    assertThrows(EctransException.class, () -> new EctransManager("alice", "alicehost", "gw1"));
  }
}
