package torvilix.server.ejb.gateway;

import torvilix.client.gateway.RemoteGateway;
import torvilix.common.database.DataBase;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.ecaccess.RemoteServer;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.server.ejb.eccmd.Eccmd;
import torvilix.server.ejb.eccmd.EccmdRepository;
import torvilix.server.util.StateFulEJB;
import torvilix.server.util.StateLessEJB;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The bean behind "technical/Gateway", where gateways register, and the table of the registered
 * gateways that every other bean reads through the static methods: by root (the name a gateway
 * gives) or by the host its calls come from (the latest registered from that host). It also keeps
 * the page beans of each session token, and a gateway ends a session through it.
 */
public class GatewayEJB extends StateLessEJB {
   private static final long serialVersionUID = 2208373620985520316L;
   private static final Logger _log = LogManager.getLogger(GatewayEJB.class);
   private static final Hashtable<String, RemoteGateway> _gateways = new Hashtable<String, RemoteGateway>();
   private static final Hashtable<String, GatewayContext> _contexts = new Hashtable<String, GatewayContext>();
   private static final Hashtable<String, Hashtable<String, StateFulEJB>> _beans = new Hashtable<String, Hashtable<String, StateFulEJB>>();
   private static DataBase _dataBase = null;
   private static boolean _dataBaseTried = false;

   /**
    * Registers the calling gateway (again): its root, host, version, configuration and plug-ins,
    * available from now on; recorded in the database when there is one.
    */
   public void register(RemoteGateway gateway, RemoteServer server, String version, Hashtable<String, Hashtable<String, String>> config)
         throws RemoteException, ServerNotActiveException, EccmdException, DataBaseException {
      final String root = gateway.getRoot();
      final String host = java.rmi.server.RemoteServer.getClientHost();
      if (root == null || version == null)
         throw new EccmdException("Gateway root and version required");
      final GatewayContext context = new GatewayContext(host, root);
      context.setVersion(version);
      context.setConfig(config);
      context.setPluginInfos(server.getPluginInfos());
      context.setAvailable(true);
      context.setLastUpdate(System.currentTimeMillis());
      final DataBase db = getDataBase();
      if (db != null) {
         final torvilix.common.database.Gateway record = new torvilix.common.database.Gateway();
         record.setName(root);
         record.setHost(host);
         record.setVersion(version);
         record.setComment(Arrays.toString(context.getPluginInfos()));
         db.update(record);
      }
      synchronized (_beans) {
         _gateways.put(root, gateway);
         _contexts.put(root, context);
         _update(root);
      }
      _log.info("Gateway " + root + " registered from " + host + " (" + version + ")");
   }

   public static GatewayContext getContext(String root) throws EccmdException {
      final GatewayContext context = root == null ? null : _contexts.get(root);
      if (context == null)
         throw new EccmdException("Remote gateway " + root + " not registered");
      return context;
   }

   public static RemoteGateway getRemoteGatewayByRoot(String root) throws EccmdException {
      getContext(root);
      return _gateways.get(root);
   }

   public static String getRemoteGatewayVersionByRoot(String root) throws EccmdException {
      return getContext(root).getVersion();
   }

   private static GatewayContext _getContextByHost(String host) throws EccmdException {
      GatewayContext found = null;
      for (GatewayContext context : _contexts.values())
         if (context.getHost().equals(host) && (found == null || context.getLastUpdate() > found.getLastUpdate()))
            found = context;
      if (found == null)
         throw new EccmdException("No remote gateway registered from " + host);
      return found;
   }

   public static String getRemoteGatewayRootByHost(String host) throws EccmdException {
      return _getContextByHost(host).getRoot();
   }

   public static RemoteGateway getRemoteGatewayByHost(String host) throws EccmdException {
      return getRemoteGatewayByRoot(getRemoteGatewayRootByHost(host));
   }

   public static String getRemoteGatewayVersionByHost(String host) throws EccmdException {
      return _getContextByHost(host).getVersion();
   }

   /**
    * The plug-ins of the gateway, e.g. "[HttpPlugin (running)]".
    */
   public static String getRemoteGatewayInfosByHost(String host) throws EccmdException {
      return Arrays.toString(_getContextByHost(host).getPluginInfos());
   }

   /**
    * Keeps the page bean of a token; its gateway must be registered.
    */
   public static void putBean(String token, String jndi, StateFulEJB bean) throws EccmdException {
      getContext(bean.getRoot());
      synchronized (_beans) {
         Hashtable<String, StateFulEJB> beans = _beans.get(token);
         if (beans == null)
            _beans.put(token, beans = new Hashtable<String, StateFulEJB>());
         beans.put(jndi, bean);
         _update(bean.getRoot());
      }
   }

   /**
    * Drops the page bean of a token.
    */
   public static void removeBean(String token, String jndi, StateFulEJB bean) {
      synchronized (_beans) {
         final Hashtable<String, StateFulEJB> beans = _beans.get(token);
         if (beans != null && beans.remove(jndi, bean) && beans.isEmpty())
            _beans.remove(token);
         _update(bean.getRoot());
      }
   }

   /**
    * Ends the session of a token: removes its page beans, then its Eccmd bean.
    */
   public void logout(String token) throws RemoteException, RemoveException, NamingException, CreateException {
      final Hashtable<String, StateFulEJB> beans = _beans.get(token);
      if (beans != null)
         for (StateFulEJB bean : new Vector<StateFulEJB>(beans.values()))
            bean.getEJBObject().remove();
      final Eccmd eccmd = EccmdRepository.get(token);
      if (eccmd != null)
         eccmd.remove();
      _log.debug("Session " + token + " ended");
   }

   /**
    * The tokens and page beans of a registered gateway, in its context.
    */
   private static void _update(String root) {
      final GatewayContext context = root == null ? null : _contexts.get(root);
      if (context == null)
         return;
      final Vector<String> tokens = new Vector<String>();
      final Vector<StateFulEJB> ejbs = new Vector<StateFulEJB>();
      for (Map.Entry<String, Hashtable<String, StateFulEJB>> entry : _beans.entrySet())
         for (StateFulEJB ejb : entry.getValue().values())
            if (root.equals(ejb.getRoot())) {
               if (!tokens.contains(entry.getKey()))
                  tokens.add(entry.getKey());
               ejbs.add(ejb);
            }
      context.setTokens(tokens.toArray(new String[0]));
      context.setEjbs(ejbs.toArray(new StateFulEJB[0]));
   }

   /**
    * The database, opened on the first call; null when it cannot be opened.
    */
   public static synchronized DataBase getDataBase() {
      if (!_dataBaseTried) {
         _dataBaseTried = true;
         try {
            _dataBase = new DataBase();
         } catch (DataBaseException e) {
            _log.warn("No database: " + e.getMessage());
         }
      }
      return _dataBase;
   }

   /**
    * The user of a login; null without a database.
    */
   public static ECUser getECUser(String name) throws DataBaseException {
      final DataBase db = getDataBase();
      return db == null ? null : db.getECUser(name);
   }

   /**
    * Records a transfer through a gateway; database errors are only logged.
    */
   public static void logTransfer(String ecuser, String gateway, String service, String source, boolean input, long size, long duration, String comment) {
      final DataBase db = getDataBase();
      if (db != null)
         try {
            db.newTransfer(db.getECUser(ecuser), db.getGateway(gateway), service, source, input, size, duration, comment);
         } catch (DataBaseException e) {
            _log.warn(e);
         }
   }

   /**
    * Records a service used through a gateway; database errors are only logged.
    */
   public static void logActivity(String ecuser, String gateway, String service, long duration, String comment) {
      final DataBase db = getDataBase();
      if (db != null)
         try {
            db.newActivity(db.getECUser(ecuser), db.getGateway(gateway), service, duration, comment);
         } catch (DataBaseException e) {
            _log.warn(e);
         }
   }
}
