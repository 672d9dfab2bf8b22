package torvilix.common.ecaccess;

import torvilix.common.plugin.PluginInfo;

import java.rmi.RemoteException;

/**
 * The plug-in side of a gateway, as the server sees it: what each of its plug-ins is.
 */
public interface RemoteServer extends ClientInterface {
  PluginInfo[] getPluginInfos() throws RemoteException;
}
