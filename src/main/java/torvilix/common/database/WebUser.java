package torvilix.common.database;

import java.io.Serializable;

/**
 * A web user.
 */
public class WebUser implements Serializable {
  private static final long serialVersionUID = 1L;
}
