package torvilix.common.database;

import java.io.Serializable;

/**
 * A transfer destination kept on a gateway.
 */
public class ECtransDestination implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _name;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }
}
