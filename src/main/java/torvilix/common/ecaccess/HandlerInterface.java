package torvilix.common.ecaccess;

import torvilix.common.plugin.PluginEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Takes the events sent to a gateway's plug-ins.
 */
public interface HandlerInterface extends Remote {
  void handle(PluginEvent event) throws RemoteException;

  void handle(PluginEvent[] events) throws RemoteException;
}
