/*
 * Runs transfers end to end: a request is written to ectmp, spooled through the engine, and the
 * transfer scheduler delivers it to a gateway proxy bound in the RMI registry. Each test polls the
 * transfer result until it reaches an end state, then checks the status, the error text or the
 * bytes that landed under the gateway folder. The gateway folder and its dest and slow subfolders
 * are shared by all tests, so a test that reuses a name first deletes or rewrites the files it
 * depends on.
 */
package torvilix.ecbatch.eis.rmi.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.database.ECSession;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.ectrans.ECtransException;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.DataAccess;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.client.TransferResult;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.EngineFixture;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transfers spooled through the engine and sent by the transfer scheduler to a gateway whose
 * DataAccess keeps each destination as a folder of target/tvar/gateway, reading the bytes through
 * the data socket with the ticket it is given.
 */
class TransfersTest {
  private static final File _GATEWAY = new File("target/tvar/gateway");
  private static EccmdEngine _engine;
  private static ECSession _session;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
    _session = EngineFixture.login("bob");
    // The dynamic proxy answers each DataAccess call by method name: args[3] picks the destination
    // folder and args[4] the file in it; size gives an existing file's length, put copies the
    // bytes, and any other call, including size on a missing file, throws FileNotFoundException.
    final DataAccess gateway = (DataAccess) Proxy.newProxyInstance(DataAccess.class.getClassLoader(), new Class<?>[] { DataAccess.class },
        (proxy, method, args) -> {
          final File folder = new File(_GATEWAY, String.valueOf(args[3]));
          // A missing folder fails every call with this exact text, which the unknown-destination
          // test compares word for word.
          if (!folder.isDirectory()) {
            throw new ECtransException("Unknown destination " + args[3]);
          }
          final File file = new File(folder, (String) args[4]);
          if ("size".equals(method.getName()) && file.exists()) {
            return file.length();
          } else if ("put".equals(method.getName())) {
            // Putting to the slow destination holds the call for 3 s, so the interrupt test can
            // find the transfer while its thread is listed.
            Thread.sleep("slow".equals(args[3]) ? 3000 : 0);
            try (InputStream in = new ProxySocket((Long) args[5], Cnf.at("EciosPlugin", "host"), Cnf.at("EciosPlugin", "port", 0), true).getSocket()
                .getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
              // Truncating to the offset and then writing from it serves every mode: offset 0
              // overwrites, and offset 5 on 12345 followed by fg gives 12345fg.
              out.setLength((Long) args[6]);
              out.seek((Long) args[6]);
              out.write(in.readAllBytes());
            }
            return null;
          }
          throw new java.io.FileNotFoundException(file.getPath());
        });
    StarterServer.getRegistry().rebind(Cnf.at("Server", "gatewayProxyName"), UnicastRemoteObject.exportObject(gateway, 0));
    Files.createDirectories(_GATEWAY.toPath().resolve("dest"));
    Files.createDirectories(_GATEWAY.toPath().resolve("slow"));
    StarterServer.getInstance(TransferScheduler.class);
  }

  /**
   * A transfer of a new file of ectmp: with the text to the remote destination of gw1.
   */
  private static TransferRequest _request(String name, String text, String remote) throws Exception {
    EngineFixture.write(_session, "ectmp:" + name, text);
    final TransferRequest request = new TransferRequest();
    request.setSource("ectmp:" + name);
    request.setTarget(name);
    request.setGateway("gw1");
    request.setRemote(remote);
    return request;
  }

  private static String _spool(String name, String text, String remote, int ifTargetExist) throws Exception {
    final TransferRequest request = _request(name, text, remote);
    request.setIfTargetExist(ifTargetExist);
    return _engine.spoolTransfer(_session, request);
  }

  /**
   * Polls every 100 ms, up to 100 times (about 10 s), until DONE, STOP or RETR; on timeout it
   * returns the last result, so the caller's assertion shows the status it stopped at.
   */
  private static TransferResult _ended(String id) throws Exception {
    TransferResult result = _engine.getTransferResult(_session, id);
    for (int i = 0; i < 100 && !result.getStatus().matches("DONE|STOP|RETR"); i++) {
      Thread.sleep(100);
      result = _engine.getTransferResult(_session, id);
    }
    return result;
  }

  @Test
  void unknownDestinationStopsThenRetriedArrives() throws Exception {
    // The file goes before the folder because deleteIfExists throws on a non-empty directory; both
    // must be gone for the first try to stop.
    Files.deleteIfExists(_GATEWAY.toPath().resolve("newdest/later.txt"));
    Files.deleteIfExists(_GATEWAY.toPath().resolve("newdest"));
    final String id = _spool("later.txt", "later", "newdest", TransferRequest.OVERWRITE);
    final TransferResult stopped = _ended(id);
    assertEquals("STOP", stopped.getStatus());
    assertEquals("Unknown destination newdest", stopped.getErr());
    // The folder is created only after the stop, so the retry can find the destination.
    Files.createDirectories(_GATEWAY.toPath().resolve("newdest"));
    _engine.retryTransfers(_session, new String[] { id }, null, null, null, null, null, null);
    assertEquals("DONE", _ended(id).getStatus());
    assertEquals("later", Files.readString(_GATEWAY.toPath().resolve("newdest/later.txt")));
  }

  @Test
  void targetModesWhenTheTargetExists() throws Exception {
    Files.writeString(_GATEWAY.toPath().resolve("dest/there.txt"), "12345");
    // REJECT leaves the 5 bytes untouched; RESUME of abcdefg then sends only what lies past length
    // 5, and APPEND adds xy at the end.
    assertEquals("Target file already exist", _ended(_spool("there.txt", "abc", "dest", TransferRequest.REJECT)).getErr());
    assertEquals("DONE", _ended(_spool("there.txt", "abcdefg", "dest", TransferRequest.RESUME)).getStatus());
    assertEquals("12345fg", Files.readString(_GATEWAY.toPath().resolve("dest/there.txt")));
    assertEquals("DONE", _ended(_spool("there.txt", "xy", "dest", TransferRequest.APPEND)).getStatus());
    assertEquals("12345fgxy", Files.readString(_GATEWAY.toPath().resolve("dest/there.txt")));
  }

  @Test
  void operatorInterruptsTheUsersTransfer() throws Exception {
    final TransferScheduler scheduler = (TransferScheduler) StarterServer.getInstance(TransferScheduler.class);
    final String id = _spool("slow.txt", "slow", "slow", TransferRequest.OVERWRITE);
    // Waits up to 200 × 50 ms for an entry for this id in the thread list; the 3 s delay in put
    // keeps that entry alive.
    for (int i = 0; i < 200 && !scheduler.getThreadList().contains("/" + id + "("); i++) {
      Thread.sleep(50);
    }
    // interrupt is called with the user name and must return true; the test then waits for the
    // transfer to reach an end state before it returns.
    assertTrue(scheduler.interrupt("bob"));
    _ended(id);
  }

  @Test
  void failureIsRetriedAfterTheFrequency() throws Exception {
    // The destination nowhere has no folder, so the first try fails.
    final TransferRequest request = _request("retry.txt", "", "nowhere");
    request.setRetryCount(1);
    request.setRetryFrequency(600);
    final TransferResult result = _ended(_engine.spoolTransfer(_session, request));
    assertEquals("RETR", result.getStatus());
    // A frequency of 600 s puts the next try about 600000 ms from now; 5 s of slack covers the
    // polling.
    assertTrue(Math.abs(result.getDateTime() - System.currentTimeMillis() - 600000L) < 5000L);
    assertEquals(1, result.getTryDone());
  }
}
