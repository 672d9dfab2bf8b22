package torvilix.common.database;

import java.io.Serializable;

/**
 * An operation a session may run, and for how many days after login (validity).
 */
public class Operation implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _name;
  private int _validity;
  private String _comment;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public int getValidity() {
    return _validity;
  }

  public void setValidity(int value) {
    _validity = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }
}
