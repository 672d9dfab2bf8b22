package torvilix.common.plugin;

import java.io.Serializable;

/**
 * What a gateway tells of one of its plug-ins: its name and its state.
 */
public class PluginInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _name;
  private final String _status;

  public PluginInfo(String name, String status) {
    _name = name;
    _status = status;
  }

  @Override
  public String toString() {
    return _name + " (" + _status + ")";
  }
}
