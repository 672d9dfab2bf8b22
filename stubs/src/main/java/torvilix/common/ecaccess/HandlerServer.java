/*
 * Stand-in for the plug-in handler of a gateway, exported by the gateway stand-in
 * (torvilix.stubs.GatewayStub). Named so that RMI hands the server HandlerServer_Stub.
 */
package torvilix.common.ecaccess;

import torvilix.common.plugin.PluginEvent;
import torvilix.common.plugin.PluginInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells the server the gateway's root and its plug-ins, and logs the events sent to them. The
 * stand-in calls the server with no password.
 */
public class HandlerServer implements HandlerInterface, RemoteServer {
  private static final Logger _log = LogManager.getLogger(HandlerServer.class);
  private final String _root;
  private final PluginInfo[] _plugins;

  public HandlerServer(String root, PluginInfo[] plugins) {
    _root = root;
    _plugins = plugins;
  }

  @Override
  public String getPassword() {
    return null;
  }

  @Override
  public String getRoot() {
    return _root;
  }

  @Override
  public String getService() {
    return "HandlerServer";
  }

  @Override
  public PluginInfo[] getPluginInfos() {
    return _plugins;
  }

  @Override
  public void handle(PluginEvent event) {
    _log.info("Event " + event);
  }

  @Override
  public void handle(PluginEvent[] events) {
    for (PluginEvent event : events) {
      handle(event);
    }
  }
}
