/*
 * Declares the EJB home whose no-argument create gives a Gateway remote object.
 */
package torvilix.server.ejb.gateway;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateless GatewayEJB.
 */
public interface GatewayHome extends EJBHome {
   public Gateway create() throws RemoteException, CreateException;
}
