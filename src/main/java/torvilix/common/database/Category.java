package torvilix.common.database;

import java.io.Serializable;

/**
 * A category of web resources.
 */
public class Category implements Serializable {
  private static final long serialVersionUID = 1L;
}
