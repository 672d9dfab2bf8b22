package torvilix.common.database;

import java.io.Serializable;

/**
 * A notification received: the environment ("A=1;B=2") it passes to the jobs.
 */
public class Reception implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _id;
  private String _environment;

  public String getId() {
    return _id;
  }

  public void setId(String value) {
    _id = value;
  }

  public String getEnvironment() {
    return _environment;
  }

  public void setEnvironment(String value) {
    _environment = value;
  }
}
