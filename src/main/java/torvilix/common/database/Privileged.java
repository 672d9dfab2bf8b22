package torvilix.common.database;

import java.io.Serializable;

/**
 * A user granted rights on a notification: subscribers (may subscribe jobs to it) and notify (may
 * send it).
 */
public class Privileged implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _notificationId;
  private String _ECUserName;
  private boolean _subscribers;
  private boolean _notify;

  public String getNotificationId() {
    return _notificationId;
  }

  public void setNotificationId(String value) {
    _notificationId = value;
  }

  public String getECUserName() {
    return _ECUserName;
  }

  public void setECUserName(String value) {
    _ECUserName = value;
  }

  public boolean getSubscribers() {
    return _subscribers;
  }

  public void setSubscribers(boolean value) {
    _subscribers = value;
  }

  public boolean getNotify() {
    return _notify;
  }

  public void setNotify(boolean value) {
    _notify = value;
  }
}
