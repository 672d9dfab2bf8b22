/*
 * Declares the home whose no-argument create gives a Login remote object.
 */
package torvilix.server.xml.login;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateless LoginEJB.
 */
public interface LoginHome extends EJBHome {
    public Login create() throws RemoteException, CreateException;
}
