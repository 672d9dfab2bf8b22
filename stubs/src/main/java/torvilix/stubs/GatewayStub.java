/*
 * Stand-in for a gateway: the remote site's server that registers with this server, calls its
 * page beans for the browsers of its users and renders their pages. Here the browser is standard
 * input and the rendering is XML on standard output.
 */
package torvilix.stubs;

import torvilix.client.gateway.RemoteGateway;
import torvilix.common.ecaccess.HandlerServer;
import torvilix.common.ecaccess.RemoteServer;
import torvilix.common.plugin.PluginInfo;
import torvilix.common.technical.Cnf;
import torvilix.server.ejb.gateway.Gateway;
import torvilix.server.ejb.gateway.GatewayHome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings in [GatewayStub]: root, version, serverHost and serverPort (the server's registry),
 * plugins (names) and for each plug-in its configuration as a list of key=value. On start it
 * exports its RemoteGateway (getRoot; open, close and plug in GatewaySessions; the transfer,
 * association and destination members are GatewayTransfers'; every other member answers
 * IOException("not implemented")) and its plug-in handler (HandlerServer), and registers through
 * "technical/Gateway". Then each
 * line of standard input is a page request, "<page> key=value ...": page "a/Bean/Method" calls
 * srvMethod of the bean at JNDI name "a/Bean" (its home looked up in the server's registry), with
 * the keys as a Hashtable (values percent-decoded: %20 a space, %0A a new line), or with none
 * when there are none and the bean has that form. The login
 * bean has no Hashtable form: certfile=<file> logs in with that certificate, else userid, passcode
 * and profile, with create=true to be issued a certificate. The token of a login's answer is kept
 * (a page bean is created with create(token) and kept until the session ends), unless the
 * answer also holds a certificate. "logout", or the next login, ends the session through
 * "technical/Gateway". Each answer is printed as XML:
 * an element per object named after its class, its plain fields as attributes, the others as
 * children; a failure prints an error element.
 */
public final class GatewayStub {
  private static final Logger _log = LogManager.getLogger(GatewayStub.class);
  private static final String _SECTION = "GatewayStub";
  private static final Pattern _TOKEN = Pattern.compile("<Param name=\"token\" value=\"([^\"]*)\"");
  private final Registry _registry;
  private final Hashtable<String, EJBObject> _beans = new Hashtable<>();
  private final Hashtable<String, EJBObject> _stateless = new Hashtable<>();
  private final Remote _gateway;
  private final Remote _handler;
  private final List<Remote> _exported = new ArrayList<>();
  private final Gateway _server;
  private final GatewaySessions _sessions;
  private String _token = null;

  public GatewayStub() throws Exception {
    final String root = Cnf.at(_SECTION, "root", "localhost");
    final Hashtable<String, Hashtable<String, String>> config = new Hashtable<>();
    final List<PluginInfo> plugins = new ArrayList<>();
    for (String plugin : Cnf.listAt(_SECTION, "plugins")) {
      final Hashtable<String, String> values = new Hashtable<>();
      for (String value : Cnf.listAt(_SECTION, plugin)) {
        final int index = value.indexOf('=');
        values.put(value.substring(0, index).trim(), value.substring(index + 1).trim());
      }
      config.put(plugin, values);
      plugins.add(new PluginInfo(plugin, "running"));
    }
    final GatewayTransfers transfers = new GatewayTransfers();
    _registry = LocateRegistry.getRegistry(Cnf.at(_SECTION, "serverHost", "127.0.0.1"), Cnf.at(_SECTION, "serverPort", Registry.REGISTRY_PORT));
    _sessions = new GatewaySessions(root, _registry);
    _gateway = _export((Remote) Proxy.newProxyInstance(GatewayStub.class.getClassLoader(), new Class<?>[] { RemoteGateway.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getRoot":
            case "toString":
              return root;
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "open":
            case "close":
            case "plug":
            case "removeSocketHandler":
              return _forward(_sessions, method, args);
            default:
              return _forward(transfers, method, args);
          }
        }));
    _handler = _export(new HandlerServer(root, plugins.toArray(new PluginInfo[0])));
    final String version = Cnf.at(_SECTION, "version", "4.2.0");
    _server = ((GatewayHome) _registry.lookup("technical/Gateway")).create();
    _server.register((RemoteGateway) _gateway, (RemoteServer) _handler, version, config);
    _log.info("Gateway " + root + " " + version + " registered (handler " + _handler.getClass().getSimpleName() + ")");
  }

  /**
   * Calls the target's member of the gateway member's name and parameters; IOException("not
   * implemented") when it has none.
   */
  private static Object _forward(Object target, Method method, Object[] args) throws Throwable {
    final Method member;
    try {
      member = target.getClass().getMethod(method.getName(), method.getParameterTypes());
    } catch (NoSuchMethodException e) {
      throw new IOException("not implemented");
    }
    try {
      return member.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /**
   * Exports the object and keeps it: RMI holds an exported object only weakly until a caller
   * holds its stub.
   */
  private Remote _export(Remote object) throws RemoteException {
    _exported.add(object);
    return UnicastRemoteObject.exportObject(object, 0);
  }

  /**
   * Answers one page request line, as XML.
   */
  public String page(String line) throws Exception {
    final String[] words = line.trim().split("\\s+");
    if (words[0].equals("logout")) {
      logout();
      return "<logout/>\n";
    }
    final Hashtable<String, String> params = new Hashtable<>();
    for (int i = 1; i < words.length; i++) {
      final int index = words[i].indexOf('=');
      params.put(index < 0 ? words[i] : words[i].substring(0, index), index < 0 ? "" : URLDecoder.decode(words[i].substring(index + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    final int slash = words[0].lastIndexOf('/');
    try {
      final EJBObject bean = _bean(words[0].substring(0, slash));
      final String xml = toXml(_call(bean, "srv" + words[0].substring(slash + 1), params));
      final Matcher token = _TOKEN.matcher(xml);
      if (token.find() && !xml.contains("<Param name=\"cert\"")) {
        logout();
        _token = token.group(1);
      }
      return xml;
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /**
   * Ends the session (its page beans go with it) and forgets its token.
   */
  public void logout() throws Exception {
    if (_token != null) {
      _server.logout(_token);
    }
    _beans.clear();
    _token = null;
  }

  private EJBObject _bean(String jndi) throws Exception {
    EJBObject bean = _beans.containsKey(jndi) ? _beans.get(jndi) : _stateless.get(jndi);
    if (bean == null) {
      final EJBHome home = (EJBHome) _registry.lookup(jndi);
      final Method stateful = _method(home, "create", String.class);
      if (stateful == null) {
        _stateless.put(jndi, bean = (EJBObject) _method(home, "create").invoke(home));
      } else if (_token == null) {
        throw new IllegalStateException("Not logged in");
      } else {
        _beans.put(jndi, bean = (EJBObject) stateful.invoke(home, _token));
      }
    }
    return bean;
  }

  private static Object _call(EJBObject bean, String name, Hashtable<String, String> params) throws Exception {
    Method method;
    if (params.isEmpty() && (method = _method(bean, name)) != null) {
      return method.invoke(bean);
    }
    if ((method = _method(bean, name, Hashtable.class)) != null) {
      return method.invoke(bean, params);
    }
    if (params.containsKey("certfile") && (method = _method(bean, name, byte[].class, String.class, String.class)) != null) {
      return method.invoke(bean, Files.readAllBytes(Paths.get(params.get("certfile"))), params.get("profile"), "localhost");
    }
    if ((method = _method(bean, name, String.class, String.class, String.class, String.class, boolean.class)) != null) {
      return method.invoke(bean, params.get("userid"), params.get("passcode"), params.get("profile"), "localhost", Boolean.parseBoolean(params.get("create")));
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * The method of one of the object's interfaces, or null.
   */
  private static Method _method(Object object, String name, Class<?>... types) {
    for (Class<?> type : object.getClass().getInterfaces()) {
      try {
        return type.getMethod(name, types);
      } catch (NoSuchMethodException e) {
        // next interface
      }
    }
    return null;
  }

  public static String toXml(Object page) throws IllegalAccessException {
    final StringBuilder out = new StringBuilder();
    _xml(out, page, "");
    return out.toString();
  }

  private static void _xml(StringBuilder out, Object object, String indent) throws IllegalAccessException {
    if (object instanceof Object[] || object instanceof Collection) {
      for (Object item : object instanceof Object[] ? Arrays.asList((Object[]) object) : (Collection<?>) object) {
        _xml(out, item, indent);
      }
    } else if (object instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
        out.append(indent).append("<entry key=\"").append(_escape(entry.getKey())).append("\" value=\"").append(_escape(entry.getValue())).append("\"/>\n");
      }
    } else if (object instanceof String || object instanceof Number || object instanceof Boolean) {
      out.append(indent).append(_escape(object)).append('\n');
    } else if (object != null) {
      final StringBuilder attributes = new StringBuilder();
      final List<Object> children = new ArrayList<>();
      for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
        for (Field field : type.getDeclaredFields()) {
          if (!Modifier.isStatic(field.getModifiers())) {
            field.setAccessible(true);
            final Object value = field.get(object);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
              attributes.append(' ').append(field.getName().replaceFirst("^_", "")).append("=\"").append(_escape(value)).append('"');
            } else if (value != null) {
              children.add(value);
            }
          }
        }
      }
      final String name = object.getClass().getSimpleName();
      final StringBuilder inner = new StringBuilder();
      _xml(inner, children, indent + "  ");
      out.append(indent).append('<').append(name).append(attributes);
      out.append(inner.length() == 0 ? "/>\n" : ">\n" + inner + indent + "</" + name + ">\n");
    }
  }

  private static String _escape(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0) {
      System.setProperty("torvilix.cnf", args[0]);
      Cnf.reload();
    }
    final GatewayStub gateway = new GatewayStub();
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      if (line.trim().length() > 0 && !line.startsWith("#")) {
        try {
          System.out.print(gateway.page(line));
        } catch (Exception e) {
          _log.debug("Page " + line, e);
          System.out.println("<error class=\"" + e.getClass().getName() + "\" message=\"" + _escape(e.getMessage()) + "\"/>");
        }
        System.out.flush();
      }
    }
    // standard input is over: the gateway keeps answering the server
    Thread.currentThread().join();
  }
}
