/*
 * Tests the remote file streams over a real RMI registry on a free loopback port. Each helper
 * binds a server-side stream under one name, looks it up through a client registry, checks it
 * arrived as the generated stub, and wraps it in a local stream. The test writes 100000 random
 * bytes, reads them back whole and from an offset, then writes a short tail at offset 500. The
 * last check shows the file then ends with that tail.
 */
package torvilix.common.callback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteStreamTest {
  private static Registry _server;
  private static Registry _client;

  @TempDir
  Path _dir;

  @BeforeAll
  static void registry() throws IOException {
    // Stubs exported in this JVM carry this host name, so they point at the same loopback address
    // the client registry uses.
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    final int port;
    // A socket on port 0 picks a free port and is closed again before the registry binds that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    _server = LocateRegistry.createRegistry(port);
    _client = LocateRegistry.getRegistry("127.0.0.1", port);
  }

  @AfterAll
  static void close() throws NoSuchObjectException {
    // Only the server registry was exported; _client is a stub from getRegistry. The true argument
    // forces the unexport even if calls are in progress.
    UnicastRemoteObject.unexportObject(_server, true);
  }

  /**
   * What a client finds in the registry, checked to be the given stub class.
   */
  private static <T extends Remote> T _lookup(Remote exported, Class<?> stub) throws Exception {
    // rebind replaces any earlier binding under "stream", so each helper call can reuse the name.
    _server.rebind("stream", exported);
    @SuppressWarnings("unchecked")
    final T remote = (T) _client.lookup("stream");
    // Checking the class makes the test go through the stub's marshalling, not through the local
    // object.
    assertEquals(stub, remote.getClass());
    return remote;
  }

  private byte[] _read(File file, long offset) throws Exception {
    final RemoteInputStream remote = _lookup(new RemoteInputStreamImp(file, offset), RemoteInputStreamImp_Stub.class);
    try (LocalInputStream in = new LocalInputStream(remote)) {
      return in.readAllBytes();
    } finally {
      // Runs after the local stream is closed. The remote object must then be unexported, so any
      // call on its stub throws NoSuchObjectException.
      assertThrows(NoSuchObjectException.class, remote::available);
    }
  }

  private void _write(File file, long offset, byte[] data) throws Exception {
    final RemoteOutputStream remote = _lookup(new RemoteOutputStreamImp(file, offset), RemoteOutputStreamImp_Stub.class);
    try (LocalOutputStream out = new LocalOutputStream(remote)) {
      out.write(data);
    }
  }

  @Test
  void wholeAndFromAnOffset() throws Exception {
    final byte[] data = new byte[100000];
    new Random(4).nextBytes(data);
    final File file = _dir.resolve("data").toFile();

    _write(file, 0, data);
    assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    assertArrayEquals(data, _read(file, 0));
    // Reading from offset 70000 of a 100000-byte file must give exactly the last 30000 bytes.
    assertArrayEquals(Arrays.copyOfRange(data, 70000, data.length), _read(file, 70000));

    final byte[] tail = "the new end".getBytes();
    _write(file, 500, tail);
    // "the new end" is 11 bytes, so the expected file is 511 bytes: the first 500 original bytes,
    // then the tail.
    final byte[] expected = Arrays.copyOf(data, 500 + tail.length);
    System.arraycopy(tail, 0, expected, 500, tail.length);
    assertArrayEquals(expected, _read(file, 0));
  }
}
