package torvilix.server.ejb.eccmd;

import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of EccmdEJB: a session by certificate, by login and password, or by login and ECauthToken.
 */
public interface EccmdHome extends EJBHome {
	public Eccmd create(String root, byte[] certificate, String profile, String remoteHost) throws RemoteException, CreateException, EccmdException;

	public Eccmd create(String root, String login, String password, String profile, String remoteHost) throws RemoteException, CreateException, EccmdException;

	public Eccmd create(String root, String login, ECauthToken token, String profile, String remoteHost) throws RemoteException, CreateException, EccmdException;
}
