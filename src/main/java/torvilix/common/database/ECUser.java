/*
 * Describes a server user as a plain serializable record; ECcmdBase builds one inside a spool only
 * when the joined row has a uid.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A user of the server: login name, system account (uid, gid, home directory, shell) and comment.
 */
public class ECUser implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * When a spool's own user name is null, ECcmdBase writes this name in its place.
   */
  private String _name;
  /**
   * uid and gid are longs and are 0 until set.
   */
  private long _uid;
  private long _gid;
  private String _dir;
  private String _shell;
  private String _comment;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public long getUid() {
    return _uid;
  }

  public void setUid(long value) {
    _uid = value;
  }

  public long getGid() {
    return _gid;
  }

  public void setGid(long value) {
    _gid = value;
  }

  public String getDir() {
    return _dir;
  }

  public void setDir(String value) {
    _dir = value;
  }

  public String getShell() {
    return _shell;
  }

  public void setShell(String value) {
    _shell = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }
}
