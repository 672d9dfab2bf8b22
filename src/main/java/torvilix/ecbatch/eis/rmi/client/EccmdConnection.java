package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.technical.Cnf;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * The way to the batch daemon: its EccmdInterface, bound under [Server] eccmdName in the RMI
 * registry at [Server] rmiHost and rmiPort.
 */
public final class EccmdConnection {
  private static final EccmdConnection _instance = new EccmdConnection();

  private EccmdConnection() {
  }

  public static EccmdConnection getInstance() {
    return _instance;
  }

  /**
   * Looked up at each call, so a restarted daemon is found again.
   */
  public EccmdInterface getEccmdConnection() throws EccmdException {
    final String host = Cnf.at("Server", "rmiHost", "localhost");
    final int port = Cnf.at("Server", "rmiPort", Registry.REGISTRY_PORT);
    final String name = Cnf.at("Server", "eccmdName", "Eccmd");
    try {
      return (EccmdInterface) LocateRegistry.getRegistry(host, port).lookup(name);
    } catch (RemoteException | NotBoundException | ClassCastException e) {
      throw new EccmdException("Batch daemon " + name + " not reachable at " + host + ":" + port, e);
    }
  }

  /**
   * The daemon's clock.
   */
  public long currentTimeMillis() throws EccmdException, RemoteException {
    return getEccmdConnection().currentTimeMillis();
  }
}
