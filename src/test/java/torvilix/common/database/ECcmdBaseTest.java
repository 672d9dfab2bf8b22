/*
 * Runs ECcmdBase queries against one shared instance. _job saves a spool and then a job that
 * points to it. _ids keeps only one user's job ids, in result order, so rows left by other tests
 * don't change the checks. The tests cover session tokens, job updates, the choice of active jobs,
 * counts per queue and status, step order, per-user listings that include deleted rows, seeded
 * rows, and joining a date and a time.
 */
package torvilix.common.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Time;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


/**
 * The daemon's queries on an in-memory database. Each test works on its own user and queue names.
 */
class ECcmdBaseTest {
  private static ECcmdBase _base;

  @BeforeAll
  static void open() throws Exception {
    _base = new ECcmdBase();
  }

  /**
   * The spool is inserted first, so the job is saved with a spool that already has its id. The
   * same start millis fill both the start date and the start time.
   */
  private static Job _job(String user, String queue, String status, boolean deleted, long start) throws Exception {
    final Spool spool = new Spool();
    spool.setECUserName(user);
    spool.setStatus(status);
    spool.setDeleted(deleted);
    spool.setStartDate(new Date(start));
    spool.setStartTime(new Time(start));
    _base.insert(spool, true);
    final Job job = new Job();
    job.setSpool(spool);
    job.setJobQueueName(queue);
    _base.insert(job, true);
    return job;
  }

  private static int[] _ids(Job[] jobs, String user) {
    return Arrays.stream(jobs).filter(j -> user.equals(j.getSpool().getECUserName())).mapToInt(Job::getId).toArray();
  }

  @Test
  void sessionFoundByItsTokenUntilRemoved() throws Exception {
    final ECUser user = new ECUser();
    user.setName("ses");
    user.setDir("/home/ses");
    // Stores the user before any session. getECSession later returns this user's dir through the
    // session.
    _base.update(user);
    final ECSession first = new ECSession();
    first.setECUserName("ses");
    first.setRoot("gw");
    _base.insert(first, true);
    final ECSession second = new ECSession();
    second.setECUserName("ses");
    _base.insert(second, true);
    // Inserting a session fills in its token: at least 32 characters, and different for each
    // session.
    assertTrue(first.getToken().length() >= 32);
    assertNotEquals(first.getToken(), second.getToken());
    final ECSession found = _base.getECSession(first.getToken());
    assertEquals("gw", found.getRoot());
    assertEquals("/home/ses", found.getECUser().getDir());
    _base.remove(found);
    // Once a session is removed, looking up its token throws DataBaseException rather than
    // returning null. The same user's other session remains.
    assertThrows(DataBaseException.class, () -> _base.getECSession(first.getToken()));
    assertEquals("ses", _base.getECSession(second.getToken()).getECUserName());
  }

  @Test
  void jobSavedWithItsSpoolAndQueue() throws Exception {
    final Job job = _job("sav", "normal", "INIT", false, DataBase.getTime());
    final Job other = _job("sav", "normal", "INIT", false, DataBase.getTime());
    assertTrue(job.getId() > 0 && job.getSpool().getId() > 0);
    assertNotEquals(job.getId(), other.getId());
    job.setRealId("normal.12");
    job.getSpool().setStatus("WAIT");
    // Updating the job also stores its spool's new status, as the WAIT read back below shows.
    _base.update(job);
    final Job read = _base.getJob(String.valueOf(job.getId()));
    assertEquals("WAIT", read.getSpool().getStatus());
    assertEquals("torvilix.ecbatch.eis.rmi.job.module.Slurm", read.getJobQueue().getJobModule().getClasse());
  }

  @Test
  void activeJobsByStatusAndStart() throws Exception {
    final long now = DataBase.getTime();
    final Job wait = _job("act", "qa", "WAIT", false, now + 3600000);
    _job("act", "qa", "EXEC", true, now);
    final Job due = _job("act", "qa", "RETR", false, now - 60000);
    _job("act", "qa", "INIT", false, now + 3600000);
    _job("act", "qa", "DONE", false, now - 60000);
    final Job standby = _job("act", "qa", "INIT", false, now - 60000);
    final Subscription subscription = new Subscription();
    subscription.setJob(standby);
    subscription.setNotificationId("n1");
    _base.insert(subscription, true);
    // Of the six jobs, the future WAIT and the past RETR are active. The deleted EXEC, the future
    // INIT and the DONE are not. The past INIT is held back while its subscription has a
    // notification id but no reception id.
    assertArrayEquals(new int[] { wait.getId(), due.getId() }, _ids(_base.getActiveJobs(), "act"));
    subscription.setReceptionId("r1");
    _base.update(subscription);
    // Once r1 is set, the standby job joins the list, after the other two, in the order they were
    // inserted.
    assertArrayEquals(new int[] { wait.getId(), due.getId(), standby.getId() }, _ids(_base.getActiveJobs(), "act"));
  }

  @Test
  void countsPerQueueAndStatus() throws Exception {
    _job("cnt", "qc1", "WAIT", false, 0);
    _job("cnt", "qc1", "WAIT", false, 0);
    _job("cnt", "qc1", "WAIT", true, 0);
    _job("cnt", "qc1", "EXEC", false, 0);
    _job("cnt", "qc2", "WAIT", false, 0);
    // qc1 has three WAIT rows, but one is deleted, so the count is 2. qc2's WAIT row is counted
    // only under qc2.
    assertEquals(2, _base.getJobsCountInState("qc1", "WAIT"));
    assertEquals(1, _base.getJobsCountInState("qc1", "EXEC"));
    assertEquals(1, _base.getJobsCountInState("qc2", "WAIT"));
  }

  @Test
  void stepsInOrderOfTheirRealId() throws Exception {
    final Job job = _job("stp", "normal", "WAIT", false, 0);
    // Steps are inserted as 2, 0, 1; getJobSteps must return them sorted by real id as 0, 1, 2.
    for (final String realId : new String[] { "2", "0", "1" }) {
      final JobStep step = new JobStep();
      step.setJob(job);
      step.setRealId(realId);
      step.setStatus("DONE");
      _base.insert(step, true);
    }
    final JobStep[] steps = _base.getJobSteps(job);
    assertArrayEquals(new int[] { 0, 1, 2 }, Arrays.stream(steps).mapToInt(JobStep::getRealId).toArray());
    // getJobStep finds a step by its real id, so real id 1 is steps[1].
    assertEquals(steps[1].getId(), _base.getJobStep(job, 1).getId());
    assertTrue(_base.allJobStepCompleted(job));
    steps[2].setStatus("EXEC");
    _base.update(steps[2]);
    // A single step in EXEC is enough to make allJobStepCompleted false.
    assertFalse(_base.allJobStepCompleted(job));
  }

  @Test
  void jobsAndTransfersWithExceptionsOfOneUser() throws Exception {
    final Job kept = _job("exc", "normal", "DONE", false, 0);
    final Job deleted = _job("exc", "normal", "STOP", true, 0);
    _job("exc-other", "normal", "DONE", false, 0);
    // getJobsWithExceptions includes the deleted STOP job, while getJobs leaves it out.
    assertArrayEquals(new int[] { kept.getId(), deleted.getId() }, _ids(_base.getJobsWithExceptions("exc"), "exc"));
    assertArrayEquals(new int[] { kept.getId() }, _ids(_base.getJobs("exc"), "exc"));
    final Transfer transfer = new Transfer();
    transfer.setSpool(deleted.getSpool());
    transfer.setSource("/home/exc/job.o" + kept.getId());
    _base.insert(transfer, true);
    final Transfer other = new Transfer();
    other.setSpool(_job("exc-other", "normal", "DONE", false, 0).getSpool());
    _base.insert(other, true);
    // The transfer on the deleted job's spool is still listed, while the other user's transfer is
    // not, so the count is exactly 1.
    assertEquals(1, _base.getTransfersWithExceptions("exc").length);
    assertEquals(transfer.getId(), _base.getTransfersWithExceptions("exc")[0].getId());
  }

  @Test
  void startingRowsAndFreshOperations() throws Exception {
    assertTrue(_base.getJobQueue("normal").getActive());
    final Operation[] operations = _base.getOperationArray();
    // getECSession is a seeded operation with validity 7.
    assertEquals(7, _base.getOperationObject("getECSession").getValidity());
    operations[0].setValidity(99);
    // Changing an element of the array doesn't change the next read, so each call builds new
    // objects.
    assertEquals(7, _base.getOperationArray()[0].getValidity());
  }

  @Test
  void timeOfDateAndTime() throws Exception {
    // Rounded down to a whole second, for example 1234567 ms becomes 1234000, then split into a
    // Date and a Time and joined again.
    final long now = DataBase.getTime() / 1000 * 1000;
    assertEquals(now, DataBase.getTime(new Date(now), new Time(now)));
  }
}
