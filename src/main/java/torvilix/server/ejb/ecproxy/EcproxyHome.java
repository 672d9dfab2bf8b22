/*
 * Gives an Ecproxy bean through a create call that takes no arguments.
 */
package torvilix.server.ejb.ecproxy;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateless EcproxyEJB.
 */
public interface EcproxyHome extends EJBHome {
	public Ecproxy create() throws RemoteException, CreateException;
}
