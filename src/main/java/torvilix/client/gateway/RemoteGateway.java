/*
 * Declares the calls a server makes on a gateway over RMI. Every method but getRoot declares
 * IOException, which RemoteException extends, so transport failures arrive through that clause.
 * File calls also declare ECtransException, and the association and destination calls declare
 * DataBaseException. Overloads of one verb differ in how the destination is named: by strings
 * (cookie, user, remote and name, down to fewer parts) or by ECUser, MSUser and ECtransDestination
 * objects with a cookie. The object forms of put and get pass a ProxySocket where the string forms
 * pass a long ticket.
 */
package torvilix.client.gateway;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECtransDestination;
import torvilix.common.database.MSUser;
import torvilix.common.ectrans.ECtransException;
import torvilix.common.technical.ProxySocket;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A gateway as the server calls it over RMI once it has registered (GatewayEJB): its root, the
 * files of its ECtrans destinations (string forms by cookie, user, remote and file name, or by
 * user, association and destination), its associations and destinations, and the sockets it opens
 * and plugs for interactive sessions. A gateway that lacks a newer form answers it with
 * IOException("not implemented").
 */
public interface RemoteGateway extends Remote {
  /**
   * The only call that declares just RemoteException, so it reports no ECtrans or database
   * failure.
   */
  String getRoot() throws RemoteException;

  boolean remove(String cookie, String ecuser, String remote, String name) throws ECtransException, IOException;

  /**
   * In the object form the cookie comes after the destination, unlike the string form above, where
   * it comes first.
   */
  boolean remove(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie) throws ECtransException, IOException;

  void del(String cookie, String ecuser, String remote, String name) throws ECtransException, IOException;

  /**
   * The shortest string form, with neither cookie nor user.
   */
  void del(String remote, String name) throws ECtransException, IOException;

  void del(String ecuser, String remote, String name) throws ECtransException, IOException;

  void del(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name) throws ECtransException, IOException;

  void put(String cookie, String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, IOException;

  /**
   * Same as the form above, with a size argument added.
   */
  void put(String cookie, String ecuser, String remote, String name, long ticket, long posn, long size) throws ECtransException, IOException;

  void put(String remote, String name, long ticket, long posn) throws ECtransException, IOException;

  void put(String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, IOException;

  /**
   * The object forms take a ProxySocket and posn in place of the ticket of the string forms.
   */
  void put(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket socket, long posn) throws ECtransException, IOException;

  void put(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket socket, long posn, long size) throws ECtransException, IOException;

  long size(String cookie, String ecuser, String remote, String name) throws ECtransException, IOException;

  long size(String remote, String name) throws ECtransException, IOException;

  long size(String ecuser, String remote, String name) throws ECtransException, IOException;

  long size(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name) throws ECtransException, IOException;

  void get(String cookie, String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, IOException;

  /**
   * These two shorter forms carry no posn.
   */
  void get(String remote, String name, long ticket) throws ECtransException, IOException;

  void get(String ecuser, String remote, String name, long ticket) throws ECtransException, IOException;

  void get(String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, IOException;

  void get(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket socket, long posn) throws ECtransException, IOException;

  /**
   * move, list, mkdir and rmdir exist only in the object form, each with a cookie.
   */
  void move(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String source, String target) throws ECtransException, IOException;

  String[] list(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String path) throws ECtransException, IOException;

  void mkdir(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String path) throws ECtransException, IOException;

  void rmdir(ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String path) throws ECtransException, IOException;

  /**
   * Names the target method as a string and gives parameter types and arguments in two arrays; as
   * RMI arguments and result, these values must be serializable or remote.
   */
  Object invoke(String cookie, String ecuser, String remote, String location, String method, Class<?>[] argTypes, Object[] args) throws ECtransException, IOException;

  /**
   * Keys and values are any Object, under the same serialization rule as invoke.
   */
  void setAttribute(String cookie, String ecuser, String remote, String location, Object key, Object value) throws ECtransException, IOException;

  Object getAttribute(String cookie, String ecuser, String remote, String location, Object key) throws ECtransException, IOException;

  boolean removeSocketHandler(String user, String host, int port) throws IOException;

  MSUser getAssociation(String name) throws DataBaseException, IOException;

  void deleteAssociation(String name) throws DataBaseException, IOException;

  MSUser[] getAssociationList(String name) throws DataBaseException, IOException;

  ECUser[] getECUserDetails(String name) throws DataBaseException, IOException;

  /**
   * Insert and update take the linked users as one string, ecuserlist, not as an ECUser array.
   */
  void updateAssociation(MSUser association, String ecuserlist) throws DataBaseException, IOException;

  void insertAssociation(MSUser association, String ecuserlist) throws DataBaseException, IOException;

  ECtransDestination getECtransDestination(String name) throws DataBaseException, IOException;

  ECtransDestination[] getECtransDestinationList() throws DataBaseException, IOException;

  void close(ProxySocket socket) throws IOException;

  /**
   * The second open adds a login before host and port.
   */
  void open(ProxySocket socket, String host, int port) throws IOException;

  void open(ProxySocket socket, String login, String host, int port) throws IOException;

  /**
   * Plugs a display ("[vnc=]host", a port) through this gateway: "host:port" of the plug.
   */
  String plug(String gateway, String target, int port) throws IOException;

  /**
   * A longer form of plug that also names user, host and agent before gateway, target and port.
   */
  String plug(String user, String host, String agent, String gateway, String target, int port) throws IOException;
}
