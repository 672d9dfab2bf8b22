package torvilix.common.plugin;

import java.io.Serializable;

/**
 * An event sent to a plug-in of a gateway: the plug-in's name and what happened.
 */
public class PluginEvent implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String _plugin;
  private final String _message;

  public PluginEvent(String plugin, String message) {
    _plugin = plugin;
    _message = message;
  }

  @Override
  public String toString() {
    return _plugin + ": " + _message;
  }
}
