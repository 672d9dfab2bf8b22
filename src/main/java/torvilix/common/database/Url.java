package torvilix.common.database;

import java.io.Serializable;

/**
 * A web resource.
 */
public class Url implements Serializable {
  private static final long serialVersionUID = 1L;
}
