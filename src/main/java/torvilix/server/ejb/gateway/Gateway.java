/*
 * Declares the two remote calls a gateway makes: register, which sends the gateway's remote
 * handle, its server, a version string and a two-level configuration table, and logout, which ends
 * the session named by a token. ServerNotActiveException on register comes from reading the
 * caller's host, which works only inside a remote call.
 */
package torvilix.server.ejb.gateway;

import torvilix.client.gateway.RemoteGateway;
import torvilix.common.database.DataBaseException;
import torvilix.common.ecaccess.RemoteServer;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

/**
 * Remote interface of GatewayEJB ("technical/Gateway"), where a gateway registers and ends
 * its users' sessions.
 */
public interface Gateway extends EJBObject {
   /**
    * The config table maps each outer key to its own key-to-value table; Hashtable allows no null
    * keys or values at either level.
    */
   public void register(RemoteGateway gateway, RemoteServer server, String version, Hashtable<String, Hashtable<String, String>> config)
         throws RemoteException, ServerNotActiveException, EccmdException, DataBaseException;

   public void logout(String token) throws RemoteException, RemoveException, NamingException, CreateException;
}
