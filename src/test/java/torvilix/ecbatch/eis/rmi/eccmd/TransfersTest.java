/*
 * Sends alice's files to the test@there destination of a GatewayStub through the gateway proxy
 * while the TransferScheduler runs, and checks job-output transfers, deleted transfers,
 * destination and association lists, and the priority order of due transfers. start binds the
 * engine and the gateway proxy in the registry, clears earlier deliveries in the destination
 * folder and starts the scheduler, so a delivered file seen by a test was sent in this run.
 * Transfers are spooled through EccmdConnection, and their status is polled through the engine
 * until it reaches the awaited value.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.callback.RemoteOutputStream;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECSession;
import torvilix.common.database.MSUser;
import torvilix.common.database.Spool;
import torvilix.common.database.Transfer;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.client.ECtransOptions;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.client.TransferResult;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;
import torvilix.ecbatch.eis.rmi.job.JobManagement;
import torvilix.ecbatch.eis.rmi.transfer.TransferManagement;
import torvilix.ecbatch.eis.rmi.transfer.TransferScheduler;
import torvilix.server.ejb.gateway.GatewayProxy;
import torvilix.stubs.GatewayStub;
import torvilix.stubs.ejb.EjbContainer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Transfers of alice to the destinations of the gateway stand-in, through the gateways' proxy, sent
 * by the transfer scheduler, and the rules they rest on (the transfers spooled by the engine's tests
 * of package transfer go to a DataAccess of their own).
 */
class TransfersTest {
  /**
   * Folder of the gateway's destinations: each name in it is listed as a destination, as
   * destinationsAndAssociationsComeFromTheGateway checks.
   */
  private static final Path _GATEWAY = Path.of(Cnf.at("GatewayStub", "dir"));
  /**
   * The folder where the deliveries to test@there land.
   */
  private static final Path _THERE = _GATEWAY.resolve("there/test");
  private static EccmdEngine _engine;
  private static ECSession _session;
  private static String _root;
  private static GatewayStub _gateway;
  private static TransferScheduler _scheduler;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
    // Old deliveries are removed so that each check on a file here sees this run's copy; a missing
    // folder gives an empty array.
    for (File file : !Files.exists(_THERE) ? new File[0] : _THERE.toFile().listFiles()) {
      file.delete();
    }
    // Bound under the configured names so that lookups by those names reach this engine and this
    // proxy.
    StarterServer.getRegistry().rebind(Cnf.at("Server", "eccmdName"), _engine);
    StarterServer.getInstance(EjbContainer.class);
    StarterServer.getRegistry().rebind(Cnf.at("Server", "gatewayProxyName"), (GatewayProxy) StarterServer.getInstance(GatewayProxy.class));
    _gateway = new GatewayStub();
    _root = Cnf.at("GatewayStub", "root");
    _session = EngineFixture.login("alice");
    _scheduler = (TransferScheduler) StarterServer.getInstance(TransferScheduler.class);
    _scheduler.start();
  }

  private static byte[] _put(String name, byte[] data) throws Exception {
    final RemoteOutputStream out = _engine.putFile(_session, name, 0);
    out.write(data);
    out.close();
    return data;
  }

  /**
   * Spooled as the files page spools, to start at the time given (0: now).
   */
  private static String _spool(String source, String options, long start) throws Exception {
    final TransferRequest request = new TransferRequest();
    new ECtransOptions(options).update(request);
    request.setRemote("test@there");
    request.setGateway(_root);
    request.setSource(source);
    request.setTarget(source);
    // The same value is given as start date and start time; 0 starts the transfer now.
    request.setStartDate(start);
    request.setStartTime(start);
    return EccmdConnection.getInstance().getEccmdConnection().spoolTransfer(_session, request);
  }

  /**
   * Polls up to 100 times, 100 ms apart, about ten seconds, and returns the last status so a
   * mismatch shows in the assertion.
   */
  private static String _status(String id, String awaited) throws Exception {
    String status = _engine.getTransferResult(_session, id).getStatus();
    for (int i = 0; i < 100 && !status.equals(awaited); i++) {
      Thread.sleep(100);
      status = _engine.getTransferResult(_session, id).getStatus();
    }
    return status;
  }

  @Test
  void spooledFileArrivesWhole() throws Exception {
    final byte[] data = new byte[700000];
    // A fixed seed gives the same 700000 bytes each run; the delivered copy must match them byte
    // for byte.
    new Random(1).nextBytes(data);
    _put("whole.bin", data);
    final String id = _spool("whole.bin", null, 0);
    assertEquals("DONE", _status(id, "DONE"));
    assertArrayEquals(data, Files.readAllBytes(_THERE.resolve("whole.bin")));
    final TransferResult result = _engine.getTransferResult(_session, id);
    assertEquals("test@there", result.getUid());
    assertEquals("whole.bin", result.getTarget());
  }

  @Test
  void jobOutputIsSentWhenTheJobEnds() throws Exception {
    _put("out.sh", "#!/bin/sh\necho out\n".getBytes());
    final JobRequest request = new JobRequest();
    request.setScript("out.sh");
    request.setQueue("normal");
    request.setTransferGateway(_root);
    request.setTransferRemote("test@there");
    // An empty output name: the delivered file is named job.o plus the job id, as checked below.
    request.setTransferOutput("");
    final String job = _engine.submitJob(_session, request);
    final String id = _engine.getFromRepository(_session.getECUser(), TransferManagement.class).getTransferIdsForJob(job)[0];
    Thread.sleep(1500);
    // 1.5 s after submit the transfer is still INIT because the job's spool has not reached DONE.
    assertEquals("INIT", _engine.getTransferResult(_session, id).getStatus());
    // The test writes the job output itself and marks the spool DONE, so the transfer is sent
    // without the job having run.
    Files.writeString(Path.of(_engine.getFromRepository(_session.getECUser(), ECcmdFile.class).toRealPath("job:o" + job, false)[0]), "out\n");
    final Spool spool = JobManagement.getJob(job).getSpool();
    spool.setStatus("DONE");
    _engine.getECcmdBase().update(spool);
    assertEquals("DONE", _status(id, "DONE"));
    assertEquals("out\n", Files.readString(_THERE.resolve("job.o" + job)));
  }

  @Test
  void transferDeletedOnceReadIsNotSent() throws Exception {
    _put("gone.txt", "gone\n".getBytes());
    // Starts an hour from now so the scheduler does not send it during the test.
    final String id = _spool("gone.txt", null, System.currentTimeMillis() + 3600000L);
    // Read before the delete, so init and perform work on the transfer as it was and must still
    // notice the deletion.
    final Transfer read = TransferManagement.getTransfer(id);
    _engine.deleteTransfer(_session, id);
    final TransferManagement management = _engine.getFromRepository(_session.getECUser(), TransferManagement.class);
    management.init(read);
    management.perform(read);
    // The status keeps INIT and adds DELETED, and nothing is delivered.
    assertEquals("INIT/DELETED", _engine.getTransferResult(_session, id).getStatus());
    assertFalse(Files.exists(_THERE.resolve("gone.txt")));
  }

  @Test
  void destinationsAndAssociationsComeFromTheGateway() throws Exception {
    // Adding a folder adds a destination; the list must equal the gateway folder's names, sorted.
    Files.createDirectories(_GATEWAY.resolve("other"));
    final List<String> destinations = Arrays.stream(_engine.getECtransDestinationList(_session, _root)).map(d -> d.getName()).toList();
    assertEquals(Arrays.stream(_GATEWAY.toFile().list()).sorted().toList(), destinations);
    assertTrue(destinations.contains("other"));
    assertEquals(List.of("test"), Arrays.stream(_engine.getAssociationList(_session, _root, "alice")).map(MSUser::getName).toList());
    final MSUser ops = new MSUser();
    ops.setName("ops");
    // The users are given as one comma-separated string with a space; getECUserDetails returns
    // both names in that order.
    _engine.insertAssociation(_session, _root, ops, "alice, bob");
    assertEquals(List.of("alice", "bob"), Arrays.stream(_engine.getECUserDetails(_session, _root, "ops")).map(u -> u.getName()).toList());
    _engine.deleteAssociation(_session, _root, "ops");
    assertThrows(DataBaseException.class, () -> _engine.getAssociation(_session, _root, "ops"));
  }

  @Test
  void lowerPriorityNumbersGoFirstAndEachHalfHasItsThread() throws Exception {
    _put("p.txt", "p".getBytes());
    // Stopped so it cannot send the three transfers before they are read; the sleep lets it stop,
    // and finally starts it again.
    _scheduler.stop();
    Thread.sleep(300);
    try {
      // A start one second in the past makes all three due at once.
      final long past = System.currentTimeMillis() - 1000;
      final List<String> ids = List.of(_spool("p.txt", "priority=90", past), _spool("p.txt", "priority=10", past), _spool("p.txt", "priority=50", past));
      // Transfers left by other tests are filtered out, so only the order of these three is
      // compared.
      final List<String> order = Arrays.stream(TransferManagement.getInitOrWaitTransfers(35)).map(t -> String.valueOf(t.getId()))
          .filter(ids::contains).toList();
      // Deleted before the assertion, so a failure leaves none of them for the restarted
      // scheduler.
      _engine.deleteTransfers(_session, ids.toArray(new String[0]));
      // Priority 10 comes first, then 50, then 90.
      assertEquals(List.of(ids.get(1), ids.get(2), ids.get(0)), order);
    } finally {
      _scheduler.start();
    }
    // The private key method is reached by reflection; the key splits at 50, so 49 gives
    // alice(0-49) and 50 gives alice(50-99).
    final Method key = TransferScheduler.class.getDeclaredMethod("_getKey", Spool.class);
    key.setAccessible(true);
    final Spool spool = new Spool();
    spool.setECUserName("alice");
    spool.setPriority(49);
    assertEquals("alice(0-49)", key.invoke(null, spool));
    spool.setPriority(50);
    assertEquals("alice(50-99)", key.invoke(null, spool));
  }
}
