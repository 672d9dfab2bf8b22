/*
 * Runs the files, jobs and queues web pages end to end. Setup binds the engine and a gateway proxy
 * in the RMI registry, starts the container, logs bob in through the gateway stub and inserts an
 * association named pages. Each test sends page lines of the form service followed by key=value
 * pairs and checks the returned markup for expected fragments. The transfer and job schedulers run
 * only around the steps that need them and are stopped in finally. The tests share bob's home,
 * ectmp, ecfs and scratch folders, so each one seeds or deletes the files it reads.
 */
package torvilix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.database.MSUser;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.EngineFixture;
import torvilix.ecbatch.eis.rmi.job.JobScheduler;
import torvilix.ecbatch.eis.rmi.transfer.TransferScheduler;
import torvilix.server.ejb.gateway.GatewayProxy;
import torvilix.stubs.GatewayStub;
import torvilix.stubs.ejb.EjbContainer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Remote;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The files, jobs and queues pages through the container, called by the gateway stand-in as user
 * bob of the tests' batch daemon, on his folders under target/tvar.
 */
class PagesTest {
  /**
   * Root of the torvilix path domain; page paths such as ./d/a.txt resolve under it.
   */
  private static final Path _HOME = Path.of("target/tvar/home/bob");
  /**
   * Holds local files that DoUpload names in brackets as upload sources.
   */
  private static final Path _USER = Path.of("target/tvar/ecaccess/bob");
  private static GatewayStub _gateway;

  @BeforeAll
  static void start() throws Exception {
    final EccmdEngine engine = EngineFixture.engine();
    StarterServer.getRegistry().rebind("Eccmd", engine);
    StarterServer.getInstance(EjbContainer.class);
    StarterServer.getRegistry().rebind(Cnf.at("Server", "gatewayProxyName"), (Remote) StarterServer.getInstance(GatewayProxy.class));
    _gateway = new GatewayStub();
    // This single login serves every test; the logout after all tests ends it.
    _gateway.page("account/Login/Create userid=bob passcode=bob-pw profile=ecbatch");
    // bob's association on the gateway stand-in, for its destination "there"
    final MSUser association = new MSUser();
    association.setName("pages");
    engine.insertAssociation(EngineFixture.login("bob"), Cnf.at("GatewayStub", "root"), association, "bob");
  }

  @AfterAll
  static void logout() throws Exception {
    _gateway.logout();
  }

  /**
   * Returns the page so callers can parse ids from it; when a fragment is missing, the whole page
   * becomes the failure message.
   */
  private static String _page(String line, String... expected) throws Exception {
    final String page = _gateway.page(line);
    for (String text : expected) {
      assertTrue(page.contains(text), page);
    }
    return page;
  }

  private static String _write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    // Returns the absolute path because DoUpload expects the local source file in brackets after
    // the target name.
    return Files.writeString(file, text).toAbsolutePath().toString();
  }

  @Test
  void filesPages() throws Exception {
    _write(_HOME.resolve("d/a.txt"), "alpha");
    // Deleting b.txt and d.txt first makes the later reads show that this run's upload wrote them.
    Files.deleteIfExists(_HOME.resolve("d/b.txt"));
    Files.deleteIfExists(Path.of("target/tvar/ectmp/bob/d/d.txt"));
    // A folder d in each domain gives every List page a ./d/ row to change into.
    for (String domain : new String[] { "ecfs", "ectmp", "scratch" }) {
      _write(Path.of("target/tvar", domain, "bob/d/x"), "x");
    }
    // a failed ECtmp listing first; then each domain lists and changes folder
    _page("ecaccess/Files/EctmpList ectmp=./none/", "No such file or directory");
    _page("ecaccess/Files/EctmpList", "Current path: ./");
    for (String pageAndKey : new String[] { "Torvilix path", "Ectmp ectmp", "Ecfs ecfs", "Scratch scratch" }) {
      final String[] words = pageAndKey.split(" ");
      // words[0] is the page prefix and words[1] the parameter key. List must offer ./d/ with its
      // Cd service, Cd must send back to List, and List must then show the new current path.
      _page("ecaccess/Files/" + words[0] + "List", "<Row value=\"./d/\" service=\"ecaccess/Files/" + words[0] + "Cd\"");
      _page("ecaccess/Files/" + words[0] + "Cd " + words[1] + "=./d/", "<Serv service=\"ecaccess/Files/" + words[0] + "List\"/>");
      _page("ecaccess/Files/" + words[0] + "List", "Current path: ./d/");
    }
    _page("ecaccess/Files/Upload from=ectmp", "<Fil name=\"ectmp_1\"/>", "is set to 1 KB");
    final String up1 = _write(_USER.resolve("up1"), "one");
    final String up2 = _write(_USER.resolve("up2"), "two");
    // torvilix_0 keeps the name b.txt, while ectmp_1.target renames c.txt to d.txt, which is why
    // d.txt is read back below.
    _page("ecaccess/Files/DoUpload torvilix_0=b.txt[" + up1 + "] ectmp_1=c.txt[" + up2 + "] ectmp_1.target=d.txt", "<Pad text=\"Total: 2\"");
    assertEquals("one", Files.readString(_HOME.resolve("d/b.txt")));
    assertEquals("two", Files.readString(Path.of("target/tvar/ectmp/bob/d/d.txt")));

    // Size 5 is the length of alpha, the text of a.txt.
    _page("ecaccess/Files/DoDownload path=./d/a.txt", "file=\"./d/a.txt\" name=\"a.txt\" mode=\"DS\" flag=\"false\" size=\"5\"");
    _page("ecaccess/Files/FtpGet ectmp=./d/d.txt", "<Data user=\"bob-ectmp\"", "file=\"./d/d.txt\" name=\"d.txt\" mode=\"FTP\"");
    _page("ecaccess/Files/CopyToEcfs path.0=./d/a.txt", "<Col text=\"copied\"/>");
    assertEquals("alpha", Files.readString(Path.of("target/tvar/ecfs/bob/d/a.txt")));

    final TransferScheduler scheduler = (TransferScheduler) StarterServer.getInstance(TransferScheduler.class);
    // The scheduler runs only for the transfer steps, and finally stops it even when an assertion
    // fails.
    scheduler.start();
    try {
      _transfers();
    } finally {
      scheduler.stop();
    }

    // Without delete=true, Del only asks for confirmation, so b.txt must still exist afterwards.
    _page("ecaccess/Files/Del path.0=./d/a.txt path.1=./d/b.txt", "<Param name=\"delete\" value=\"true\"/>");
    assertTrue(Files.exists(_HOME.resolve("d/b.txt")));
    _page("ecaccess/Files/Del path.0=./d/a.txt path.1=./d/b.txt delete=true", "<Pad text=\"Total: 2\"");
    assertFalse(Files.exists(_HOME.resolve("d/a.txt")) || Files.exists(_HOME.resolve("d/b.txt")));

    // With no paths selected, DoDownload reports that there is nothing to download.
    _page("ecaccess/Files/DoDownload button=download host=testgw", "No files to download");
  }

  private static void _arrived(String name, String text) throws Exception {
    final Path file = Path.of(Cnf.at("GatewayStub", "dir"), "there/pages", name);
    // Polls up to 100 × 100 ms until the file exists with exactly this text; the assertEquals
    // after the loop reports the content it found, or throws if the file never appeared.
    for (int i = 0; i < 100 && !(Files.exists(file) && Files.readString(file).equals(text)); i++) {
      Thread.sleep(100);
    }
    assertEquals(text, Files.readString(file));
  }

  private static void _transfers() throws Exception {
    // Removing earlier deliveries makes _arrived wait for this run's copies.
    for (String name : new String[] { "a.txt", "e.txt", "again.txt" }) {
      Files.deleteIfExists(Path.of(Cnf.at("GatewayStub", "dir"), "there/pages", name));
    }
    _page("ecaccess/Files/Download path.0=./d/a.txt ectmp.1=./d/d.txt", "<Param name=\"path.0.orig\" value=\"./d/a.txt\"/>");
    // DoDownload spools one transfer for each selected file, home a.txt and ectmp d.txt renamed to
    // e.txt, to the association pages at destination there; the two ids are read in page order.
    final Matcher ids = Pattern.compile("<Col text=\"(\\d+)\"/>").matcher(_page("ecaccess/Files/DoDownload button=download host=testgw uid=pages@there"
        + " path.0=a.txt path.0.orig=./d/a.txt ectmp.1=e.txt ectmp.1.orig=./d/d.txt option=overwrite keep=on lifeTime=7 priority=99 retryCount=0",
        "<Pad text=\"Total: 2\""));
    assertTrue(ids.find());
    final String first = ids.group(1);
    assertTrue(ids.find());
    final String second = ids.group(1);
    _arrived("a.txt", "alpha");
    _arrived("e.txt", "two");
    String spool = "";
    // split with limit -1 yields one piece more than there are matches, so a length of 3 means
    // both transfers show DONE.
    for (int i = 0; i < 100 && spool.split("<Col text=\"DONE\"/>", -1).length < 3; i++) {
      Thread.sleep(100);
      spool = _page("ecaccess/Files/EctransSpool");
    }
    assertTrue(spool.contains("<Row id=\"1\" value=\"" + second + "\"") && spool.contains("<Button label=\"Restart selected\""), spool);
    // The test does not assume which id carried a.txt: it checks the first id's details for target
    // a.txt and restarts that id, or else the second.
    final String restarted = _page("ecaccess/Files/EctransDetails copyid=" + first, "<Dat label=\"Status\" value=\"DONE\"",
        "<Button label=\"Restart\" value=\"restart\"").contains("<Dat label=\"Target\" value=\"a.txt\"") ? first : second;
    // Restart with target again.txt resends the same source under a new name, so again.txt must
    // hold alpha.
    _page("ecaccess/Files/EctransAction button=restart copyid=" + restarted + " target=again.txt", "<Serv service=\"ecaccess/Files/EctransSpool\"/>");
    _arrived("again.txt", "alpha");
    final String removed = restarted.equals(first) ? second : first;
    _page("ecaccess/Files/EctransAction button=remove copyid.0=" + removed);
    assertFalse(_page("ecaccess/Files/EctransSpool").contains("value=\"" + removed + "\""));
  }

  private static String _status(String jobId, String status) throws Exception {
    String page = null;
    // Polls up to 200 times every 500 ms, about 100 s, and fails with the last page it saw.
    for (int i = 0; i < 200; i++) {
      page = _gateway.page("ecaccess/Jobs/Details jobid=" + jobId);
      if (page.contains("<Dat label=\"Status\" value=\"" + status + "\"")) {
        return page;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("Job " + jobId + " not " + status + ": " + page);
  }

  private static String _submit(String params) throws Exception {
    // The page returns job ids as job.0 with an i prefix; only the digits come back, and callers
    // prefix i or o to open a job's input or output in Edit.
    final Matcher id = Pattern.compile("<Param name=\"job.0\" value=\"i(\\d+)\"/>").matcher(_page("ecaccess/Jobs/DoSubmit queue=normal " + params));
    assertTrue(id.find());
    return id.group(1);
  }

  private static String _script(String text) {
    // Encoding keeps spaces and newlines out of the raw page line, where a space would end the
    // value; spaces become %20 instead of the + that URLEncoder writes.
    return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
  }

  @Test
  void jobsPages() throws Exception {
    _page("ecaccess/Jobs/Submit", "<Opt value=\"normal\" label=\"normal (slurm)\" selected=\"true\"/>", "name=\"cutandpaste\"");
    // fail.sh exits with status 3, so its job ends in STOP.
    _write(_HOME.resolve("fail.sh"), "#!/bin/bash\nexit 3\n");
    // passes 4 s apart, past the 2 s the Slurm stand-in keeps a job PENDING: sacct finds the jobs run
    final JobScheduler scheduler = new JobScheduler("PagesTest");
    scheduler.setDelay(4000);
    scheduler.start();
    try {
      _jobs();
    } finally {
      scheduler.stop();
    }
  }

  private static void _jobs() throws Exception {
    final String pasted = _submit("button=submitscript jn=pasted cutandpaste=" + _script("#!/bin/bash\necho pasted ran\n"));
    final String stored = _submit("button=submitscripts path.0=./fail.sh");
    // one script selected, posted under the bare key
    _page("ecaccess/Jobs/Delete jobid.0=" + _submit("button=submitscripts path=./fail.sh"));
    // sleep 120 keeps this job running long enough to kill it.
    final String running = _submit("button=submitscript cutandpaste=" + _script("#!/bin/bash\nsleep 120\n"));
    _page("ecaccess/Jobs/Track", "<Col text=\"pasted\" align=\"left\"/>", "value=\"" + stored + "\"", "value=\"" + running + "\"");

    final Matcher realId = Pattern.compile("\"RealId\" value=\"normal\\.(\\d+)\"").matcher(_status(running, "EXEC"));
    assertTrue(realId.find());
    _page("ecaccess/Jobs/Kill jobid=" + running, "<Serv service=\"ecaccess/Jobs/Track\"/>");
    assertEquals("CANCELLED", Files.readString(Path.of("var/slurm", realId.group(1), "state")).trim());
    _status(pasted, "DONE");
    _page("ecaccess/Jobs/Edit job=o" + pasted, "pasted ran");
    assertTrue(_status(stored, "STOP").contains("<Button label=\"Retry\" value=\"retry\" service=\"ecaccess/Jobs/Edit\"/>"));
    // Retry on the stopped job opens its stored script, with exit 3, ready for a resubmit.
    _page("ecaccess/Jobs/Edit job=i" + stored + " button=retry", "exit 3", "<Button label=\"Restart\" value=\"submitscript\"");
    // Submitting with jobid reuses the stopped job's id, so its input now shows the new script.
    _submit("button=submitscript jobid=" + stored + " cutandpaste=" + _script("#!/bin/bash\necho retried\n"));
    _page("ecaccess/Jobs/Edit job=i" + stored, "echo retried");

    _page("ecaccess/Jobs/Delete jobid.0=" + pasted);
    assertFalse(_page("ecaccess/Jobs/Track").contains("value=\"" + pasted + "\""));

    // Storing two paths and removing one must leave exactly one; Remove with an empty path then
    // leaves none.
    _page("ecaccess/Jobs/Store path.0=./a.sh path.1=./b.sh");
    _page("ecaccess/Jobs/Remove path=./a.sh");
    _page("ecaccess/Jobs/List", "value=\"./b.sh\"", "<Pad text=\"Total: 1\"");
    _page("ecaccess/Jobs/Remove path=");
    _page("ecaccess/Jobs/List", "<Pad text=\"Total: 0\"");
  }

  @Test
  void queuesPages() throws Exception {
    // The regex requires the normal row to be followed by exactly five numeric columns and then
    // its label column.
    assertTrue(Pattern.compile("<Row value=\"normal\" [^\n]*\n(\\s*<Col text=\"\\d+\"/>\n){5}\\s*<Col text=\"normal \\(slurm\\)\"")
        .matcher(_page("ecaccess/Queues/List")).find());
    _page("ecaccess/Queues/Details queue=normal", "<Row value=\"express\"", "<Pad text=\"Total: 4\"", "<Button label=\"Submit a job to this queue\"");
  }
}
