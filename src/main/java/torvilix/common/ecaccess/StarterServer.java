package torvilix.common.ecaccess;

import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import torvilix.common.technical.Cnf;

/**
 * The start of the server: creates the RMI registry on [Server] rmiPort, then each module listed
 * in [Starter] modules, in order. A module is created once; a scheduler is registered with the
 * platform MBean server and started; a remote service (a ClientInterface) is bound in the
 * registry under its service name.
 */
public final class StarterServer {
  private static final Logger _log = LogManager.getLogger(StarterServer.class);
  private static final Map<Class<?>, Object> _instances = new HashMap<>();
  private static Registry _registry = null;

  private StarterServer() {}

  /**
   * The one instance of the class, created on the first call: with the class's simple name for a
   * scheduler, else with its no-argument constructor.
   */
  public static synchronized Object getInstance(Class<?> type) {
    Object instance = _instances.get(type);
    if (instance == null) {
      if (_instances.containsKey(type)) {
        throw new IllegalStateException(type.getName() + " is still being created");
      }
      _instances.put(type, null);
      try {
        instance = MBeanScheduler.class.isAssignableFrom(type) ? type.getConstructor(String.class).newInstance(type.getSimpleName())
            : type.getConstructor().newInstance();
        _instances.put(type, instance);
      } catch (ReflectiveOperationException e) {
        _instances.remove(type);
        throw new IllegalStateException("Cannot create " + type.getName(), e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
      }
      if (instance instanceof MBeanScheduler) {
        final MBeanScheduler scheduler = (MBeanScheduler) instance;
        try {
          ManagementFactory.getPlatformMBeanServer().registerMBean(scheduler.getDynamicMBean(), new ObjectName("torvilix:type=" + type.getSimpleName()));
        } catch (Exception e) {
          _log.warn("Cannot register " + type.getName() + " with the MBean server", e);
        }
        scheduler.start();
      }
      if (instance instanceof ClientInterface) {
        try {
          getRegistry().rebind(((ClientInterface) instance).getService(), (ClientInterface) instance);
        } catch (RemoteException e) {
          throw new IllegalStateException("Cannot bind " + type.getName(), e);
        }
      }
      _log.info("Module " + type.getName() + " started");
    }
    return instance;
  }

  /**
   * The registry of this server, created on [Server] rmiPort on the first call.
   */
  public static synchronized Registry getRegistry() throws RemoteException {
    if (_registry == null) {
      _registry = LocateRegistry.createRegistry(Cnf.at("Server", "rmiPort", Registry.REGISTRY_PORT));
    }
    return _registry;
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
      System.setProperty("torvilix.cnf", args[0]);
      Cnf.reload();
    }
    getRegistry();
    for (String module : Cnf.listAt("Starter", "modules")) {
      getInstance(Class.forName(module));
    }
    _log.info("Server started");
  }
}
