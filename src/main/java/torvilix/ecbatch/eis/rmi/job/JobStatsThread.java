/*
 * Caches the number of jobs JobManagement reports for each job queue and status, in a loop with a
 * pause of 30000 ms. configurableLoopRun re-queries INIT, WAIT, EXEC, DONE and STOP for every
 * queue. getCount serves the cached value and queries only on a miss.
 */
package torvilix.ecbatch.eis.rmi.job;

import torvilix.common.database.JobQueue;
import torvilix.common.technical.ThreadService;

import java.util.Hashtable;

/**
 * Maintains the number of jobs in each queue for each possible status.
 */
public final class JobStatsThread extends ThreadService.ConfigurableLoopRunnable {
  private final Hashtable<String, Hashtable<String, Integer>> _queues = new Hashtable<String, Hashtable<String, Integer>>();

  public JobStatsThread() {
    setPause(30000L);
  }

  private Integer _get(final String queueName, final String status, final boolean update) {
    Hashtable<String, Integer> states = _queues.get(queueName);
    if (states == null) {
      _queues.put(queueName, states = new Hashtable<String, Integer>());
    }
    Integer count = states.get(status);
    // With update false a cached count is returned as is, so a status outside the five refreshed
    // ones is fetched on first request and then kept.
    if (update || count == null) {
      states.put(status, count = JobManagement.getJobsCountInState(queueName, status));
    }
    return count;
  }

  int getCount(final String queueName, final String status) {
    return _get(queueName, status, false);
  }

  public void configurableLoopRun() {
    final JobQueue queues[] = JobManagement.getJobQueues();
    for (final JobQueue queue : queues) {
      _get(queue.getName(), "INIT", true);
      _get(queue.getName(), "WAIT", true);
      _get(queue.getName(), "EXEC", true);
      _get(queue.getName(), "DONE", true);
      _get(queue.getName(), "STOP", true);
    }
  }
}
