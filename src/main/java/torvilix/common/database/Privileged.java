package torvilix.common.database;

import java.io.Serializable;

/**
 * A user granted rights on a notification.
 */
public class Privileged implements Serializable {
  private static final long serialVersionUID = 1L;
}
