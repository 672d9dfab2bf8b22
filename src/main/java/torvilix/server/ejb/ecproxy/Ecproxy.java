package torvilix.server.ejb.ecproxy;

import torvilix.client.gateway.GatewayException;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.Hashtable;

import javax.ejb.EJBObject;
import javax.naming.NamingException;

/**
 * Remote interface of the proxy bean. As with any EJBObject, every call goes through the container
 * and can fail with RemoteException.
 */
public interface Ecproxy extends EJBObject {

	/**
	 * close and open act on a ProxySocket supplied by the caller.
	 */
	public void close(ProxySocket socket) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException;
	
	/**
	 * Two forms: one without credentials, and one taking login and password.
	 */
	public String getDisplay(String root, String host, String profile) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	public String getDisplay(String root, String host, String profile, String login, String password) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	
	public void open(ProxySocket socket, String host, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException;
	public void open(ProxySocket socket, String host, String protocol, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException;

	/**
	 * Each longer telnet form adds one argument in a fixed order: profile, root, then login. The
	 * three shortest forms and tunnel do not declare NamingException or GatewayException, so their
	 * callers need not handle them.
	 */
	public void telnet(ProxySocket socket, String host, String profile) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	public void telnet(ProxySocket socket, String host, String profile, String root) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	public void telnet(ProxySocket socket, String host, String profile, String root, String login) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	public void telnet(ProxySocket socket, String host, String profile, String root, String login, String password, String term) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	/**
	 * Takes an ECauthToken instead of login and password, plus the window size as a Dimension.
	 */
	public void telnet(ProxySocket socket, String host, ECauthToken authToken, String term, Dimension window, String display, Hashtable<String, String> terms) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;

	/**
	 * Here the port is a String, while open takes an int.
	 */
	public void tunnel(ProxySocket socket, String host, String port) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	
	public String xterm(String root, String host, String profile) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	public String xterm(String root, String host, String profile, String login, String password) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	/**
	 * Token-based form, taking the display as a separate argument.
	 */
	public String xterm(String root, String host, String profile, ECauthToken token, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;	

	public String proxy(String root, String host, String profile, String command) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	
	/**
	 * getECauthToken builds a token from login and password. completeECauthToken takes an existing
	 * token and a profile.
	 */
	public ECauthToken completeECauthToken(ECauthToken authToken, String profile) throws RemoteException, IOException, EccmdException;
	public ECauthToken getECauthToken(String login, String password) throws RemoteException, IOException, EccmdException;

	public String computePreAuth(String root, String host, String profile, String login) throws RemoteException, EccmdException;
}
