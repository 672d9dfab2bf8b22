package torvilix.ecbatch.eis.rmi.job;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.Job;
import torvilix.common.database.JobStep;
import torvilix.common.database.Spool;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.ThreadService;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;

import java.io.IOException;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies the new states of jobs, from the scheduler's polls or from the batch system's mails read
 * in the [Mail] popUser mailbox (at [Mail] popHost, every [Mail] poll), and mails users through
 * the [Mail] smtpHost server. Without a popHost no mailbox is read; without an smtpHost no mail is
 * sent.
 */
public final class JobListener extends ThreadService.ConfigurableLoopRunnable {
  private static final Logger _log = LogManager.getLogger(JobListener.class);

  public JobListener() {
    setPause(Cnf.durationAt("Mail", "poll", 30000L));
  }

  private static Session _session(final String protocol) {
    final Properties properties = new Properties();
    properties.put("mail." + protocol + ".host", Cnf.at("Mail", "smtp".equals(protocol) ? "smtpHost" : "popHost", "localhost"));
    properties.put("mail." + protocol + ".port", Cnf.at("Mail", "smtp".equals(protocol) ? "smtpPort" : "popPort", "smtp".equals(protocol) ? "25" : "110"));
    return Session.getInstance(properties);
  }

  /**
   * Mails the job's owner, when the spool has an address, of a new status (the step's when given).
   */
  public void sendECaccessMessage(final Job job, final JobStep step, final String status, final String comment) {
    final Spool spool = job.getSpool();
    final String to = step != null && step.getUserMail() != null ? step.getUserMail() : spool.getUserMail();
    if (Cnf.at("Mail", "smtpHost") == null || to == null || to.trim().length() == 0) {
      _log.debug("No mail for job " + job.getId() + " (" + status + ")");
      return;
    }
    try {
      final MimeMessage message = new MimeMessage(_session("smtp"));
      message.setFrom(new InternetAddress(Cnf.at("Mail", "from", "torvilix@localhost")));
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      message.setSubject("Job " + job.getId() + (job.getName() != null ? " (" + job.getName() + ")" : "") + ": " + status);
      message.setText("Job " + job.getId() + (step != null ? " step " + step.getRealId() : "") + " of " + spool.getECUserName() + " in queue "
          + job.getJobQueueName() + " is " + status + (comment != null ? "\n\n" + comment : "") + "\n");
      Transport.send(message);
      _log.info("Mail sent to " + to + " for job " + job.getId() + " (" + status + ")");
    } catch (MessagingException e) {
      _log.warn("Can't mail " + to + " for job " + job.getId(), e);
    }
  }

  /**
   * Applies what the module tells of a step: the step's status, then the job's (DONE or STOP once
   * every step has ended, with its output files built, else EXEC or WAIT), with the mails asked
   * for.
   */
  public synchronized void updateJob(final JobInterface module, final JobInfo info, final Job job, final JobStep step)
      throws EccmdException, IOException, DataBaseException {
    final String status = info.getStatus();
    if (status == null || info.isStatus(step.getStatus())) {
      return;
    }
    _log.info("Job " + job.getId() + " step " + step.getRealId() + ": " + status + (info.getMessage() != null ? " (" + info.getMessage() + ")" : ""));
    module.statusUpdate(info, job, step);
    step.setStatus(status);
    _engine().getECcmdBase().update(step);
    final Spool spool = job.getSpool();
    if ("EXEC".equals(status) && !"EXEC".equals(spool.getStatus()) && spool.getMailOnStart()) {
      sendECaccessMessage(job, step, status, null);
    }
    if (JobManagement.allJobStepCompleted(job)) {
      boolean stopped = false;
      for (JobStep other : _engine().getECcmdBase().getJobSteps(job)) {
        stopped |= "STOP".equals(other.getStatus());
      }
      new JobManagement(spool.getECUser()).buildOutputFiles(job, false);
      spool.setStatus(stopped ? "STOP" : "DONE");
      if (stopped && spool.getMailOnError() || !stopped && spool.getMailOnEnd()) {
        sendECaccessMessage(job, null, spool.getStatus(), spool.getComment());
      }
    } else {
      spool.setStatus("EXEC".equals(status) || "EXEC".equals(spool.getStatus()) ? "EXEC" : "WAIT");
    }
    _engine().getECcmdBase().update(job);
  }

  private static EccmdEngine _engine() {
    return (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
  }

  /**
   * Reads the batch system's mails once: each mail a module knows updates its job's step, then is
   * deleted.
   */
  @Override
  public void configurableLoopRun() {
    if (Cnf.at("Mail", "popHost") == null) {
      return;
    }
    try {
      final Store store = _session("pop3").getStore("pop3");
      store.connect(Cnf.at("Mail", "popUser"), Cnf.at("Mail", "popPassword", ""));
      try {
        final Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_WRITE);
        try {
          for (JobInterface module : JobManagement.getJobInterfaces()) {
            final SearchTerm term = module.getSearchTerm();
            for (Message message : term == null ? new Message[0] : inbox.search(term)) {
              _read(module, message);
              message.setFlag(Flags.Flag.DELETED, true);
            }
          }
        } finally {
          inbox.close(true);
        }
      } finally {
        store.close();
      }
    } catch (MessagingException e) {
      _log.warn("Reading the mailbox of " + Cnf.at("Mail", "popUser"), e);
    }
  }

  private void _read(final JobInterface module, final Message message) {
    try {
      final JobInfo info = module.getJobInfo(message);
      final Job job = JobManagement.getJob(module, info.getRealId());
      final JobStep step = job == null ? null : JobManagement.getJobStep(job, info.getStepRealId());
      if (step != null) {
        updateJob(module, info, job, step);
      } else {
        _log.debug("No job step for " + info);
      }
    } catch (Exception e) {
      _log.warn("Mail not applied", e);
    }
  }
}
