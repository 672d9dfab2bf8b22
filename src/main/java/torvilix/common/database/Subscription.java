/*
 * Links a job to a notification and to the reception that released it, as plain serializable
 * fields. Each id is stored beside its object, and setting one never sets the other.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A job subscribed to a notification (notificationId null once cleared), and the reception that released it (receptionId null while in standby).
 */
public class Subscription implements Serializable {
  private static final long serialVersionUID = 1L;
  private int _id;
  /**
   * The int id defaults to 0 and the Job object to null; setJobId does not load or clear the Job.
   */
  private int _jobId;
  private Job _job;
  /**
   * The notification and reception ids are Strings, so they can be null; the job id is an int and
   * cannot.
   */
  private String _notificationId;
  private Notification _notification;
  private String _receptionId;
  private Reception _reception;
  /**
   * Both flags are stored as given and default to false; nothing here renews a subscription or
   * repeats it.
   */
  private boolean _periodic;
  private boolean _renewed;

  public int getId() {
    return _id;
  }

  public void setId(int value) {
    _id = value;
  }

  public int getJobId() {
    return _jobId;
  }

  public void setJobId(int value) {
    _jobId = value;
  }

  public Job getJob() {
    return _job;
  }

  public void setJob(Job value) {
    _job = value;
  }

  public String getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(String value) {
    _notificationId = value;
  }

  public Notification getNotification() {
    return _notification;
  }

  public void setNotification(Notification value) {
    _notification = value;
  }

  public String getReceptionId() {
    return _receptionId;
  }

  public void setReceptionId(String value) {
    _receptionId = value;
  }

  public Reception getReception() {
    return _reception;
  }

  public void setReception(Reception value) {
    _reception = value;
  }

  public boolean getPeriodic() {
    return _periodic;
  }

  public void setPeriodic(boolean value) {
    _periodic = value;
  }

  public boolean getRenewed() {
    return _renewed;
  }

  public void setRenewed(boolean value) {
    _renewed = value;
  }
}
