/*
 * Remote interface of the proxy session bean. Clients use it to open and close proxied sockets,
 * start telnet sessions and tunnels over a ProxySocket, obtain display strings through getDisplay,
 * xterm and proxy, and build or complete ECauthToken values. Every method declares
 * RemoteException. Most of them also declare reflective, naming and gateway exceptions, so callers
 * must handle that wider set.
 */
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

public interface Ecproxy extends EJBObject {

	/**
	 * Declares the same exception set as open, so code that closes a socket must handle the
	 * reflective, naming and gateway exceptions as well.
	 */
	public void close(ProxySocket socket) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException;
	
	/**
	 * Two forms: the longer one adds the caller's host and agent.
	 */
	public String getDisplay(String user, String display, String gateway) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	public String getDisplay(String user, String host, String agent, String display, String gateway) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	
	/**
	 * Targets an explicit host and port.
	 */
	public void open(ProxySocket socket, String host, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException;
	/**
	 * Same as the three-argument form, with a login added before the host.
	 */
	public void open(ProxySocket socket, String login, String host, int port) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, IOException, GatewayException;

	/**
	 * The telnet forms take login and password; the longer ones put the display first and add the
	 * options, the longest also the gateway and agent before them. The three shortest forms and
	 * tunnel do not declare NamingException or GatewayException, so their callers need not handle
	 * them.
	 */
	public void telnet(ProxySocket socket, String login, String password) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	public void telnet(ProxySocket socket, String display, String login, String password) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	public void telnet(ProxySocket socket, String display, String login, String password, String options) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	/**
	 * Unlike the shorter telnet forms, this one declares the reflective, naming and gateway
	 * exceptions.
	 */
	public void telnet(ProxySocket socket, String display, String login, String password, String gateway, String agent, String options) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	/**
	 * The only telnet form that takes an ECauthToken instead of a password. It also passes a
	 * window size, a terminal type and environment variables as string pairs.
	 */
	public void telnet(ProxySocket socket, String login, ECauthToken authToken, String agent, Dimension windowSize, String terminalType, Hashtable<String, String> env) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;

	/**
	 * The tunnel goes to the [Tunnel] address of the named service.
	 */
	public void tunnel(ProxySocket socket, String token, String service) throws RemoteException, EccmdException, IOException, ServerNotActiveException;
	
	/**
	 * Shortest xterm form: it has no caller host or agent.
	 */
	public String xterm(String user, String passcode, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	/**
	 * Adds the caller's host and agent before the passcode.
	 */
	public String xterm(String user, String host, String agent, String passcode, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	/**
	 * Takes an ECauthToken where the other forms take a passcode string.
	 */
	public String xterm(String user, String host, String agent, ECauthToken token, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;	

	/**
	 * Takes host, agent and display like xterm, but no passcode or token.
	 */
	public String proxy(String user, String host, String agent, String display) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, NamingException, RemoteException, EccmdException, ServerNotActiveException, IOException, GatewayException;
	
	/**
	 * getECauthToken builds a token from login and password. completeECauthToken takes an existing
	 * token and the next passcode.
	 */
	public ECauthToken completeECauthToken(ECauthToken authToken, String nextPasscode) throws RemoteException, IOException, EccmdException;
	/**
	 * Declares only RemoteException, IOException and EccmdException.
	 */
	public ECauthToken getECauthToken(String login, String password) throws RemoteException, IOException, EccmdException;

	/**
	 * Takes a root and profile as well as user and passcode, and declares only RemoteException and
	 * EccmdException, the narrowest set in this interface.
	 */
	public String computePreAuth(String user, String passcode, String root, String profile) throws RemoteException, EccmdException;
}
