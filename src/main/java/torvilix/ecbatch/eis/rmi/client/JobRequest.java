package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.technical.Cnf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A job to submit (or, with a job id, to submit again): script, queue, start date, life time,
 * retries, mails, notifications and the transfers of its output.
 */
public class JobRequest implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final String _DATE_FORMAT = "yyyy-MM-dd HH:mm";

  private String _jobId;
  private String _queue;
  private String _script;
  private boolean _manage = true;
  private String _batchStartingDate;
  private int _lifeTime = 0;
  private int _retryCount = 0;
  private int _retryFrequency = 0;
  private final long _maximumDuration = Cnf.durationAt("JobManagement", "jobMaximumDuration", 12L * 3600L * 1000L);
  private String _manPage;
  private String _name;
  private boolean _errToOut = false;
  private boolean _directives = true;
  private boolean _eraseScript = false;
  private boolean _complete = true;
  private boolean _renew = false;
  private String _userMailAdress;
  private boolean _mailOnStart = false;
  private boolean _mailOnEnd = false;
  private boolean _mailOnError = false;
  private boolean _mailOnRetry = false;
  private String[] _notificationIds = new String[0];
  private String _transferGateway;
  private String _transferRemote;
  private String _transferOutput;
  private String _transferError;
  private String _transferInput;
  private boolean _transferKeepInSpool = false;

  public JobRequest() {
  }

  /**
   * The job to submit again.
   */
  public JobRequest(String jobId) {
    _jobId = jobId;
  }

  /**
   * The fields of the job submission form: queue, jn (name), a (not before, in getDateFormat()),
   * lt (life time in days), rf (retry frequency in seconds), rc (retry count), mu (mail address),
   * manpage, and the ticked boxes nd (no directives), eo (stderr to stdout), mb, me, mf, mr (mail
   * at the beginning, end, failure, retry), ro (do not renew the subscriptions), notid.* (the
   * notifications). A box is ticked when present and not "false".
   */
  public JobRequest(Hashtable<String, String> params) {
    _queue = _value(params, "queue");
    _name = _value(params, "jn");
    _batchStartingDate = _value(params, "a");
    _lifeTime = _number(params, "lt", _lifeTime);
    _retryFrequency = _number(params, "rf", _retryFrequency);
    _retryCount = _number(params, "rc", _retryCount);
    _userMailAdress = _value(params, "mu");
    _manPage = _value(params, "manpage");
    _directives = !_ticked(params, "nd");
    _errToOut = _ticked(params, "eo");
    _mailOnStart = _ticked(params, "mb");
    _mailOnEnd = _ticked(params, "me");
    _mailOnError = _ticked(params, "mf");
    _mailOnRetry = _ticked(params, "mr");
    _renew = !_ticked(params, "ro");
    final List<String> ids = new ArrayList<>();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (entry.getKey().startsWith("notid.")) {
        ids.add(entry.getValue());
      }
    }
    _notificationIds = ids.toArray(new String[ids.size()]);
  }

  private static String _value(Hashtable<String, String> params, String key) {
    final String value = params.get(key);
    return value == null || value.length() == 0 ? null : value;
  }

  private static boolean _ticked(Hashtable<String, String> params, String key) {
    final String value = params.get(key);
    return value != null && !"false".equalsIgnoreCase(value);
  }

  private static int _number(Hashtable<String, String> params, String key, int defaultValue) {
    final String value = params.get(key);
    try {
      return value == null ? defaultValue : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * The pattern of getBatchStartingDate() (read in GMT).
   */
  public static String getDateFormat() {
    return _DATE_FORMAT;
  }

  public String getJobId() {
    return _jobId;
  }

  public String getQueue() {
    return _queue;
  }

  public void setQueue(String queue) {
    _queue = queue;
  }

  public String getScript() {
    return _script;
  }

  public void setScript(String script) {
    _script = script;
  }

  /**
   * True when the job files go to the user's directory as "job.[ioe]<id>", false when they go
   * beside the script.
   */
  public boolean getManage() {
    return _manage;
  }

  public void setManage(boolean manage) {
    _manage = manage;
  }

  public String getBatchStartingDate() {
    return _batchStartingDate;
  }

  public int getLifeTime() {
    return _lifeTime;
  }

  public void setLifeTime(int lifeTime) {
    _lifeTime = lifeTime;
  }

  public int getRetryCount() {
    return _retryCount;
  }

  public void setRetryCount(int retryCount) {
    _retryCount = retryCount;
  }

  public int getRetryFrequency() {
    return _retryFrequency;
  }

  public void setRetryFrequency(int retryFrequency) {
    _retryFrequency = retryFrequency;
  }

  /**
   * Milliseconds: [JobManagement] jobMaximumDuration.
   */
  public long getMaximumDuration() {
    return _maximumDuration;
  }

  public String getManPage() {
    return _manPage;
  }

  public void setManPage(String manPage) {
    _manPage = manPage;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public boolean getErrToOut() {
    return _errToOut;
  }

  public boolean containsDirectives() {
    return _directives;
  }

  public void containsDirectives(boolean directives) {
    _directives = directives;
  }

  public boolean eraseScript() {
    return _eraseScript;
  }

  public void eraseScript(boolean eraseScript) {
    _eraseScript = eraseScript;
  }

  public boolean isComplete() {
    return _complete;
  }

  public void isComplete(boolean complete) {
    _complete = complete;
  }

  public boolean getRenew() {
    return _renew;
  }

  public String getUserMailAdress() {
    return _userMailAdress;
  }

  public void setUserMailAdress(String userMailAdress) {
    _userMailAdress = userMailAdress;
  }

  public boolean sendMailWhenBeginsExecution() {
    return _mailOnStart;
  }

  public void sendMailWhenBeginsExecution(boolean mail) {
    _mailOnStart = mail;
  }

  public boolean sendMailWhenEndsExecution() {
    return _mailOnEnd;
  }

  public void sendMailWhenEndsExecution(boolean mail) {
    _mailOnEnd = mail;
  }

  public boolean sendMailWhenFailsExecution() {
    return _mailOnError;
  }

  public void sendMailWhenFailsExecution(boolean mail) {
    _mailOnError = mail;
  }

  public boolean getMailOnRetry() {
    return _mailOnRetry;
  }

  public void setMailOnRetry(boolean mailOnRetry) {
    _mailOnRetry = mailOnRetry;
  }

  public String[] getNotificationIds() {
    return _notificationIds;
  }

  public void setNotificationIds(String[] notificationIds) {
    _notificationIds = notificationIds;
  }

  public String getTransferGateway() {
    return _transferGateway;
  }

  public void setTransferGateway(String transferGateway) {
    _transferGateway = transferGateway;
  }

  public String getTransferRemote() {
    return _transferRemote;
  }

  public void setTransferRemote(String transferRemote) {
    _transferRemote = transferRemote;
  }

  /**
   * The target name of the output after the job, "" or "true" for the default name; null for no
   * transfer (as the next two).
   */
  public String getTransferOutput() {
    return _transferOutput;
  }

  public void setTransferOutput(String transferOutput) {
    _transferOutput = transferOutput;
  }

  public String getTransferError() {
    return _transferError;
  }

  public String getTransferInput() {
    return _transferInput;
  }

  public boolean getTransferKeepInSpool() {
    return _transferKeepInSpool;
  }

  public void setTransferKeepInSpool(boolean transferKeepInSpool) {
    _transferKeepInSpool = transferKeepInSpool;
  }
}
