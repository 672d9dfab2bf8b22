/*
 * Drives one user's transfers through the spool: spool stores a Spool row and a Transfer row
 * linked to it, init copies the source to the per-transfer file that _spoolFile names, and perform
 * hands that copy to a module chosen from the configured class list while a shared timer polls it.
 * The engine, its database and the timer are static and shared by every instance; each instance
 * carries only the login and that login's file manager. Every status change is written back to the
 * database, and init and perform reread the transfer through _deleted first, because the Transfer
 * they are given may have been read before a delete.
 */
package torvilix.ecbatch.eis.rmi.transfer;

import torvilix.common.database.DataBase;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECcmdBase;
import torvilix.common.database.Job;
import torvilix.common.database.Spool;
import torvilix.common.database.Transfer;
import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.client.ECtransOptions;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.TransferRequest;
import torvilix.ecbatch.eis.rmi.client.TransferResult;
import torvilix.ecbatch.eis.rmi.eccmd.EccmdEngine;
import torvilix.ecbatch.eis.rmi.file.ECcmdFile;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The file transfers of one user to the gateways. A spooled transfer is INIT; init copies its
 * source into the user's directory (ect.i<id>), once the job whose file it sends has ended, and
 * makes it WAIT; perform sends that copy through the TransferInterface module in charge of the
 * gateway (the classes of [Transfer] modules): DONE, else RETR until its retries are spent, then
 * STOP.
 */
public final class TransferManagement {
  private static final Logger _log = LogManager.getLogger(TransferManagement.class);
  /**
   * Looked up once, when the class loads; every instance reaches the engine and its database
   * through these static fields.
   */
  private static final EccmdEngine _eccmd = (EccmdEngine) StarterServer.getInstance(EccmdEngine.class);
  private static final ECcmdBase _dataBase = _eccmd.getECcmdBase();
  /**
   * Matches a whole file name such as "job.o1234", capturing the job id "1234"; init uses it to
   * hold back a transfer of a job's i, o or e file.
   */
  private static final Pattern _JOB_FILE = Pattern.compile("job\\.[ioe](\\d+)");
  /**
   * A daemon timer, so it never keeps the JVM running by itself; its single thread runs the watch
   * of every perform in progress, one after another.
   */
  private static final Timer _timer = new Timer("TransferChecks", true);
  private final ECUser _login;
  /**
   * The user's file manager: it gives the user directory and resolves and deletes every path this
   * class touches.
   */
  private final ECcmdFile _fm;

  public TransferManagement(final ECUser login) throws EccmdException {
    _login = login;
    _fm = _eccmd.getFromRepository(login, ECcmdFile.class);
  }

  /**
   * Transfers left sending when the server stopped are sent again.
   */
  public static void markInterruptedTransfers() {
    _log.info("Interrupted transfers: " + _dataBase.markInterruptedTransfers());
  }

  /**
   * At most count transfers to init or send, once their start is past (not before, retry).
   */
  public static Transfer[] getInitOrWaitTransfers(final int count) {
    return _dataBase.getInitOrWaitTransfers(count);
  }

  public static Transfer getTransfer(final String id) throws DataBaseException {
    return _dataBase.getTransfer(id);
  }

  /**
   * Gives the transfer only when its spool belongs to this login; an unknown id and another user's
   * id raise the same "not found" error, so the caller cannot tell them apart.
   */
  private Transfer _owned(final String id) throws DataBaseException, EccmdException {
    final Transfer transfer = getTransfer(id);
    if (transfer == null || !_login.getName().equals(transfer.getSpool().getECUserName())) {
      throw new EccmdException("Transfer " + id + " not found");
    }
    return transfer;
  }

  /**
   * The name is appended to the user directory without a separator, so that directory has to end
   * with one: "/home/u/" and id 42 give "/home/u/ect.i42".
   */
  private File _spoolFile(final Transfer transfer) {
    return new File(_fm.getUserDir() + "ect.i" + transfer.getId());
  }

  /**
   * Spools a transfer of a file of the user's domains; gives its id.
   */
  public String spool(final TransferRequest request) throws DataBaseException, EccmdException, IOException {
    // Only gateway, remote and target are required here; the source is checked nowhere in this
    // method.
    if (request.getGateway() == null || request.getRemote() == null || request.getTarget() == null) {
      throw new EccmdException("Transfer needs a gateway, a destination and a target");
    }
    final long now = System.currentTimeMillis();
    // A start date of zero or less means now.
    final long start = request.getStartDate() > 0 ? request.getStartDate() : now;
    final Spool spool = new Spool();
    spool.setECUser(_login);
    spool.setECUserName(_login.getName());
    spool.setStatus("INIT");
    spool.setStartDate(new Date(start));
    spool.setStartTime(new Time(start));
    // The lifetime is in days, and the long constant keeps the product in long arithmetic: with 7
    // days the expiry is start + 604800000 ms, with no int overflow.
    final long expiry = start + 86400000L * _or(request.getLifeTime(), Cnf.at("Transfer", "lifeTime", 7));
    spool.setExpiryDate(new Date(expiry));
    spool.setExpiryTime(new Time(expiry));
    // Each request setting wins when not null; otherwise the value Cnf gives for the [Transfer]
    // key is used, with the number shown passed as its default.
    spool.setRetryCount(_or(request.getRetryCount(), Cnf.at("Transfer", "retryCount", 5)));
    spool.setRetryFrequency(_or(request.getRetryFrequency(), Cnf.at("Transfer", "retryFrequency", 600)));
    spool.setPriority(_or(request.getPriority(), Cnf.at("Transfer", "priority", 99)));
    spool.setMaximumDuration(request.getMaximumDuration());
    spool.setUserMail(request.getUserMail());
    spool.setMailOnStart(request.getMailOnStart());
    spool.setMailOnEnd(request.getMailOnEnd());
    spool.setMailOnError(request.getMailOnError());
    spool.setMailOnRetry(request.getMailOnRetry());
    final Transfer transfer = new Transfer();
    transfer.setSource(_fm.toRealPath(request.getSource(), false)[0]);
    transfer.setOriginal(request.getOriginal());
    transfer.setTarget(request.getTarget());
    transfer.setGateway(request.getGateway());
    transfer.setRemote(request.getRemote());
    transfer.setIfTargetExist(request.getIfTargetExist());
    transfer.setDeleteOriginal(request.getDeleteOriginal());
    // Stored as 2 or 0; perform and _toResult test for 2, so any other value means the copy is not
    // kept.
    transfer.setKeepInSpool(request.getKeepInSpool() ? 2 : 0);
    transfer.setMaximumDuration(request.getMaximumDuration());
    // The spool is inserted before the transfer that refers to it, and the id logged and returned
    // is read after the transfer's own insert.
    _dataBase.insert(spool, true);
    transfer.setSpool(spool);
    _dataBase.insert(transfer, true);
    _log.info("Transfer " + transfer.getId() + " spooled for " + _login.getName() + " to " + transfer.getRemote() + "@" + transfer.getGateway());
    return String.valueOf(transfer.getId());
  }

  /**
   * Unboxes the value, falling back to the default on null.
   */
  private static int _or(final Integer value, final int defaultValue) {
    return value != null ? value : defaultValue;
  }

  public String[] getTransferIdsForJob(final String jobId) throws DataBaseException {
    return _dataBase.getTransferIdsForJob(jobId, _login.getName());
  }

  public TransferResult get(final String id) throws DataBaseException, EccmdException, ParseException {
    return _toResult(_owned(id));
  }

  /**
   * A ParseException from any one transfer ends the whole listing.
   */
  public TransferResult[] list() throws DataBaseException, ParseException {
    final List<TransferResult> list = new ArrayList<>();
    for (Transfer transfer : _dataBase.getTransfers(_login.getName())) {
      list.add(_toResult(transfer));
    }
    return list.toArray(new TransferResult[0]);
  }

  private TransferResult _toResult(final Transfer transfer) throws ParseException {
    final Spool spool = transfer.getSpool();
    final TransferResult result = new TransferResult();
    final File copy = _spoolFile(transfer);
    final int mode = transfer.getIfTargetExist();
    result.setCopyId(String.valueOf(transfer.getId()));
    result.setUid(transfer.getRemote());
    result.setHost(transfer.getGateway());
    // A deleted transfer keeps its status with "/DELETED" appended, e.g. "DONE/DELETED".
    result.setStatus(spool.getStatus() + (spool.getDeleted() ? "/DELETED" : ""));
    // The mode is the first of overwrite, resume and append that the flags report, else reject;
    // unset mail fields print as "null", and source= is added only when an original is recorded.
    result.setOption((TransferRequest.isOverwrite(mode) ? "overwrite" : TransferRequest.isResume(mode) ? "resume" : TransferRequest.isAppend(mode)
        ? "append" : "reject") + ";mailto=" + spool.getUserMail() + ";onstart=" + spool.getMailOnStart() + ";onsuccess=" + spool.getMailOnEnd()
        + ";onfailure=" + spool.getMailOnError() + ";onretry=" + spool.getMailOnRetry() + ";retryFrequency=" + spool.getRetryFrequency()
        + ";retryCount=" + spool.getRetryCount() + ";priority=" + spool.getPriority() + (transfer.getOriginal() != null ? ";source=" + transfer.getOriginal() : ""));
    result.setDateTime(DataBase.getTime(spool.getStartDate(), spool.getStartTime()));
    result.setSource(transfer.getSource());
    result.setTarget(transfer.getTarget());
    // The size of the spooled copy once init has made it, else of the source; File.length gives 0
    // for a file that is not there.
    result.setSize(copy.exists() ? copy.length() : new File(transfer.getSource()).length());
    // Only a STOP or RETR status reports the comment as the error.
    result.setErr(spool.getStatus().matches("STOP|RETR") ? spool.getComment() : null);
    result.setComment(spool.getComment());
    result.setKeep(transfer.getKeepInSpool() == 2);
    result.setTryDone(spool.getRetryDone());
    // Counts the first attempt as well: a retry count of 5 gives 6 tries.
    result.setTryCount(spool.getRetryCount() + 1);
    return result;
  }

  /**
   * Deletes a transfer: it is marked deleted, stopped if it is being sent, and its copy goes.
   */
  public void delete(final String id) throws DataBaseException, EccmdException, IOException {
    // The deleted flag is saved before the scheduler is told, so a perform already under way finds
    // it through _deleted and keeps it when it saves.
    final Transfer transfer = _owned(id);
    transfer.getSpool().setDeleted(true);
    _dataBase.update(transfer.getSpool());
    ((TransferScheduler) StarterServer.getInstance(TransferScheduler.class)).cancel(transfer);
    // The spooled copy is removed last; the transfer's row stays, only flagged.
    _fm.delete(new String[] { _spoolFile(transfer).getPath() }, false);
  }

  /**
   * Spools a transfer again, with the settings given (null ones keep the transfer's); the options
   * string sets the mails, retries and if-target-exists mode.
   */
  public void retry(final String id, final String source, final String target, final String remote, final Boolean keep,
      final Long notBefore, final String gateway, final String options) throws DataBaseException, EccmdException, IOException {
    final Transfer transfer = _owned(id);
    final Spool spool = transfer.getSpool();
    // A new source makes the old copy stale, so it is deleted, and the existence test below then
    // puts the transfer back to INIT for init to copy the new source.
    if (source != null) {
      transfer.setSource(_fm.toRealPath(source, false)[0]);
      _fm.delete(new String[] { _spoolFile(transfer).getPath() }, false);
    }
    transfer.setTarget(target != null ? target : transfer.getTarget());
    transfer.setRemote(remote != null ? remote : transfer.getRemote());
    transfer.setGateway(gateway != null ? gateway : transfer.getGateway());
    if (keep != null) {
      transfer.setKeepInSpool(keep ? 2 : 0);
    }
    // The options are parsed into a fresh request: the mail flags and the if-target-exists mode
    // are always replaced by what it holds, even when the string leaves them out, while the
    // address, retries, priority and original change only when given.
    if (options != null) {
      final TransferRequest request = new TransferRequest();
      new ECtransOptions(options).update(request);
      transfer.setIfTargetExist(request.getIfTargetExist());
      spool.setMailOnStart(request.getMailOnStart());
      spool.setMailOnEnd(request.getMailOnEnd());
      spool.setMailOnError(request.getMailOnError());
      spool.setMailOnRetry(request.getMailOnRetry());
      spool.setUserMail(request.getUserMail() != null ? request.getUserMail() : spool.getUserMail());
      spool.setRetryCount(_or(request.getRetryCount(), spool.getRetryCount()));
      spool.setRetryFrequency(_or(request.getRetryFrequency(), spool.getRetryFrequency()));
      spool.setPriority(_or(request.getPriority(), spool.getPriority()));
      transfer.setOriginal(request.getOriginal() != null ? request.getOriginal() : transfer.getOriginal());
    }
    // Without notBefore the transfer is due at once.
    final long start = notBefore != null ? notBefore : System.currentTimeMillis();
    spool.setStartDate(new Date(start));
    spool.setStartTime(new Time(start));
    // A copy still in the spool skips init: WAIT sends it as it is, while INIT copies the source
    // again.
    spool.setStatus(_spoolFile(transfer).exists() ? "WAIT" : "INIT");
    // Retries start over, the last error is cleared and a deleted transfer is undeleted.
    spool.setRetryDone(0);
    spool.setComment(null);
    spool.setDeleted(false);
    _dataBase.update(transfer);
  }

  /**
   * Copies the source into the spool once it is there to send (a job's file once the job has
   * ended): the transfer is then WAIT, or STOP when the source is missing.
   */
  public void init(final Transfer transfer) throws DataBaseException, IOException {
    final Spool spool = transfer.getSpool();
    // Reread rather than taken from the argument, since a delete may have come after the transfer
    // was read.
    if (_deleted(transfer)) {
      return;
    }
    final File source = new File(transfer.getSource());
    final Matcher matcher = _JOB_FILE.matcher(source.getName());
    // Only a job file inside the user's own directory is held back: "job.o1234" waits while job
    // 1234 exists, is not deleted and is neither DONE nor STOP. Returning without an update leaves
    // the transfer INIT, so it is picked up again later.
    if (matcher.matches() && source.getPath().startsWith(_fm.getUserDir())) {
      final Job job = _dataBase.getJob(matcher.group(1));
      if (job != null && !job.getSpool().getDeleted() && !job.getSpool().getStatus().matches("DONE|STOP")) {
        _log.debug("Transfer " + transfer.getId() + " waits for job " + job.getId());
        return;
      }
    }
    // A missing source stops the transfer at once; it is not retried.
    if (!source.isFile()) {
      spool.setStatus("STOP");
      spool.setComment("Source not found: " + transfer.getSource());
    } else {
      // If the copy throws, no status is saved and the transfer stays INIT.
      ECcmdFile.copy(source, _spoolFile(transfer), _login);
      spool.setStatus("WAIT");
    }
    _dataBase.update(spool);
  }

  /**
   * Sends the spooled copy through the module in charge of the gateway.
   */
  public void perform(final Transfer transfer) throws DataBaseException, IOException {
    final Spool spool = transfer.getSpool();
    final TransferRequest request = new TransferRequest();
    // The module is given the spooled copy, never the transfer's own source.
    request.setSource(_spoolFile(transfer).getPath());
    request.setTarget(transfer.getTarget());
    request.setGateway(transfer.getGateway());
    request.setRemote(transfer.getRemote());
    request.setIfTargetExist(transfer.getIfTargetExist());
    request.setMaximumDuration(transfer.getMaximumDuration());
    // EXEC is set before anything is sent; when the transfer was deleted or tryUpdate returns
    // false, the method returns without sending.
    spool.setStatus("EXEC");
    if (_deleted(transfer) || !_dataBase.tryUpdate(spool)) {
      return;
    }
    TimerTask watch = null;
    try {
      // Finding or creating the module can fail too; that failure reaches the catch below like a
      // failed send and follows the same retry rules.
      final TransferInterface module = _getModule(transfer.getGateway());
      module.setId(String.valueOf(transfer.getId()));
      // Runs in the timer thread 10 s after scheduling and then every 10 s while the send lasts;
      // any exception from check cancels the module with its message.
      watch = new TimerTask() {
        @Override
        public void run() {
          try {
            module.check();
          } catch (Exception e) {
            _log.warn("Transfer " + transfer.getId() + " (" + module.getStatus() + "): " + e.getMessage());
            module.cancel(e.getMessage());
          }
        }
      };
      _timer.schedule(watch, 10000, 10000);
      // Blocks this thread until the module returns or throws.
      module.perform(request, _login);
      spool.setStatus("DONE");
      spool.setComment("Transfer completed");
      // The spooled copy is removed unless keepInSpool is 2; the original is removed only when
      // asked for and recorded.
      if (transfer.getKeepInSpool() != 2) {
        _fm.delete(new String[] { request.getSource() }, false);
      }
      if (transfer.getDeleteOriginal() && transfer.getOriginal() != null) {
        _fm.delete(new String[] { transfer.getOriginal() }, false);
      }
    } catch (Exception e) {
      _log.warn("Transfer " + transfer.getId() + " to " + transfer.getGateway() + " failed", e);
      final String message = e instanceof EccmdException ? ((EccmdException) e).getOriginalMessage() : e.getMessage();
      spool.setComment(message);
      if (spool.getRetryDone() < spool.getRetryCount()) {
        // Seconds become milliseconds in long arithmetic.
        final long start = System.currentTimeMillis() + spool.getRetryFrequency() * 1000L;
        spool.setRetryDone(spool.getRetryDone() + 1);
        spool.setStatus("RETR");
        spool.setStartDate(new Date(start));
        spool.setStartTime(new Time(start));
      } else {
        spool.setStatus("STOP");
      }
    } finally {
      // Cancelled on every path, so no check runs once the send has ended.
      if (watch != null) {
        watch.cancel();
      }
    }
    // Reread so that a delete made during the send is kept rather than cleared by this save.
    spool.setDeleted(_deleted(transfer));
    _dataBase.tryUpdate(spool);
    _log.info("Transfer " + transfer.getId() + ": " + spool.getStatus() + " (" + spool.getComment() + ")");
  }

  /**
   * Whether the transfer was deleted (or is gone) since it was read: the scheduler's copy of it
   * may be older than a delete.
   */
  private static boolean _deleted(final Transfer transfer) throws DataBaseException {
    // A transfer no longer in the database counts as deleted.
    final Transfer current = getTransfer(String.valueOf(transfer.getId()));
    return current == null || current.getSpool().getDeleted();
  }

  /**
   * A new instance of the first module in charge of the gateway.
   */
  private static TransferInterface _getModule(final String gateway) throws EccmdException, ReflectiveOperationException {
    // Classes are tried in their configured order, with a fresh instance each time, so every
    // module needs a no-argument constructor callable from here and no module state carries over
    // between transfers; reflection errors go to the caller.
    for (String name : Cnf.listAt("Transfer", "modules")) {
      final TransferInterface module = (TransferInterface) Class.forName(name).getDeclaredConstructor().newInstance();
      if (module.isInChargeOf(gateway)) {
        return module;
      }
    }
    throw new EccmdException("No transfer module for gateway " + gateway);
  }
}
