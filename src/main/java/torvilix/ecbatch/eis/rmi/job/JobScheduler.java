/*
 * Starts one worker per active job and keeps track of those workers for JMX, with caps on the
 * total in submit statuses and on each user. nextStep scans JobManagement's active jobs and skips
 * any whose user-plus-id key already has a worker. Otherwise it starts a UserThread, which submits
 * INIT/RETR jobs or checks WAIT/EXEC jobs through JobManagement. The worker removes its key and
 * lowers its user's count when it ends. Both maps are changed only while holding the _userThreads
 * monitor. getAttribute and invoke expose the counts, the lists and a per-user interrupt.
 */
package torvilix.ecbatch.eis.rmi.job;

import torvilix.common.database.Job;
import torvilix.common.database.Spool;
import torvilix.common.ecaccess.MBeanScheduler;
import torvilix.common.mbean.MBeanManager;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ThreadService;
import torvilix.common.text.Format;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JobScheduler extends MBeanScheduler {
  private final static Logger _log = LogManager.getLogger(JobScheduler.class);
  /**
   * Read from configuration with defaults 100 and 20; the submit cap counts workers whose job
   * status starts with INIT or RETR, and the per-user cap is ignored when set to 0 or below.
   */
  private static final long _MAXIMUM_NUMBER_OF_SIMULTANEOUS_INIT_JOB = Cnf.at("JobScheduler", "maxNbOfSimultaneousInitJob", 100);
  private static final long _MAXIMUM_NUMBER_OF_SIMULTANEOUS_JOB_PER_USER = Cnf.at("JobScheduler", "maxNbOfSimultaneousJobPerUser", 20);

  /**
   * Holds the key of the last job nextStep looked at, whether or not a worker was started for it,
   * and is only reported by getActivity.
   */
  private String _lastKey = "[none]";
  /**
   * Worker per job key; nextStep adds entries and each worker removes its own when it finishes,
   * while _userCounts holds the number of live workers per user name, with no entry instead of
   * zero.
   */
  private final Hashtable<String, UserThread> _userThreads = new Hashtable<String, UserThread>();
  private final Hashtable<String, Integer> _userCounts = new Hashtable<String, Integer>();

  public JobScheduler(final String name) {
    super(name);
    // The delay is configured in seconds and the jammed timeout in minutes: defaults of 5 give 5 *
    // 1000 = 5000 ms and 5 * 60000 = 300000 ms.
    setDelay((Cnf.at("Scheduler", "jobScheduler", 5)) * 1000L);
    setJammedTimeout(Cnf.at("Scheduler", "jobSchedulerJammedTimeout", 5) * 60000L);
  }

  public int getUserThreadsCount() {
    return _userThreads.size();
  }

  public String getActivity() {
    return "lastUser=" + _lastKey + ",userThreads=" + _userThreads.size();
  }

  public void initialize() {
  }

  /**
   * Joins user name and job id with no separator, so user "bob" and job id "42" give "bob42".
   */
  private static String _getKey(final Job job) {
    final Spool spool = job.getSpool();
    return spool.getECUserName() + job.getId();
  }

  /**
   * Closes the threads of the user's jobs (the keys join the user name and the job id); returns
   * false when the user has none.
   */
  public boolean interrupt(final String userName) {
    boolean interrupted = false;
    synchronized(_userThreads) {
      for (final UserThread thread : _userThreads.values()) {
        if (userName.equals(thread._job.getSpool().getECUserName())) {
          // The |= keeps the result true once any close succeeds, and every matching worker is
          // still closed.
          interrupted |= thread.close();
          _log.info("Transfer " + thread._job.getId() + " manually interrupted: " + interrupted);
        }
      }
    }
    return interrupted;
  }

  public String getThreadList() {
    final StringBuilder status = new StringBuilder();
    // Iterates without holding the lock, so a worker may finish between keys() and get(); the null
    // check skips such entries.
    final Enumeration<String> keys = _userThreads.keys();
    final long currentTime = System.currentTimeMillis();
    while (keys.hasMoreElements()) {
      final UserThread thread = _userThreads.get(keys.nextElement());
      if (thread != null) {
        final Job job = thread._job;
        // Spaces in the status, id and duration part become underscores so entries stay separated
        // by single spaces, e.g. "bob42=EXEC_for_42(<duration>)"; the closing parenthesis is
        // appended after the replacement.
        status.append(_getKey(job)).append("=").append((job.getSpool().getStatus() + " for " + job.getId() +
            "(" + Format.formatDuration(thread._time, currentTime)).replace(' ', '_')).append(") ");
      }
    }
    return status.toString().trim();
  }

  private int _getSubmitThreadsCount() {
    int count = 0;
    final Enumeration<String> keys = _userThreads.keys();
    while (keys.hasMoreElements()) {
      try {
        // Each entry is checked under its own try, so a failing spool lookup is logged and skipped
        // without stopping the count.
        final UserThread thread = _userThreads.get(keys.nextElement());
        if (thread != null) {
          final String status = thread._job.getSpool().getStatus();
          if (status.startsWith("INIT") || status.startsWith("RETR")) {
            ++count;
          }
        }
      } catch (final Throwable t) {
        _log.warn("Checking a UserThread status", t);
      }
    }
    return count;
  }

  public String getUserCountsList() {
    final StringBuilder status = new StringBuilder();
    final Enumeration<String> users = _userCounts.keys();
    while (users.hasMoreElements()) {
      final String user = users.nextElement();
      final Integer count = _userCounts.get(user);
      // A user may be removed between keys() and get(), hence the null check.
      if (count != null) {
        status.append(user).append("=").append(count).append(" ");
      }
    }
    return status.toString().trim();
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    return MBeanManager.addMBeanInfo(super.getMBeanInfo(), "The JobScheduler is used to manage the job user threads.", new MBeanAttributeInfo[] {
        new MBeanAttributeInfo("ThreadSize", "int", "ThreadSize: number of user thread(s).", true, false, false),
        new MBeanAttributeInfo("SubmitThreadSize", "int", "SubmitThreadSize: number of submit user thread(s).", true, false, false),
        new MBeanAttributeInfo("UserCountsList", "java.lang.String", "UserCountsList: count of user thread(s).", true, false, false),
        new MBeanAttributeInfo("ThreadList", "java.lang.String", "ThreadList: list of user thread(s).", true, false, false)
      }, new MBeanOperationInfo[] {
        new MBeanOperationInfo("interrupt", "interrupt(user): kill the user thread.",
            new MBeanParameterInfo[] { new MBeanParameterInfo("user", "java.lang.String", "the user name") }, "void", MBeanOperationInfo.ACTION)});
  }

  @Override
  public Object invoke(final String operationName, final Object[] params, final String[] signature) throws NoSuchMethodException, MBeanException {
    try {
      // Only the one-argument interrupt is handled here; a failure inside it is wrapped in an
      // MBeanException, and other operations or signatures go to the superclass.
      if ("interrupt".equals(operationName) && signature.length == 1) {
        return interrupt(String.valueOf(params[0]));
      }
    } catch (final Exception e) {
      _log.warn("Invoking the {} MBean method", operationName, e);
      throw new MBeanException(e);
    }

    return super.invoke(operationName, params, signature);
  }

  @Override
  public Object getAttribute(final String attributeName) throws AttributeNotFoundException, MBeanException {
    try {
      // Unknown attribute names fall through to the superclass after these four checks.
      if ("ThreadSize".equals(attributeName))
        return _userThreads.size();
      if ("SubmitThreadSize".equals(attributeName))
        return _getSubmitThreadsCount();
      if ("ThreadList".equals(attributeName))
        return getThreadList();
      if ("UserCountsList".equals(attributeName))
        return getUserCountsList();
    } catch (final Exception e) {
      _log.warn("Getting an MBean attribute", e);
      throw new MBeanException(e);
    }
    return super.getAttribute(attributeName);
  }

  public int nextStep() {
    final Job jobs[] = JobManagement.getActiveJobs();
    // Stops mid-scan once the scheduler is no longer running, leaving the remaining jobs
    // unvisited.
    for (int i = 0; isRunning() && i < jobs.length; ++i) {
      try {
        final Job job = jobs[i];
        // The lock is held across the checks, the count update, execute and the put, so a worker
        // finishing on another thread cannot remove its key or lower its count before they are
        // stored.
        synchronized(_userThreads) {
          if (!_userThreads.containsKey(_lastKey = _getKey(job))) {
            final Spool spool = job.getSpool();
            final String status = spool.getStatus();
            // A job in a submit status is skipped once 100 (default) such workers are live; jobs
            // in other statuses are not limited by this cap.
            if ((status.startsWith("INIT") || status.startsWith("RETR")) && _getSubmitThreadsCount() >= _MAXIMUM_NUMBER_OF_SIMULTANEOUS_INIT_JOB) {
              continue;
            }
            final String name = spool.getECUserName();
            final Integer count = _userCounts.get(name);
            // With the default of 20, a user who already has 20 live workers is skipped on this
            // pass; a user with no entry has none.
            if (count != null && _MAXIMUM_NUMBER_OF_SIMULTANEOUS_JOB_PER_USER > 0 && count.intValue() >= _MAXIMUM_NUMBER_OF_SIMULTANEOUS_JOB_PER_USER) {
              continue;
            }
            // The count is raised before the worker starts, matching the decrement in the worker's
            // finally block.
            _userCounts.put(name, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
            final UserThread thread = new UserThread(job);
            thread.setThreadNameAndCookie(null, name, "Job-" + job.getId(), null);
            thread.execute();
            _userThreads.put(_lastKey, thread);
          }
        }
      } catch (final Throwable t) {
        // A failure on one job is logged and the loop moves on to the next job.
        _log.warn("nextStep", t);
      }
    }
    // The same value is returned whatever the number of workers started.
    return 2;
  }

  private final class UserThread extends ThreadService.ConfigurableRunnable {
    private final Job _job;
    /**
     * Start time in milliseconds, used by getThreadList to show how long the worker has been
     * alive.
     */
    private final long _time;

    private UserThread(final Job job) {
      _time = System.currentTimeMillis();
      _job = job;
    }

    public boolean close() {
      return interrupt();
    }

    public void configurableRun() {
      final Spool spool = _job.getSpool();
      // The status is read once, so the branch follows the status when the worker runs; any status
      // other than INIT, RETR, WAIT or EXEC does nothing but still frees the slot.
      final String status = spool.getStatus();
      // Computed before the try so the finally block can remove the entry even when the work
      // throws.
      final String key = _getKey(_job);
      try {
        if (status.startsWith("INIT") || status.startsWith("RETR")) {
          _log.debug("submit(" + spool.getECUserName() + "): " + _job);
          JobManagement.submit(_job);
        } else if (status.startsWith("WAIT") || status.startsWith("EXEC")) {
          JobManagement.stat(_job);
        }
      } catch (final Throwable e) {
        _log.warn("Running UserThread " + spool.getECUserName() + " (" + _job.getId() + ")", e);
      } finally {
        synchronized(_userThreads) {
          _userThreads.remove(key);
          final String name = spool.getECUserName();
          final Integer count = _userCounts.get(name);
          // Removing the entry at 1 keeps _userCounts free of zero counts; a missing entry is
          // handled the same way.
          if (count == null || count.intValue() == 1) {
            _userCounts.remove(name);
          } else {
            _userCounts.put(name, Integer.valueOf(count.intValue() - 1));
          }
        }
      }
    }
  }
}
