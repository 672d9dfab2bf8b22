package torvilix.server.xml.certificates;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the stateful CertificatesEJB, created for the token of a session.
 */
public interface CertificatesHome extends EJBHome {
    public Certificates create(String token) throws RemoteException, CreateException;
}
