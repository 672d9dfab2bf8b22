package torvilix.common.database;

import java.io.Serializable;

/**
 * A user association kept on a gateway.
 */
public class MSUser implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _name;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }
}
