package torvilix.common.database;

import java.io.Serializable;

/**
 * A category granted to a web user.
 */
public class WeuCat implements Serializable {
  private static final long serialVersionUID = 1L;
}
