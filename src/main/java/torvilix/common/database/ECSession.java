/*
 * Holds a login session row: token, user, creation date and time, profile, root and comment.
 * ECcmdBase inserts the row and removes it by the token.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A login session, found again by its token.
 */
public class ECSession implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * ECcmdBase.insert(session, true) sets this to 48 hex digits made from 24 random bytes.
   */
  private String _token;
  /**
   * Only this name is written to ECU_NAME, so setting _ECUser alone stores no user.
   */
  private String _ECUserName;
  private ECUser _ECUser;
  /**
   * If date or time is null on insert, ECcmdBase writes the current time in its place.
   */
  private java.sql.Date _date;
  private java.sql.Time _time;
  private String _profile;
  private String _root;
  private String _comment;

  public String getToken() {
    return _token;
  }

  public void setToken(String value) {
    _token = value;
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

  public java.sql.Date getDate() {
    return _date;
  }

  public void setDate(java.sql.Date value) {
    _date = value;
  }

  public java.sql.Time getTime() {
    return _time;
  }

  public void setTime(java.sql.Time value) {
    _time = value;
  }

  public String getProfile() {
    return _profile;
  }

  public void setProfile(String value) {
    _profile = value;
  }

  public String getRoot() {
    return _root;
  }

  public void setRoot(String value) {
    _root = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }
}
