package torvilix.common.database;

import java.io.Serializable;

/**
 * A service use recorded for a gateway.
 */
public class Activity implements Serializable {
  private static final long serialVersionUID = 1L;
}
