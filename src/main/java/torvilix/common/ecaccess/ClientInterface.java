package torvilix.common.ecaccess;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A program that calls the server: the root (user) it calls as, its password and the name of its
 * service.
 */
public interface ClientInterface extends Remote {
  String getPassword() throws RemoteException;

  String getRoot() throws RemoteException;

  String getService() throws RemoteException;
}
