package torvilix.common.database;

import java.io.Serializable;

/**
 * A web resource in a category.
 */
public class CatUrl implements Serializable {
  private static final long serialVersionUID = 1L;
}
