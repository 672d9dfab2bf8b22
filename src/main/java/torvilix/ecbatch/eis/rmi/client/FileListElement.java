/*
 * Holds one listing entry as plain fields with getters and setters and no checks. Until set, name,
 * right, user and group are null, the size is "0" and the time is 0.
 */
package torvilix.ecbatch.eis.rmi.client;

import java.io.Serializable;

/**
 * A file or folder of a listing, as "ls -l" shows it.
 */
public class FileListElement implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _name;
  private boolean _directory = false;
  private String _right;
  private String _user;
  private String _group;
  /**
   * Kept as a string, so nothing here parses or bounds it; a caller that needs a number must parse
   * it and handle bad text.
   */
  private String _size = "0";
  /**
   * 0, the epoch, until setTime is called.
   */
  private long _time = 0;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public boolean isDirectory() {
    return _directory;
  }

  public void setDirectory(boolean directory) {
    _directory = directory;
  }

  /**
   * The permissions, as "-rw-r--r--".
   */
  public String getRight() {
    return _right;
  }

  public void setRight(String right) {
    _right = right;
  }

  public String getUser() {
    return _user;
  }

  public void setUser(String user) {
    _user = user;
  }

  public String getGroup() {
    return _group;
  }

  public void setGroup(String group) {
    _group = group;
  }

  /**
   * The size in bytes, in decimal.
   */
  public String getSize() {
    return _size;
  }

  public void setSize(String size) {
    _size = size;
  }

  /**
   * Last modified (milliseconds).
   */
  public long getTime() {
    return _time;
  }

  public void setTime(long time) {
    _time = time;
  }
}
