/*
 * Links a URL id string to a category through the category's numeric id.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A web resource in a category.
 */
public class CatUrl implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Matches the long id of Category; nothing here checks that the category exists.
   */
  private long _categoryId;
  private String _urlId;

  public long getCategoryId() {
    return _categoryId;
  }

  public void setCategoryId(long value) {
    _categoryId = value;
  }

  public String getUrlId() {
    return _urlId;
  }

  public void setUrlId(String value) {
    _urlId = value;
  }
}
