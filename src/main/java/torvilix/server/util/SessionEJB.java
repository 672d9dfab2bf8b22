/*
 * Base helpers for session beans. Static methods find the gateway serving the current RMI caller
 * from its client host. Instance methods write transfer and activity records to the database
 * through GatewayEJB. Each instance caches the caller's gateway record in _gateway, which
 * _getDataBase fills the first time a database is available; both logging paths call it before
 * writing. Exceptions thrown inside the database calls are logged and not rethrown.
 */
package torvilix.server.util;

import torvilix.client.gateway.RemoteGateway;
import torvilix.common.database.DataBase;
import torvilix.common.database.ECUser;
import torvilix.common.database.Gateway;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.server.ejb.gateway.GatewayEJB;
import torvilix.server.ejb.gateway.GatewayHome;

import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;

import javax.ejb.CreateException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionEJB
{
   private static final Logger  _log      = LogManager.getLogger(SessionEJB.class);
   /**
    * Gateway record of the calling client, looked up once and then reused. It stays null if no
    * database is available or the lookup fails, and a null is then passed on to the database
    * calls.
    */
   private Gateway      _gateway = null;

   public static torvilix.server.ejb.gateway.Gateway getLocalGateway() throws CreateException, RemoteException, NamingException
   {
      // Each call builds a new InitialContext, looks up the home under "technical/Gateway" and
      // creates a new gateway bean from it.
      return ((GatewayHome) new InitialContext().lookup("technical/Gateway")).create();
   }

   public static RemoteGateway getRemoteGateway() throws EccmdException, ServerNotActiveException
   {
      // RemoteServer.getClientHost only has a value on a thread serving an RMI call; elsewhere it
      // throws ServerNotActiveException.
      return GatewayEJB.getRemoteGatewayByHost(RemoteServer.getClientHost());
   }

   public static String getGatewayVersion() throws EccmdException, ServerNotActiveException
   {
      return GatewayEJB.getRemoteGatewayVersionByHost(RemoteServer.getClientHost());
   }

   public static int getGatewayVersionNumber()
   {
      try
      {
         String version = getGatewayVersion();
         // Reads single digits at positions 0, 2 and 4, so "3.1.4" gives 300 + 10 + 4 = 314. Any
         // exception gives -1, including a null or short version string, a non-digit character or
         // no active RMI call. A two-digit part such as "3.10.0" puts '.' at position 4, which
         // also ends in -1.
         return Integer.parseInt(version.substring(0, 1)) * 100 + Integer.parseInt(version.substring(2, 3)) * 10 + Integer.parseInt(version.substring(4, 5));
      }
      catch (Throwable e)
      {
         return -1;
      }
   }

   public static String getGatewayInfos() throws EccmdException, ServerNotActiveException
   {
      return GatewayEJB.getRemoteGatewayInfosByHost(RemoteServer.getClientHost());
   }

   private DataBase _getDataBase()
   {
      DataBase db;
      // The gateway lookup runs only while _gateway is still null and a database exists. A failed
      // lookup leaves it null, so it is retried on the next logging call.
      if ((db = GatewayEJB.getDataBase()) != null && _gateway == null)
         try
         {
            _gateway = db.getGateway(GatewayEJB.getRemoteGatewayRootByHost(RemoteServer.getClientHost()));
         }
         catch (Exception e)
         {
            _log.warn(e);
         }
      return db;
   }

   public void logTransfer(ECUser user, String service, String source, boolean input, long size, long duration,
         String comment)
   {
      DataBase db;
      if ((db = _getDataBase()) != null)
         try
         {
            // _gateway was filled just before by _getDataBase and may still be null here.
            db.newTransfer(user, _gateway, service, source, input, size, duration, comment);
         }
         catch (Exception e)
         {
            _log.warn(e);
         }
   }

   public void logTransfer(String user, String service, String source, boolean input, long size, long duration,
         String comment)
   {
      try
      {
         // The user name is resolved to an ECUser first. A failure here is logged only at debug
         // level, unlike the warn level used for database errors.
         logTransfer(GatewayEJB.getECUser(user), service, source, input, size, duration, comment);
      }
      catch (Exception e)
      {
         _log.debug(e);
      }
   }

   public void logActivity(ECUser user, String service, long duration, String comment)
   {
      DataBase db;
      if ((db = _getDataBase()) != null)
         try
         {
            db.newActivity(user, _gateway, service, duration, comment);
         }
         catch (Exception e)
         {
            _log.warn(e);
         }
   }

   public void logActivity(String user, String service, long duration, String comment)
   {
      try
      {
         logActivity(GatewayEJB.getECUser(user), service, duration, comment);
      }
      catch (Exception e)
      {
         _log.debug(e);
      }
   }

}
