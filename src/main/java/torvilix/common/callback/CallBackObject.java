package torvilix.common.callback;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the objects the server exports to be called back over RMI: exported on an anonymous
 * port when created.
 */
public abstract class CallBackObject extends UnicastRemoteObject {
  private static final long serialVersionUID = 1L;
  private static final Logger _log = LogManager.getLogger(CallBackObject.class);

  public CallBackObject() throws RemoteException {
    super();
  }

  /**
   * No more calls are taken, even one under way.
   */
  protected void unexport() {
    try {
      UnicastRemoteObject.unexportObject(this, true);
    } catch (RemoteException e) {
      _log.debug("unexport", e);
    }
  }
}
