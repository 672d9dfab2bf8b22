package torvilix.stubs.ejb;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the JNDI provider of an EJB container: an InitialContextFactory whose contexts look
 * names up in one in-memory table, filled by EjbContainer with the homes it deploys. A context
 * offers lookup and close; any other Context operation throws OperationNotSupportedException.
 */
public class EjbNaming implements InitialContextFactory {
  private static final Map<String, Object> _table = new ConcurrentHashMap<>();

  static void bind(String name, Object value) {
    _table.put(name, value);
  }

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) {
    return (Context) Proxy.newProxyInstance(EjbNaming.class.getClassLoader(), new Class<?>[] { Context.class }, (context, method, args) -> {
      if (method.getName().equals("close")) {
        return null;
      }
      if (!method.getName().equals("lookup")) {
        throw new OperationNotSupportedException(method.getName());
      }
      final Object value = _table.get(args[0].toString());
      if (value == null) {
        throw new NameNotFoundException(args[0].toString());
      }
      return value;
    });
  }
}
