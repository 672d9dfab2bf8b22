/*
 * Holds a gateway's name, host, version and comment as plain serializable properties; each setter
 * stores its value as given, null included, and nothing checks them.
 */
package torvilix.common.database;

import java.io.Serializable;

/**
 * A gateway (remote site) known to the server, recorded when it registers.
 */
public class Gateway implements Serializable {
  /**
   * A fixed serialVersionUID lets serialized gateways be read back across builds while this value
   * stays the same.
   */
  private static final long serialVersionUID = 1L;
  private String _name;
  private String _host;
  private String _version;
  private String _comment;

  public String getName() {
    return _name;
  }

  public void setName(String value) {
    _name = value;
  }

  public String getHost() {
    return _host;
  }

  public void setHost(String value) {
    _host = value;
  }

  public String getVersion() {
    return _version;
  }

  public void setVersion(String value) {
    _version = value;
  }

  public String getComment() {
    return _comment;
  }

  public void setComment(String value) {
    _comment = value;
  }
}
