package torvilix.server.ecbatch.xml.files;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateful FilesEJB, created for the token of a session.
 */
public interface FilesHome extends EJBHome {
    public Files create(String token) throws RemoteException, CreateException;
}
