/*
 * Exercises the engine's file layer for alice: how the ec:, ectmp:, scr: and job: domains resolve
 * under target/tvar, the basic file calls, transfers over the data socket with their FileTickets,
 * and the ProxyModule plug-in streams. All tests share one engine and one login made in start, and
 * write through EngineFixture.write, so files one test leaves stay visible to the others.
 * fileCallsOfTheEngine expects the ec: domain to be empty at its end. The data-socket test relies
 * on each ticket's state after its transfer, so its sections must run in the order written.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.callback.LocalInputStream;
import torvilix.common.database.ECSession;
import torvilix.common.technical.Grant;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.FileListElement;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.file.ProxyModule;
import torvilix.stubs.CommandProxyModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The users' files through the engine: the domains, the file calls and the data socket tickets.
 */
class FilesTest {
  private static EccmdEngine _engine;
  private static ECSession _session;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
    _session = EngineFixture.login("alice");
  }

  /**
   * Writes through the engine's remote output stream, so the file is created by the server for
   * alice rather than directly on disk.
   */
  private static void _put(String path, String text) throws Exception {
    EngineFixture.write(_session, path, text);
  }

  private static String _get(String path, long offset) throws Exception {
    // The offset skips that many bytes from the start: Hello, world read from 7 gives world.
    try (LocalInputStream in = new LocalInputStream(_engine.getFile(_session, path, offset))) {
      return new String(in.readAllBytes());
    }
  }

  /**
   * Polls up to 100 times, 50 ms apart, about five seconds in all, then asserts once more so a
   * timeout fails the test.
   */
  private static void _waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  void domainsMapToTheUsersFoldersOnly() throws Exception {
    final ECcmdFile files = _engine.getFromRepository(_session.getECUser(), ECcmdFile.class);
    final String var = new File("target/tvar").getAbsolutePath();
    // toRealPath returns an array whose first element is the resolved path; a path with no domain
    // is taken relative to the user's home.
    assertEquals(var + "/home/alice/a/b.txt", files.toRealPath("a/b.txt", false)[0]);
    assertEquals(var + "/ecfs/alice/x", files.toRealPath("ec:x", false)[0]);
    assertEquals(var + "/ectmp/alice", files.toRealPath("ectmp:", false)[0]);
    assertEquals(var + "/scratch/alice/d/f", files.toRealPath("scr:d/f", false)[0]);
    // job:o12 maps to the file job.o12 in the user's ecaccess folder.
    assertEquals(var + "/ecaccess/alice/job.o12", files.toRealPath("job:o12", false)[0]);
    // An absolute path already inside one of the user's folders is accepted unchanged.
    assertEquals(var + "/ectmp/alice/y", files.toRealPath(var + "/ectmp/alice/y", false)[0]);
    // Each of these leaves alice's folders or names an unknown domain and must throw; the third
    // argument names the failing path in the assertion message.
    for (String outside : new String[] { "/etc/passwd", "../bob/x", "ec:../bob/x", "job:o1/../../../bob/x", "nope:x" }) {
      assertThrows(EccmdException.class, () -> files.toRealPath(outside, false), outside);
    }
    _put("ectmp:out_0", "a");
    _put("ectmp:out_1", "b");
    _put("ectmp:out", "c");
    // The null entry is part of the input, so delete must get past it without throwing; the
    // wildcard removes out_0 and out_1 but not out.
    files.delete(new String[] { null, "ectmp:out_*" }, false);
    // The filter out.* matches all three names, so only out being listed shows that the wildcard
    // delete removed the other two.
    assertArrayEquals(new String[] { "out" }, Arrays.stream(_engine.getFileList(_session, "ectmp:", "out.*")).map(FileListElement::getName).toArray());
  }

  @Test
  void fileCallsOfTheEngine() throws Exception {
    _put("hello.txt", "Hello, world");
    assertEquals("world", _get("hello.txt", 7));
    _engine.copyFile(_session, "hello.txt", "ectmp:copy.txt");
    _engine.moveFile(_session, "ectmp:copy.txt", "scr:moved.txt");
    // 12 is the byte length of Hello, world; after the move the copy is gone from ectmp:, as the
    // next line checks.
    assertEquals(12, _engine.getFileSize(_session, "scr:moved.txt"));
    assertThrows(EccmdException.class, () -> _engine.getFileSize(_session, "ectmp:copy.txt"));
    // With false as the last argument, moving onto the existing scr:moved.txt throws.
    assertThrows(EccmdException.class, () -> _engine.moveFile(_session, "hello.txt", "scr:moved.txt", false));
    _engine.mkdir(_session, "ec:tree");
    _engine.mkdir(_session, "ec:tree/sub");
    _put("ec:tree/sub/f", "x");
    // rmdir refuses a directory that still has content, while deleteFile with true removes the
    // whole tree.
    assertThrows(Exception.class, () -> _engine.rmdir(_session, "ec:tree"));
    _engine.deleteFile(_session, "ec:tree", true);
    assertFalse(new File(_engine.getFromRepository(_session.getECUser(), ECcmdFile.class).toRealPath("ec:tree", false)[0]).exists());
    _engine.mkdir(_session, "ec:empty");
    _engine.rmdir(_session, "ec:empty");
    // Expects ec: to be empty, so no other test may leave anything in the ec: domain.
    assertEquals(0, _engine.getFileList(_session, "ec:").length);
    // Passes only once no name starting with tmp. is left in alice's ecaccess folder, so such
    // files left by the calls above must be gone within the wait.
    _waitFor(() -> new File("target/tvar/ecaccess/alice").list((d, n) -> n.startsWith("tmp.")).length == 0);
  }

  @Test
  void ticketsOfTheDataSocket() throws Exception {
    _put("data.txt", "0123456789");
    // Offset 4 of 0123456789 leaves 456789, six bytes, which the ticket's size confirms below.
    final ProxySocket input = _engine.getProxySocketInput(_session, "data.txt", 4);
    assertEquals("456789", new String(input.getSocket().getInputStream().readAllBytes()));
    // check is called after the socket has been read to its end; the ticket must then be both
    // completed and closed.
    final FileTicket done = _engine.check(input.getTicket());
    assertTrue(done.isCompleted() && done.isClosed());
    assertEquals(6, done.getSize());

    final ProxySocket again = _engine.getProxySocketInput(_session, "data.txt", 0);
    // grant turns the ticket into another number through the data host; that number opens a second
    // socket with the whole file from offset 0.
    final long granted = new Grant(again.getTicket(), "127.0.0.1", again.getDataHost(), again.getDataPort()).grant();
    assertEquals("0123456789", new String(new ProxySocket(granted, again.getDataHost(), again.getDataPort(), false).getSocket().getInputStream().readAllBytes()));

    final ProxySocket output = _engine.getProxySocketOutput(_session, "ectmp:up.txt", 0, 600);
    // Closing the stream ends the upload; the ticket completes afterwards, hence the spin wait on
    // isCompleted.
    try (OutputStream out = output.getSocket().getOutputStream()) {
      out.write("uploaded".getBytes());
    }
    final FileTicket written = _engine.getTicketRepository().get(output.getTicket(), FileTicket.class);
    while (!written.isCompleted()) {
      Thread.onSpinWait();
    }
    _engine.check(output.getTicket());
    assertEquals("uploaded", _get("ectmp:up.txt", 0));
    // The rights 600 given to getProxySocketOutput appear as -rw------- on the written file.
    assertEquals("-rw-------", _engine.getFileListElement(_session, "ectmp:up.txt").getRight());

    final ProxySocket lost = _engine.getProxySocketInput(_session, "data.txt", 0);
    // The file is deleted after the ticket is issued; reading the socket to its end lets the
    // transfer finish before check reports its failure.
    _engine.deleteFile(_session, "data.txt", false);
    lost.getSocket().getInputStream().readAllBytes();
    assertTrue(assertThrows(EccmdException.class, () -> _engine.check(lost.getTicket())).getMessage().startsWith("Transfer of data.txt failed"));

    // Two sockets opened with the same ticket 42 on the data port are paired: the bytes written on
    // the second come out of the first.
    final ProxySocket first = new ProxySocket(42, input.getDataHost(), input.getDataPort(), false);
    final ProxySocket second = new ProxySocket(42, input.getDataHost(), input.getDataPort(), false);
    first.open();
    second.getSocket().getOutputStream().write("plugged".getBytes());
    second.getSocket().shutdownOutput();
    assertEquals("plugged", new String(first.getSocket().getInputStream().readNBytes(7)));
    first.close();
    second.close();
    // Removes the upload so that later runs start without it.
    Files.deleteIfExists(new File("target/tvar/ectmp/alice/up.txt").toPath());
  }

  @Test
  void plugInStreamsThroughItsTicket() throws Exception {
    // The command gets the path as $0 and the offset as $1, so the output echoes a.txt and 3.
    try (InputStream in = new CommandProxyModule("sh", "-c", "echo read $0 from $1").get("a.txt", 3)) {
      assertEquals("read a.txt from 3\n", new String(in.readAllBytes()));
    }
    final CommandProxyModule writer = new CommandProxyModule("sh", "-c", "cat > $0");
    // cat writes the stream into the path given as $0; 600 is passed as the rights.
    try (OutputStream out = writer.put("target/tvar/plugged.txt", 0, 600)) {
      out.write("through the plug-in".getBytes());
    }
    // The write finishes after the stream is closed, so the ticket's completion is awaited before
    // the file is read.
    _waitFor(() -> writer.getTicket().isCompleted());
    assertEquals("through the plug-in", Files.readString(new File("target/tvar/plugged.txt").toPath()));
  }

  @Test
  void plugInStreamSetBeforeTheCallerWaits() throws Exception {
    final CountDownLatch end = new CountDownLatch(1);
    // This get blocks on the latch until the test ends, so any stream the caller receives can only
    // come from setInputStream.
    final ProxyModule module = new ProxyModule() {
      @Override
      public void get(String path, long offset, ProxySocket ps) throws Exception {
        end.await();
      }

      @Override
      public void put(String path, long offset, long accessRights, ProxySocket ps) {
      }

      @Override
      public void remove() {
      }

      @Override
      public FileTicket getFileTicket() {
        return null;
      }
    };
    final InputStream stream = new ByteArrayInputStream(new byte[0]);
    // A one-element array lets the lambda hand its result back to the test thread.
    final InputStream[] got = new InputStream[1];
    final Thread caller = new Thread(() -> {
      try {
        got[0] = module.get("a.txt", 0);
      } catch (Exception e) {
        // got stays null
      }
    });
    caller.setDaemon(true);
    // The stream arrives after the ticket is out and before the caller waits for it
    synchronized (module) {
      caller.start();
      // BLOCKED means the caller is waiting to enter a monitor; while the test holds the module's
      // monitor, setInputStream runs before the caller can get in.
      while (module.getTicket() == null || caller.getState() != Thread.State.BLOCKED) {
        Thread.sleep(10);
      }
      module.setInputStream(stream);
    }
    // The join is bounded so a caller that never returns fails the assertion instead of hanging;
    // the latch is released afterwards to free the thread blocked in get.
    caller.join(10000);
    end.countDown();
    assertSame(stream, got[0]);
  }
}
