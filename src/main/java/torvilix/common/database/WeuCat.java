/*
 * Pairs a long category id with a String user id; it holds ids only, so finding the category or
 * user is left to callers.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A category granted to a web user.
 */
public class WeuCat implements Serializable {
  private static final long serialVersionUID = 1L;
  private long _categoryId;
  private String _userId;

  public long getCategoryId() {
    return _categoryId;
  }

  public void setCategoryId(long value) {
    _categoryId = value;
  }

  public String getUserId() {
    return _userId;
  }

  public void setUserId(String value) {
    _userId = value;
  }
}
