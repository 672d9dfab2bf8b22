package torvilix.ecbatch.eis.rmi.job;

import torvilix.common.database.ECUser;
import torvilix.common.database.Job;
import torvilix.common.database.JobQueue;
import torvilix.common.database.JobStep;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.QueueListElement;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.SearchTerm;

/**
 * A batch system module, named by the class of a queue's module and created for each use. It
 * submits, deletes and follows jobs; it may also learn of them from the batch system's mails. The
 * environment ("A=1;B=2") is what the notifications received by a job give it.
 */
public abstract class JobInterface {
  private ECUser _ecuser = null;
  private String _environment = null;

  public abstract JobSubmit submit(Job job) throws EccmdException, IOException;

  public abstract void delete(Job job) throws EccmdException, IOException;

  /**
   * The state of a step, or null when the batch system tells nothing of it.
   */
  public abstract JobInfo getJobInfo(JobStep step) throws EccmdException, IOException;

  /**
   * The mails of the batch system that this module reads, or null when it reads none.
   */
  public abstract SearchTerm getSearchTerm();

  public abstract JobInfo getJobInfo(Message message) throws MessagingException, IOException;

  /**
   * Brings what the step's new state needs before it is applied (paths, ...).
   */
  public abstract void statusUpdate(JobInfo info, Job job, JobStep step) throws EccmdException, IOException;

  /**
   * Brings the job's files back once it has ended (clean: its last time).
   */
  public abstract void completed(Job job, boolean clean) throws EccmdException, IOException;

  public abstract QueueListElement[] getQueueList(JobQueue queue) throws EccmdException, IOException;

  public ECUser getECUser() {
    return _ecuser;
  }

  public void setECUser(final ECUser ecuser) {
    _ecuser = ecuser;
  }

  public String getEnvironment() {
    return _environment;
  }

  /**
   * Adds "A=1;B=2" settings to the environment (nothing for null).
   */
  public void addEnvironment(final String environment) {
    if (environment != null && environment.length() > 0) {
      _environment = _environment == null ? environment : _environment + ";" + environment;
    }
  }
}
