/*
 * Holds a web user as a String id and a name, both null until set, with no check on either.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A web user.
 */
public class WebUser implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _id;
  private String _name;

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
}
