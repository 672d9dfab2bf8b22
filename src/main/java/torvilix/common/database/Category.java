/*
 * Names a category under a long id; CatUrl rows point to it through that id.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A category of web resources.
 */
public class Category implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Starts at 0 until it is set.
   */
  private long _id;
  private String _name;

  public long getId() {
    return _id;
  }

  public void setId(long value) {
    _id = value;
  }

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }
}
