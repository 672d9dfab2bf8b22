/*
 * Stores a notification as a serializable bean: its text id, name, comment, public flag and a user
 * name, all set and read back unchanged.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A notification users subscribe jobs to.
 */
public class Notification implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * A String, unlike the int ids of jobs and steps.
   */
  private String _id;
  private String _name;
  private String _comment;
  /**
   * Starts false, so a notification is not public until setPublic(true) is called.
   */
  private boolean _public;
  private String _ECUserName;

  public String getId() {
    return _id;
  }

  public void setId(String value) {
    _id = value;
  }

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }

  public boolean getPublic() {
    return _public;
  }

  public void setPublic(boolean value) {
    _public = value;
  }

  public String getECUserName() {
    return _ECUserName;
  }

  public void setECUserName(String value) {
    _ECUserName = value;
  }
}
