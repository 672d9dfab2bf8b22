package torvilix.server.ecbatch.xml.jobs;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateful JobsEJB, created for the token of a session.
 */
public interface JobsHome extends EJBHome {
    public Jobs create(String token) throws RemoteException, CreateException;
}
