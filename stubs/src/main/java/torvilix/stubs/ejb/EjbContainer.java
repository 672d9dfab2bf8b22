package torvilix.stubs.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import torvilix.common.ecaccess.StarterServer;
import torvilix.common.technical.Cnf;

/**
 * Stand-in for an EJB 2 container (no served one dispatches through Java RMI on Java 17). A module
 * of the server start: it deploys each bean named in [EJB] deploy, whose own key gives the bean
 * class, its home interface and its remote interface. A home is a dynamic proxy exported over Java
 * RMI, bound under its JNDI name in the server's registry and in the JNDI table of EjbNaming (made
 * the initial context factory). Its create(...) makes a new bean, calls setSessionContext, then the
 * bean's ejbCreate with the same arguments, and returns the bean's EJB object: an exported proxy
 * named "<jndi name>:<number>" whose methods call the bean's public method (static ones too) of the
 * same name and parameter types, on the RMI dispatch thread, so RemoteServer.getClientHost() names
 * the caller in bean code. remove() calls ejbRemove and unexports it. The caller principal of a
 * bean is the argument of its create(String) (a page bean's token), else the principal of the bean
 * call the create runs in, else the RMI client host ("local" outside RMI). Nothing else of EJB: no
 * passivation, no transactions, no pooling; stateless and stateful beans are served alike.
 */
public class EjbContainer {
  private static final Logger _log = LogManager.getLogger(EjbContainer.class);
  private static final AtomicLong _count = new AtomicLong();
  private static final ThreadLocal<String> _caller = new ThreadLocal<>();

  public EjbContainer() throws ReflectiveOperationException, RemoteException {
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, EjbNaming.class.getName());
    final Registry registry = StarterServer.getRegistry();
    for (String jndi : Cnf.listAt("EJB", "deploy")) {
      final List<String> classes = Cnf.listAt("EJB", jndi);
      if (classes.size() != 3) {
        throw new IllegalArgumentException("[EJB] " + jndi + ": bean class, home and remote interface expected");
      }
      final Home handler = new Home(jndi, Class.forName(classes.get(0)), Class.forName(classes.get(2)));
      final Remote home = (Remote) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { Class.forName(classes.get(1)) }, handler);
      UnicastRemoteObject.exportObject(home, 0);
      registry.rebind(jndi, home);
      EjbNaming.bind(jndi, home);
      _log.info("Deployed " + jndi + " (" + classes.get(0) + ")");
    }
  }

  /**
   * toString, hashCode and equals of a proxy.
   */
  private static Object _objectMethod(Object proxy, Method method, Object[] args, String name) {
    switch (method.getName()) {
      case "toString":
        return name;
      case "hashCode":
        return System.identityHashCode(proxy);
      default:
        return proxy == args[0];
    }
  }

  /**
   * Calls the bean's method with the thread's caller principal set to the bean's own.
   */
  private static Object _call(String principal, Method method, Object bean, Object[] args) throws Throwable {
    final String outer = _caller.get();
    _caller.set(principal);
    try {
      return method.invoke(bean, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } finally {
      _caller.set(outer);
    }
  }

  private static final class Home implements InvocationHandler {
    private final String _jndi;
    private final Class<?> _beanClass;
    private final Class<?> _remote;

    Home(String jndi, Class<?> beanClass, Class<?> remote) {
      _jndi = jndi;
      _beanClass = beanClass;
      _remote = remote;
    }

    @Override
    public Object invoke(Object home, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        return _objectMethod(home, method, args, _jndi);
      }
      if (!method.getName().equals("create")) {
        throw new RemoteException("not supported: " + method.getName());
      }
      String principal = args != null && args.length == 1 && args[0] instanceof String ? (String) args[0] : _caller.get();
      if (principal == null) {
        try {
          principal = RemoteServer.getClientHost();
        } catch (ServerNotActiveException e) {
          principal = "local";
        }
      }
      final SessionBean bean = (SessionBean) _beanClass.getConstructor().newInstance();
      final BeanObject handler = new BeanObject(_jndi + ":" + _count.incrementAndGet(), principal, bean);
      final Remote object = (Remote) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { _remote }, handler);
      final Principal caller = handler::getPrincipal;
      bean.setSessionContext((SessionContext) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(), new Class<?>[] { SessionContext.class }, (context, m, a) -> {
        switch (m.getName()) {
          case "getEJBObject":
            return object;
          case "getEJBHome":
            return home;
          case "getCallerPrincipal":
            return caller;
          default:
            throw new IllegalStateException("not supported: " + m.getName());
        }
      }));
      _call(principal, _beanClass.getMethod("ejbCreate", method.getParameterTypes()), bean, args);
      UnicastRemoteObject.exportObject(object, 0);
      _log.debug("Created " + handler.getName() + " for " + principal);
      return object;
    }
  }

  private static final class BeanObject implements InvocationHandler {
    private final String _name;
    private final String _principal;
    private final SessionBean _bean;

    BeanObject(String name, String principal, SessionBean bean) {
      _name = name;
      _principal = principal;
      _bean = bean;
    }

    String getName() {
      return _name;
    }

    String getPrincipal() {
      return _principal;
    }

    @Override
    public Object invoke(Object object, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        return _objectMethod(object, method, args, _name);
      }
      if (method.getDeclaringClass() == EJBObject.class) {
        if (!method.getName().equals("remove")) {
          throw new RemoteException("not supported: " + method.getName());
        }
        _bean.ejbRemove();
        UnicastRemoteObject.unexportObject((Remote) object, true);
        _log.debug("Removed " + _name);
        return null;
      }
      final Method target;
      try {
        target = _bean.getClass().getMethod(method.getName(), method.getParameterTypes());
      } catch (NoSuchMethodException e) {
        throw new RemoteException(_name + ": the bean has no method " + method);
      }
      return _call(_principal, target, _bean, args);
    }
  }
}
