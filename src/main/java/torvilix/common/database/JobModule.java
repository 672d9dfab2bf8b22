package torvilix.common.database;

import java.io.Serializable;

/**
 * A batch system module: its class name and the archive (or null) it loads from.
 */
public class JobModule implements Serializable {
  private static final long serialVersionUID = 1L;
  private String _name;
  private String _classe;
  private String _archive;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public String getClasse() {
    return _classe;
  }

  public void setClasse(String value) {
    _classe = value;
  }

  public String getArchive() {
    return _archive;
  }

  public void setArchive(String value) {
    _archive = value;
  }
}
