package torvilix.ecbatch.eis.rmi.client;

import java.io.Serializable;

/**
 * A batch queue of a batch system, with its description.
 */
public class QueueListElement implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _name;
  private final String _comment;

  public QueueListElement(String name, String comment) {
    _name = name;
    _comment = comment;
  }

  public String getName() {
    return _name;
  }

  public String getComment() {
    return _comment;
  }
}
