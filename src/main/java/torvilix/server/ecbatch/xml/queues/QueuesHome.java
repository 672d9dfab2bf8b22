package torvilix.server.ecbatch.xml.queues;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateful QueuesEJB, created for the token of a session.
 */
public interface QueuesHome extends EJBHome {
    public Queues create(String token) throws RemoteException, CreateException;
}
