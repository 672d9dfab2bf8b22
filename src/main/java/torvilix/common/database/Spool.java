/*
 * Keeps, as a serializable bean, the owner, status, scheduling, retry and mail fields that
 * Transfer reaches through its spool. Each getter returns its field and each setter stores its
 * argument as given, so the class itself checks no range and keeps no rule between fields.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * What jobs and transfers share: owner, status, dates, retries and mail options.
 */
public class Spool implements Serializable {
  /**
   * Fixed at 1, so Java serialization matches stored or sent forms to this class by this value;
   * changing it makes older serialized instances fail to load.
   */
  private static final long serialVersionUID = 1L;
  private int _id;
  private String _status;
  private String _comment;
  /**
   * Date and time are held apart as java.sql.Date and java.sql.Time, both null until set; a caller
   * needing one instant must combine the two itself.
   */
  private java.sql.Date _startDate;
  private java.sql.Time _startTime;
  private java.sql.Date _expiryDate;
  private java.sql.Time _expiryTime;
  /**
   * Only a flag: setting it to true removes nothing and blocks no setter.
   */
  private boolean _deleted;
  /**
   * The three retry ints are independent and start at 0; no setter compares retryDone with
   * retryCount, so any limit on retries is kept by the callers.
   */
  private int _retryDone;
  private int _retryCount;
  private int _retryFrequency;
  /**
   * A long with no unit fixed here; Transfer holds its own maximumDuration, and nothing links the
   * two values.
   */
  private long _maximumDuration;
  /**
   * The user's name and the ECUser object are set separately; setting one leaves the other
   * unchanged, so they can disagree unless callers set both.
   */
  private String _ECUserName;
  private ECUser _ECUser;
  private String _userMail;
  /**
   * All four mail flags default to false, so no mail option is on until a setter turns it on.
   */
  private boolean _mailOnStart;
  private boolean _mailOnEnd;
  private boolean _mailOnError;
  private boolean _mailOnRetry;
  /**
   * An int with no range check; 0 until set.
   */
  private int _priority;

  public int getId() {
    return _id;
  }

  public void setId(int value) {
    _id = value;
  }

  public String getStatus() {
    return _status;
  }

  public void setStatus(String value) {
    _status = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }

  public java.sql.Date getStartDate() {
    return _startDate;
  }

  public void setStartDate(java.sql.Date value) {
    _startDate = value;
  }

  public java.sql.Time getStartTime() {
    return _startTime;
  }

  public void setStartTime(java.sql.Time value) {
    _startTime = value;
  }

  public java.sql.Date getExpiryDate() {
    return _expiryDate;
  }

  public void setExpiryDate(java.sql.Date value) {
    _expiryDate = value;
  }

  public java.sql.Time getExpiryTime() {
    return _expiryTime;
  }

  public void setExpiryTime(java.sql.Time value) {
    _expiryTime = value;
  }

  public boolean getDeleted() {
    return _deleted;
  }

  public void setDeleted(boolean value) {
    _deleted = value;
  }

  public int getRetryDone() {
    return _retryDone;
  }

  public void setRetryDone(int value) {
    _retryDone = value;
  }

  public int getRetryCount() {
    return _retryCount;
  }

  public void setRetryCount(int value) {
    _retryCount = value;
  }

  public int getRetryFrequency() {
    return _retryFrequency;
  }

  public void setRetryFrequency(int value) {
    _retryFrequency = value;
  }

  public long getMaximumDuration() {
    return _maximumDuration;
  }

  public void setMaximumDuration(long value) {
    _maximumDuration = value;
  }

  public String getECUserName() {
    return _ECUserName;
  }

  public void setECUserName(String value) {
    _ECUserName = value;
  }

  public ECUser getECUser() {
    return _ECUser;
  }

  public void setECUser(ECUser value) {
    _ECUser = value;
  }

  public String getUserMail() {
    return _userMail;
  }

  public void setUserMail(String value) {
    _userMail = value;
  }

  public boolean getMailOnStart() {
    return _mailOnStart;
  }

  public void setMailOnStart(boolean value) {
    _mailOnStart = value;
  }

  public boolean getMailOnEnd() {
    return _mailOnEnd;
  }

  public void setMailOnEnd(boolean value) {
    _mailOnEnd = value;
  }

  public boolean getMailOnError() {
    return _mailOnError;
  }

  public void setMailOnError(boolean value) {
    _mailOnError = value;
  }

  public boolean getMailOnRetry() {
    return _mailOnRetry;
  }

  public void setMailOnRetry(boolean value) {
    _mailOnRetry = value;
  }

  public int getPriority() {
    return _priority;
  }

  public void setPriority(int value) {
    _priority = value;
  }
}
