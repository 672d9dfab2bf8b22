/*
 * Runs alice's jobs through the engine on the Slurm module, stepping each job by hand with
 * JobManagement.submit and stat, and checks statuses, output, deletion, notifications, retries,
 * restarts, directive filtering, sacct state mapping and mail handling. Jobs are submitted with a
 * script written through EngineFixture on the normal queue; _step advances one job by one call, so
 * the tests decide when each change of state happens. Slurm's job state is kept in files under
 * var/slurm named by the numeric part of the real id, which some tests read or write directly.
 * Tests that change the settings or the JOB_QUEUE table undo it in a finally block.
 */
package torvilix.ecbatch.eis.rmi.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.callback.LocalInputStream;
import torvilix.common.database.ECSession;
import torvilix.common.database.ECUser;
import torvilix.common.database.Job;
import torvilix.common.database.JobStep;
import torvilix.common.database.Notification;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.JobRequest;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.eccmd.EngineFixture;
import torvilix.ecbatch.eis.rmi.job.module.Slurm;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.management.ObjectName;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs through the engine on the Slurm stand-in, driven as the job scheduler drives them, and the
 * rules they rest on.
 */
class JobsTest {
  private static EccmdEngine _engine;
  private static ECSession _session;

  @BeforeAll
  static void start() throws Exception {
    _engine = EngineFixture.engine();
    _session = EngineFixture.login("alice");
  }

  /**
   * The script is written into alice's home first so that submitJob can find it by name.
   */
  private static String _submit(String name, String script) throws Exception {
    EngineFixture.write(_session, name, script);
    final JobRequest request = new JobRequest();
    request.setScript(name);
    request.setQueue("normal");
    return _engine.submitJob(_session, request);
  }

  /**
   * One step of the scheduler's thread for the job; gives its status after it.
   */
  private static String _step(String id) throws Exception {
    final Job job = JobManagement.getJob(id);
    // INIT and RETR jobs are submitted and every other status is polled with stat; the status is
    // read again from a fresh getJob after the step.
    if (job.getSpool().getStatus().matches("INIT|RETR")) {
      JobManagement.submit(job);
    } else {
      JobManagement.stat(job);
    }
    return JobManagement.getJob(id).getSpool().getStatus();
  }

  @Test
  void scriptRunsToDoneWithItsOutput() throws Exception {
    // The script has CRLF line ends, yet its output must contain run and the id followed by a
    // plain newline, so the carriage returns must be gone by the time it runs.
    final String id = _submit("job.sh", "#!/bin/sh\r\necho \"run $SLURM_JOB_ID\"\r\necho oops >&2\r\nsleep 2\r\n");
    // Records each distinct status in order, starting with the one right after submit.
    final List<String> statuses = new ArrayList<>(List.of(_engine.getJobResult(_session, id).getStatus()));
    for (int i = 0; i < 100 && !statuses.contains("DONE"); i++) {
      final String status = _step(id);
      if (!status.equals(statuses.get(statuses.size() - 1))) {
        statuses.add(status);
      }
      Thread.sleep(1000);
    }
    // The first two statuses must be INIT then WAIT; those between WAIT and DONE are not checked.
    assertEquals(List.of("INIT", "WAIT"), statuses.subList(0, 2));
    assertEquals("DONE", statuses.get(statuses.size() - 1));
    final String realId = _engine.getJobResult(_session, id).getRealId();
    try (LocalInputStream in = new LocalInputStream(_engine.getFile(_session, "job:o" + id, 0))) {
      // The real id has the form queue.number; the part after the dot is Slurm's job id, so
      // normal.42 gives 42.
      assertTrue(new String(in.readAllBytes()).contains("run " + realId.substring(realId.indexOf('.') + 1) + "\n"));
    }
  }

  @Test
  void runningJobDeletedIsCancelled() throws Exception {
    final String id = _submit("long.sh", "#!/bin/sh\nsleep 120\n");
    // Steps up to 30 times, a second apart, until the job runs; deleting it then must cancel it in
    // Slurm.
    for (int i = 0; i < 30 && !"EXEC".equals(_step(id)); i++) {
      Thread.sleep(1000);
    }
    _engine.deleteJob(_session, id);
    // The status keeps EXEC and adds DELETED, and Slurm's state file reads CANCELLED.
    assertEquals("EXEC/DELETED", _engine.getJobResult(_session, id).getStatus());
    final String realId = JobManagement.getJob(id).getRealId();
    assertEquals("CANCELLED", Files.readString(Path.of("var/slurm", realId.substring(realId.indexOf('.') + 1), "state")).trim());
  }

  @Test
  void standbyJobStartsWhenItsNotificationIsSent() throws Exception {
    final Notification notification = _engine.createNotification(_session, "data ready", false, "event", "test", null);
    EngineFixture.write(_session, "standby.sh", "#!/bin/sh\necho $NOTIFICATION_COMMENT\n");
    final JobRequest request = new JobRequest();
    request.setScript("standby.sh");
    request.setQueue("normal");
    request.setNotificationIds(new String[] { notification.getId() });
    final String id = _engine.submitJob(_session, request);
    // A job that names a notification waits in STDBY and is left out of the active jobs until the
    // notification is sent.
    assertEquals("STDBY", _engine.getJobResult(_session, id).getStatus());
    assertTrue(java.util.Arrays.stream(JobManagement.getActiveJobs()).noneMatch(j -> String.valueOf(j.getId()).equals(id)));
    // The result is 1 here, with one job waiting on the notification, and 0 in
    // grantedUserSendsTheNotification, where no job waits.
    assertEquals(1, _engine.sendNotification(_session, "ready", Integer.parseInt(notification.getId()), "srv", 1, 2));
    assertEquals("INIT", _engine.getJobResult(_session, id).getStatus());
    Thread.sleep(1000);
    // A second later the job is among the active jobs, then it is deleted so it does not run on.
    assertTrue(java.util.Arrays.stream(JobManagement.getActiveJobs()).anyMatch(j -> String.valueOf(j.getId()).equals(id)));
    _engine.deleteJob(_session, id);
  }

  @Test
  void grantedUserSendsTheNotification() throws Exception {
    final String id = _engine.createNotification(_session, "shared", false, "event", "test", null).getId();
    final ECSession bob = EngineFixture.login("bob");
    // bob may not send alice's notification until she grants it to him.
    assertThrows(EccmdException.class, () -> _engine.sendNotification(bob, "no", Integer.parseInt(id), "srv", 1, 2));
    final ECUser user = new ECUser();
    user.setName("bob");
    _engine.grantNotification(_session, id, new ECUser[] { user }, true, true);
    assertEquals(0, _engine.sendNotification(bob, "yes", Integer.parseInt(id), "srv", 1, 2));
    // bob is then listed as privileged on the notification and finds it in his own list.
    assertEquals("bob", _engine.getPrivileged(_session, id)[0].getECUserName());
    assertTrue(java.util.Arrays.stream(_engine.getNotificationList(bob)).anyMatch(n -> n.getId().equals(id)));
  }

  @Test
  void anotherUsersJobIsNotMarkedComplete() throws Exception {
    final String id = _submit("owned.sh", "#!/bin/sh\n");
    // A JobManagement made for bob's user tries to change alice's job.
    final JobManagement bob = new JobManagement(EngineFixture.login("bob").getECUser());
    final boolean complete = JobManagement.getJob(id).getComplete();
    // Setting the opposite value is refused, and the stored value stays as it was.
    assertEquals("Not the owner of this job", assertThrows(EccmdException.class, () -> bob.setComplete(id, !complete)).getMessage());
    assertEquals(complete, JobManagement.getJob(id).getComplete());
    _engine.deleteJob(_session, id);
  }

  @Test
  void badQueueIsRefused() throws Exception {
    final JobRequest request = new JobRequest();
    request.setScript("none.sh");
    request.setQueue("nosuchqueue");
    assertEquals("Queue nosuchqueue not found", assertThrows(EccmdException.class, () -> _engine.submitJob(_session, request)).getMessage());
  }

  @Test
  void failedSubmissionIsRetriedThenStops() throws Exception {
    final String id = _submit("lost.sh", "#!/bin/sh\necho lost\n");
    // Deleting the prepared input file makes the next submit fail.
    Files.delete(Path.of(JobManagement.getJob(id).getInput()));
    assertThrows(EccmdException.class, () -> _step(id));
    final Job retried = JobManagement.getJob(id);
    assertEquals("INIT", retried.getSpool().getStatus());
    assertEquals(0, retried.getRetryCount());
    // The first failure leaves the job in INIT with retry count 0 and moves its time more than
    // 3500000 ms ahead; a second failure stops it.
    assertTrue(_engine.getJobResult(_session, id).getDateTime() > System.currentTimeMillis() + 3500000L);
    assertThrows(EccmdException.class, () -> _step(id));
    assertEquals("STOP", JobManagement.getJob(id).getSpool().getStatus());
  }

  @Test
  void restartWithAnEditedScriptSubmitsTheEdit() throws Exception {
    final String id = _submit("edited.sh", "#!/bin/sh\necho old\n");
    // Setting the sbatch command to false makes the submit fail, so the first step throws;
    // settings with an empty string then restores the base settings.
    EngineFixture.settings("[Command]\nsbatch = false\n");
    try {
      assertThrows(EccmdException.class, () -> _step(id));
    } finally {
      EngineFixture.settings("");
    }
    EngineFixture.write(_session, "edited.sh", "#!/bin/sh\necho new\n");
    // A JobRequest built with the id restarts that job; the script is read again, so the edited
    // echo appears in the input file.
    final JobRequest restart = new JobRequest(id);
    restart.setScript("edited.sh");
    _engine.submitJob(_session, restart);
    assertEquals("WAIT", _step(id));
    assertTrue(Files.readString(Path.of(JobManagement.getJob(id).getInput())).contains("echo new\n"));
    _engine.deleteJob(_session, id);
  }

  @Test
  void directivesAreFiltered() throws Exception {
    final String id = _submit("filter.sh", "#!/bin/bash\n#SBATCH --mail-user=me@example.org\n#SBATCH --mail-type=END,FAIL\n"
        + "#SBATCH --output=\"out.log\"\n#SBATCH --qos=express\n#SBATCH --job-name=f\necho filtered\n");
    assertEquals("WAIT", _step(id));
    final String filtered = Files.readString(Path.of(JobManagement.getJob(id).getInput()));
    // Job name, qos and output are kept and put in that order, with the quoted relative output
    // path turned into an unquoted path under alice's home.
    assertEquals("#!/bin/bash\n#SBATCH --job-name=f\n#SBATCH --qos=express\n#SBATCH --output=target/tvar/home/alice/out.log\n", filtered.substring(0,
        filtered.indexOf("#SBATCH --error")));
    // mail-user and mail-type are replaced by torvilix and ALL, and the user's own lines are kept
    // as comments numbered 1 and 2.
    assertTrue(filtered.contains("#SBATCH --mail-user=torvilix\n#SBATCH --mail-type=ALL\n"));
    assertTrue(filtered.contains("# line 1: mail-user=me@example.org\n# line 2: mail-type=END,FAIL\n"));
    assertTrue(filtered.endsWith("echo filtered\n"));
    final JobStep step = _engine.getECcmdBase().getJobSteps(JobManagement.getJob(id))[0];
    // The user's address and END,FAIL go into the job step: mail on end and on error, none on
    // start.
    assertEquals("me@example.org", step.getUserMail());
    assertTrue(step.getMailOnEnd() && step.getMailOnError() && !step.getMailOnStart());
    // The maintenance MBean's report for alice must not mention a .orig file of this job.
    final String report = (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("torvilix:type=MaintenanceTask"), "maintenance",
        new Object[] { "alice", null, false }, new String[] { "java.lang.String", "java.lang.String", "boolean" });
    assertFalse(report.contains("Job " + id + ".orig"), report);
    _engine.deleteJob(_session, id);
  }

  @Test
  void schedulerStoppedAndStartedRunsOneThread() throws Exception {
    // Twenty quick stop and start pairs must leave one thread named StopStart after 1.5 s.
    final JobScheduler scheduler = new JobScheduler("StopStart");
    scheduler.start();
    for (int i = 0; i < 20; i++) {
      scheduler.stop();
      scheduler.start();
    }
    Thread.sleep(1500);
    assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("StopStart")).count());
    scheduler.stop();
  }

  @Test
  void sacctStatesMapToJobStatuses() throws Exception {
    // Each state goes into a var/slurm folder numbered 990000 plus its index, with exit, node and
    // host files for Slurm.getJobInfo to read; a null status means no info is expected.
    final String[] states = { "PENDING", "RUNNING", "COMPLETED", "TIMEOUT", "CANCELLED by 0", "BOOT_FAIL" };
    final String[] statuses = { "WAIT", "EXEC", "DONE", "STOP", "STOP", null };
    for (int i = 0; i < states.length; i++) {
      final Path dir = Files.createDirectories(Path.of("var/slurm", String.valueOf(990000 + i)));
      Files.writeString(dir.resolve("state"), states[i] + "\n");
      Files.writeString(dir.resolve("exit"), "0:0\n");
      Files.writeString(dir.resolve("node"), "n1\n");
      Files.writeString(dir.resolve("host"), "localhost\n");
    }
    try {
      final Job job = JobManagement.getJob(_submit("state.sh", "#!/bin/sh\n"));
      for (int i = 0; i < states.length; i++) {
        // Only the real id changes, so each pass reads the next folder: i = 2 reads 990002 and
        // expects DONE.
        job.setRealId("normal." + (990000 + i));
        final JobInfo info = new Slurm().getJobInfo(JobManagement.getNewJobStep(job, 0));
        if (statuses[i] == null) {
          assertNull(info, states[i]);
        } else {
          assertEquals(statuses[i], info.getStatus(), states[i]);
        }
      }
    } finally {
      // The folders are removed even when an assertion fails.
      for (int i = 0; i < states.length; i++) {
        for (File file : new File("var/slurm", String.valueOf(990000 + i)).listFiles()) {
          file.delete();
        }
        new File("var/slurm", String.valueOf(990000 + i)).delete();
      }
    }
  }

  @Test
  void batchSystemMailEndsTheJobAndTheUserIsMailed() throws Exception {
    final int smtp = EngineFixture.freePort();
    final int pop = EngineFixture.freePort();
    // GreenMail serves SMTP and POP3 on free loopback ports, and the settings below point the
    // engine's mail at them.
    final GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(pop, "127.0.0.1", "pop3") });
    mail.start();
    // A second Slurm queue, whose mails come from another sender
    try (Connection db = DriverManager.getConnection(Cnf.at("DataBase", "url"), "sa", "")) {
      // Inserted straight into JOB_QUEUE and deleted in finally, so later tests see only the
      // queues they started with.
      db.createStatement().execute("INSERT INTO JOB_QUEUE VALUES ('second', 'localhost', 'Second queue', TRUE, 'second@localhost', 'slurm')");
    }
    try {
      // The mailbox the engine reads over POP3, with the password pw given in the settings below.
      mail.setUser("torvilix@localhost", "torvilix", "pw");
      EngineFixture.settings("[Mail]\nsmtpHost = 127.0.0.1\nsmtpPort = " + smtp + "\npopHost = 127.0.0.1\npopPort = " + pop + "\npopPassword = pw\n");
      final String id = _submit("mail.sh", "#!/bin/sh\necho mailed\n");
      final Job job = JobManagement.getJob(id);
      // Mail on end to alice is stored on the job's spool before the first step.
      job.getSpool().setUserMail("alice@localhost");
      job.getSpool().setMailOnEnd(true);
      _engine.getECcmdBase().update(job);
      assertEquals("WAIT", _step(id));
      final String slurmId = JobManagement.getJob(id).getRealId().substring("normal.".length());
      // Waits up to ten seconds for Slurm's state file to read COMPLETED.
      for (int i = 0; i < 100 && !Files.readString(Path.of("var/slurm", slurmId, "state")).startsWith("COMPLETED"); i++) {
        Thread.sleep(100);
      }
      final Properties properties = new Properties();
      properties.put("mail.smtp.host", "127.0.0.1");
      properties.put("mail.smtp.port", String.valueOf(smtp));
      final MimeMessage ended = new MimeMessage(Session.getInstance(properties));
      ended.setFrom(new InternetAddress("slurm@localhost"));
      ended.setRecipients(Message.RecipientType.TO, "torvilix@localhost");
      // The subject carries this job's Slurm id and COMPLETED, and the Received header names
      // normal.
      ended.setSubject("SLURM Job_id=" + slurmId + " Name=mail.sh Ended, Run time 00:00:01, COMPLETED, ExitCode 0");
      ended.setHeader("Received", "from normal by localhost");
      ended.setText("");
      Transport.send(ended);
      // The end mail must be in the mailbox before the listener's loop runs once by hand.
      assertTrue(mail.waitForIncomingEmail(5000, 1));
      _engine.getJobListener().configurableLoopRun();
      assertEquals("DONE", JobManagement.getJob(id).getSpool().getStatus());
      assertTrue(mail.waitForIncomingEmail(5000, 1));
      // The first received message is then expected to be the mail to alice, with subject Job, the
      // id and DONE.
      assertEquals("alice@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
      assertEquals("Job " + id + ": DONE", mail.getReceivedMessages()[0].getSubject());
    } finally {
      mail.stop();
      // The settings and the extra queue are restored even when the test fails.
      EngineFixture.settings("");
      try (Connection db = DriverManager.getConnection(Cnf.at("DataBase", "url"), "sa", "")) {
        db.createStatement().execute("DELETE FROM JOB_QUEUE WHERE JQU_NAME = 'second'");
      }
    }
  }
}
