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
 * Transfers of alice to the destinations of the gateway stand-in, through the gateways' proxy:
 * by the transfer scheduler, or driven as its thread drives them (those spooled an hour ahead, so
 * the scheduler leaves them), and the rules they rest on.
 */
class TransfersTest {
  private static final Path _GATEWAY = Path.of(Cnf.at("GatewayStub", "dir"));
  private static final Path _THERE = _GATEWAY.resolve("there/test");
  private static EccmdEngine _engine;
  private static ECSession _session;
  private static String _root;
  private static GatewayStub _gateway;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
    for (File file : !Files.exists(_GATEWAY) ? new File[0] : Files.walk(_GATEWAY).sorted((a, b) -> b.compareTo(a)).map(Path::toFile).toArray(File[]::new)) {
      file.delete();
    }
    StarterServer.getRegistry().rebind(Cnf.at("Server", "eccmdName"), _engine);
    StarterServer.getInstance(EjbContainer.class);
    StarterServer.getInstance(GatewayProxy.class);
    ((TransferScheduler) StarterServer.getInstance(TransferScheduler.class)).stop();
    _gateway = new GatewayStub();
    _root = Cnf.at("GatewayStub", "root");
    _session = EngineFixture.login("alice");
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
  private static String _spool(String source, String remote, String options, long start) throws Exception {
    final TransferRequest request = new TransferRequest();
    new ECtransOptions(options).update(request);
    request.setRemote(remote);
    request.setGateway(_root);
    request.setSource(source);
    request.setTarget(source);
    request.setStartDate(start);
    request.setStartTime(start);
    return EccmdConnection.getInstance().getEccmdConnection().spoolTransfer(_session, request);
  }

  private static long _later() {
    return System.currentTimeMillis() + 3600000L;
  }

  /**
   * One run of the scheduler's thread for the transfer read then; gives the status after it.
   */
  private static String _run(Transfer transfer) throws Exception {
    final TransferManagement management = _engine.getFromRepository(transfer.getSpool().getECUser(), TransferManagement.class);
    if (transfer.getSpool().getStatus().equals("INIT")) {
      management.init(transfer);
    }
    if (transfer.getSpool().getStatus().matches("WAIT|RETR")) {
      management.perform(transfer);
    }
    return _engine.getTransferResult(_session, String.valueOf(transfer.getId())).getStatus();
  }

  private static String _run(String id) throws Exception {
    return _run(TransferManagement.getTransfer(id));
  }

  private static boolean _listed(String id) {
    return Arrays.stream(TransferManagement.getInitOrWaitTransfers(35)).anyMatch(t -> String.valueOf(t.getId()).equals(id));
  }

  @Test
  void spooledFileArrivesWhole() throws Exception {
    final byte[] data = new byte[700000];
    new Random(1).nextBytes(data);
    _put("whole.bin", data);
    final String id = _spool("whole.bin", "test@there", null, 0);
    final TransferScheduler scheduler = (TransferScheduler) StarterServer.getInstance(TransferScheduler.class);
    scheduler.start();
    try {
      for (int i = 0; i < 150 && !_engine.getTransferResult(_session, id).getStatus().equals("DONE"); i++) {
        Thread.sleep(100);
      }
    } finally {
      scheduler.stop();
    }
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
    request.setTransferOutput("");
    final String job = _engine.submitJob(_session, request);
    final String id = _engine.getFromRepository(_session.getECUser(), TransferManagement.class).getTransferIdsForJob(job)[0];
    assertEquals("INIT", _run(id));
    Files.writeString(Path.of(_engine.getFromRepository(_session.getECUser(), ECcmdFile.class).toRealPath("job:o" + job, false)[0]), "out\n");
    final Spool spool = JobManagement.getJob(job).getSpool();
    spool.setStatus("DONE");
    _engine.getECcmdBase().update(spool);
    assertEquals("DONE", _run(id));
    assertEquals("out\n", Files.readString(_THERE.resolve("job.o" + job)));
  }

  @Test
  void unknownDestinationIsRetriedThenStopsAndRetriedOnceItExistsArrives() throws Exception {
    _put("late.txt", "late\n".getBytes());
    final String id = _spool("late.txt", "test@later", null, _later());
    assertFalse(_listed(id));
    assertEquals("RETR", _run(id));
    final TransferResult retried = _engine.getTransferResult(_session, id);
    assertEquals(1, retried.getTryDone());
    assertTrue(Math.abs(retried.getDateTime() - System.currentTimeMillis() - Cnf.at("Transfer", "retryFrequency", 0) * 1000L) < 60000);
    assertFalse(_listed(id));
    assertEquals("STOP", _run(id));
    assertEquals("Unknown destination later", _engine.getTransferResult(_session, id).getErr());
    Files.createDirectories(_GATEWAY.resolve("later"));
    _engine.retryTransfer(_session, id, null, null, null, null, _later(), null);
    assertEquals("DONE", _run(id));
    assertEquals("late\n", Files.readString(_GATEWAY.resolve("later/test/late.txt")));
  }

  @Test
  void spooledTransferDeletedBeforeItRunsNeverArrives() throws Exception {
    _put("gone.txt", "gone\n".getBytes());
    final String id = _spool("gone.txt", "test@there", null, 0);
    final Transfer read = TransferManagement.getTransfer(id);
    _engine.deleteTransfer(_session, id);
    assertFalse(_listed(id));
    assertEquals("INIT/DELETED", _run(read));
    assertFalse(Files.exists(_THERE.resolve("gone.txt")));
  }

  @Test
  void destinationsAndAssociationsComeFromTheGateway() throws Exception {
    Files.createDirectories(_GATEWAY.resolve("other"));
    final List<String> destinations = Arrays.stream(_engine.getECtransDestinationList(_session, _root)).map(d -> d.getName()).toList();
    assertEquals(Arrays.stream(_GATEWAY.toFile().list()).sorted().toList(), destinations);
    assertTrue(destinations.contains("other"));
    assertEquals(List.of("test"), Arrays.stream(_engine.getAssociationList(_session, _root, "alice")).map(MSUser::getName).toList());
    final MSUser ops = new MSUser();
    ops.setName("ops");
    _engine.insertAssociation(_session, _root, ops, "alice, bob");
    assertEquals(List.of("alice", "bob"), Arrays.stream(_engine.getECUserDetails(_session, _root, "ops")).map(u -> u.getName()).toList());
    _engine.deleteAssociation(_session, _root, "ops");
    assertThrows(DataBaseException.class, () -> _engine.getAssociation(_session, _root, "ops"));
  }

  @Test
  void ifTargetExistsModes() throws Exception {
    final String[][] cases = { { "reject", "old", "old" }, { "append", "old", "old0123456789" }, { "resume", "01234", "0123456789" },
        { "overwrite", "a longer old text", "0123456789" } };
    Files.createDirectories(_THERE);
    for (String[] c : cases) {
      _put(c[0], "0123456789".getBytes());
      Files.writeString(_THERE.resolve(c[0]), c[1]);
      final String id = _spool(c[0], "test@there", c[0] + ";retryCount=0", _later());
      assertEquals(c[0].equals("reject") ? "STOP" : "DONE", _run(id), c[0]);
      assertEquals(c[2], Files.readString(_THERE.resolve(c[0])), c[0]);
    }
  }

  @Test
  void lowerPriorityNumbersGoFirstAndEachHalfHasItsThread() throws Exception {
    _put("p.txt", "p".getBytes());
    final List<String> ids = List.of(_spool("p.txt", "test@there", "priority=90", 0), _spool("p.txt", "test@there", "priority=10", 0),
        _spool("p.txt", "test@there", "priority=50", 0));
    final List<String> order = Arrays.stream(TransferManagement.getInitOrWaitTransfers(35)).map(t -> String.valueOf(t.getId()))
        .filter(ids::contains).toList();
    _engine.deleteTransfers(_session, ids.toArray(new String[0]));
    assertEquals(List.of(ids.get(1), ids.get(2), ids.get(0)), order);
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
