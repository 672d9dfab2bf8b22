/*
 * Declares the remote srvCreate operation in seven overloads, each returning an XMLizable. One
 * takes no argument, two take a certificate's bytes, and four take a login with either a password
 * or an ECauthToken. Some overloads also carry a profile and a remoteHost. Every login-based
 * overload ends with the boolean create flag.
 */
package torvilix.server.xml.login;

import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.ECauthToken;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of LoginEJB (page "account/Login/Create").
 */
public interface Login extends EJBObject {
    public XMLizable srvCreate() throws RemoteException;

    public XMLizable srvCreate(byte[] certificate) throws RemoteException;

    public XMLizable srvCreate(byte[] certificate, String profile, String remoteHost) throws RemoteException;

    public XMLizable srvCreate(String login, String password, String profile, boolean create) throws RemoteException;

    public XMLizable srvCreate(String login, String password, String profile, String remoteHost, boolean create) throws RemoteException;

    public XMLizable srvCreate(String login, ECauthToken token, String profile, boolean create) throws RemoteException;

    public XMLizable srvCreate(String login, ECauthToken token, String profile, String remoteHost, boolean create) throws RemoteException;
}
