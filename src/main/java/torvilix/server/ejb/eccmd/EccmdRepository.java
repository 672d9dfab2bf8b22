/*
 * Static registry that maps session tokens to Eccmd bean objects, plus factory methods. Each
 * create looks up the home under "internal/Eccmd" through a new InitialContext and calls its
 * matching create. On success the bean registers itself through put during ejbCreate and
 * unregisters through remove in ejbRemove, so get(token) finds beans that are still live.
 */
package torvilix.server.ejb.eccmd;

import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class EccmdRepository {

	/**
	 * Hashtable rejects null keys and values, so put or remove with a null token throws
	 * NullPointerException.
	 */
	private static Hashtable<String, EJBObject> _repository = new Hashtable<String, EJBObject>();
	
	private static EccmdHome _getEccmdHome() throws NamingException {
		InitialContext initial = new InitialContext();
		return (EccmdHome) initial.lookup("internal/Eccmd");
	}
	
	public static Eccmd create(String root, byte[] certificate, String profile, String remoteHost) 
		throws NamingException, RemoteException, CreateException, EccmdException, IOException {
		return _getEccmdHome().create(root, certificate, profile, remoteHost);
	}
	public static Eccmd create(String root, String login, String password, String profile, String remoteHost) 
		throws NamingException, RemoteException, CreateException, EccmdException, IOException {
		return _getEccmdHome().create(root, login, password, profile, remoteHost);
	}
	public static Eccmd create(String root, String login, ECauthToken token, String profile, String remoteHost) 
		throws NamingException, RemoteException, CreateException, EccmdException, IOException {
		return _getEccmdHome().create(root, login, token, profile, remoteHost);
	}
	
	public static Eccmd get(String token) throws NamingException, RemoteException, CreateException {
		// Returns null for a token that was never registered or has since been removed.
		return (Eccmd) _repository.get(token);
	}
	
	/**
	 * Counts registered beans.
	 */
	public static int getSize() {
		return _repository.size();
	}
	
	public static void put(String token, EJBObject ejb) {
		_repository.put(token, ejb);
	}
	
	public static void remove(String token) {
		_repository.remove(token);
	}
}
