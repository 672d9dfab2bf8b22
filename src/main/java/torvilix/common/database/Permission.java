package torvilix.common.database;

import java.io.Serializable;

/**
 * A validity (days) given to one user for one operation, instead of the operation's own.
 */
public class Permission implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _ECUserName;
  private String _operationName;
  private int _validity;

  public String getECUserName() {
    return _ECUserName;
  }

  public void setECUserName(String value) {
    _ECUserName = value;
  }

  public String getOperationName() {
    return _operationName;
  }

  public void setOperationName(String value) {
    _operationName = value;
  }

  public int getValidity() {
    return _validity;
  }

  public void setValidity(int value) {
    _validity = value;
  }
}
