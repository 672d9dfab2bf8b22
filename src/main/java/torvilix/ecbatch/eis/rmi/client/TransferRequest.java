/*
 * Carries a user's transfer settings from client to server over RMI as a serializable bean;
 * setters store and getters return fields unchanged. The static is-methods classify an
 * if-target-exists code without needing an instance. Unset values take two forms: the start date
 * and time use -1 and the duration 0, while life time, retry count, retry frequency and priority
 * are Integer objects left null, so the receiver can tell "not given" from any number.
 */
package torvilix.ecbatch.eis.rmi.client;

import java.io.Serializable;

/**
 * A file transfer to spool: source, target and where it goes (gateway and remote identifier), what
 * to do if the target exists, mails, retries and life time.
 */
public class TransferRequest implements Serializable {
  /**
   * Fixed so that client and server builds agree on the serialized form while the fields match.
   */
  private static final long serialVersionUID = 1L;

  /**
   * If the target exists: the codes, in the order the forms offer them.
   */
  public static final int REJECT = 0;
  /**
   * The four codes run 0 to 3 without gaps, so a form can use an option's index directly as the
   * code.
   */
  public static final int APPEND = 1;
  public static final int RESUME = 2;
  public static final int OVERWRITE = 3;

  private String _source;
  private String _target;
  private String _original;
  private String _gateway;
  private String _remote;
  private boolean _deleteOriginal = false;
  private boolean _keepInSpool = false;
  /**
   * A new request starts at REJECT, which is also what isReject reports for any unknown code.
   */
  private int _ifTargetExist = REJECT;
  private String _userMail;
  /**
   * The four mail flags are independent and all start false, so no mail is asked for unless a flag
   * is set.
   */
  private boolean _mailOnStart = false;
  private boolean _mailOnEnd = false;
  private boolean _mailOnError = false;
  private boolean _mailOnRetry = false;
  /**
   * Date and time are kept apart and both start at -1 when not given.
   */
  private long _startDate = -1;
  private long _startTime = -1;
  /**
   * Starts at 0 until set.
   */
  private long _maximumDuration = 0;
  private Integer _lifeTime;
  private Integer _retryCount;
  private Integer _retryFrequency;
  private Integer _priority;

  /**
   * The fallback case: true for 0 and for any code outside 1 to 3. For example, 7 or -1 fails all
   * three other tests and so counts as reject. Every int is therefore exactly one of the four
   * kinds.
   */
  public static boolean isReject(int ifTargetExist) {
    return !isAppend(ifTargetExist) && !isResume(ifTargetExist) && !isOverwrite(ifTargetExist);
  }

  public static boolean isAppend(int ifTargetExist) {
    return ifTargetExist == APPEND;
  }

  public static boolean isResume(int ifTargetExist) {
    return ifTargetExist == RESUME;
  }

  public static boolean isOverwrite(int ifTargetExist) {
    return ifTargetExist == OVERWRITE;
  }

  public String getSource() {
    return _source;
  }

  public void setSource(String source) {
    _source = source;
  }

  public String getTarget() {
    return _target;
  }

  public void setTarget(String target) {
    _target = target;
  }

  /**
   * The name the user gave the source, when the source is a copy in the spool.
   */
  public String getOriginal() {
    return _original;
  }

  public void setOriginal(String original) {
    _original = original;
  }

  public String getGateway() {
    return _gateway;
  }

  public void setGateway(String gateway) {
    _gateway = gateway;
  }

  public String getRemote() {
    return _remote;
  }

  public void setRemote(String remote) {
    _remote = remote;
  }

  public boolean getDeleteOriginal() {
    return _deleteOriginal;
  }

  public void setDeleteOriginal(boolean deleteOriginal) {
    _deleteOriginal = deleteOriginal;
  }

  public boolean getKeepInSpool() {
    return _keepInSpool;
  }

  public void setKeepInSpool(boolean keepInSpool) {
    _keepInSpool = keepInSpool;
  }

  public int getIfTargetExist() {
    return _ifTargetExist;
  }

  /**
   * Stores any int without checking it; read it back through the static is-methods so that an
   * out-of-range code is treated as reject.
   */
  public void setIfTargetExist(int ifTargetExist) {
    _ifTargetExist = ifTargetExist;
  }

  public String getUserMail() {
    return _userMail;
  }

  public void setUserMail(String userMail) {
    _userMail = userMail;
  }

  public boolean getMailOnStart() {
    return _mailOnStart;
  }

  public void setMailOnStart(boolean mailOnStart) {
    _mailOnStart = mailOnStart;
  }

  public boolean getMailOnEnd() {
    return _mailOnEnd;
  }

  public void setMailOnEnd(boolean mailOnEnd) {
    _mailOnEnd = mailOnEnd;
  }

  public boolean getMailOnError() {
    return _mailOnError;
  }

  public void setMailOnError(boolean mailOnError) {
    _mailOnError = mailOnError;
  }

  public boolean getMailOnRetry() {
    return _mailOnRetry;
  }

  public void setMailOnRetry(boolean mailOnRetry) {
    _mailOnRetry = mailOnRetry;
  }

  /**
   * Not before this date (milliseconds), -1 when not given.
   */
  public long getStartDate() {
    return _startDate;
  }

  public void setStartDate(long startDate) {
    _startDate = startDate;
  }

  public void setStartTime(long startTime) {
    _startTime = startTime;
  }

  public long getMaximumDuration() {
    return _maximumDuration;
  }

  public void setMaximumDuration(long maximumDuration) {
    _maximumDuration = maximumDuration;
  }

  /**
   * Days, null when not given (as the next three).
   */
  public Integer getLifeTime() {
    return _lifeTime;
  }

  public void setLifeTime(Integer lifeTime) {
    _lifeTime = lifeTime;
  }

  public Integer getRetryCount() {
    return _retryCount;
  }

  public void setRetryCount(Integer retryCount) {
    _retryCount = retryCount;
  }

  /**
   * Seconds.
   */
  public Integer getRetryFrequency() {
    return _retryFrequency;
  }

  public void setRetryFrequency(Integer retryFrequency) {
    _retryFrequency = retryFrequency;
  }

  /**
   * 0-99.
   */
  public Integer getPriority() {
    return _priority;
  }

  /**
   * Stores any value, null included, without checking it against the 0-99 range.
   */
  public void setPriority(Integer priority) {
    _priority = priority;
  }
}
