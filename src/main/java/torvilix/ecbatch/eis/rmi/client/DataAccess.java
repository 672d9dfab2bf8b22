/*
 * Declares the gateway calls of the batch daemon's remote module. Most file operations come in two
 * forms: one names the user and destination as plain strings (cookie, ecuser, remote), the other
 * passes ECUser, MSUser and ECtransDestination objects. File calls declare ECtransException and
 * IOException besides RemoteException, while the association, destination and gateway lookups
 * declare DataBaseException. Every argument and result crosses RMI, so at run time each must be
 * serializable, remote or primitive.
 */
package torvilix.ecbatch.eis.rmi.client;

import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECtransDestination;
import torvilix.common.database.Gateway;
import torvilix.common.database.MSUser;
import torvilix.common.ecaccess.ClientInterface;
import torvilix.common.ectrans.ECtransException;
import torvilix.common.technical.ProxySocket;

import java.io.IOException;
import java.rmi.RemoteException;

/**
 * What the batch daemon calls over RMI to reach the gateways (GatewayProxy): each call names the
 * gateway first. A module of the start, bound in the registry under its service name.
 */
public interface DataAccess extends ClientInterface {
  /**
   * Declares no checked failure beyond RemoteException, so its answer comes only through the
   * boolean.
   */
  boolean available(String gateway) throws RemoteException;

  boolean remove(String gateway, String cookie, String ecuser, String remote, String name) throws ECtransException, RemoteException, IOException;

  /**
   * Unlike the string form above, this remove takes no file name, only the destination and cookie.
   */
  boolean remove(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie) throws ECtransException, RemoteException, IOException;

  void del(String gateway, String cookie, String ecuser, String remote, String name) throws ECtransException, RemoteException, IOException;

  void del(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name) throws ECtransException, RemoteException, IOException;

  /**
   * In the string form the ticket is a plain long; the object form below takes a ProxySocket
   * instead.
   */
  void put(String gateway, String cookie, String ecuser, String remote, String name, long ticket, long posn, long size) throws ECtransException, RemoteException, IOException;

  void put(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket ticket, long posn, long size) throws ECtransException, RemoteException, IOException;

  /**
   * The object-form get takes posn but no size, unlike put.
   */
  void get(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name, ProxySocket ticket, long posn) throws ECtransException, RemoteException, IOException;

  long size(String gateway, String cookie, String ecuser, String remote, String name) throws ECtransException, RemoteException, IOException;

  long size(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String name) throws ECtransException, RemoteException, IOException;

  void move(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String source, String destinationFile) throws ECtransException, RemoteException, IOException;

  String[] list(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String remotePath) throws ECtransException, RemoteException, IOException;

  void mkdir(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String remotePath) throws ECtransException, RemoteException, IOException;

  void rmdir(String gateway, ECUser ecuser, MSUser msuser, ECtransDestination destination, String cookie, String remotePath) throws ECtransException, RemoteException, IOException;

  /**
   * The string-form get takes a long ticket, as the string-form put does.
   */
  void get(String gateway, String cookie, String ecuser, String remote, String name, long ticket, long posn) throws ECtransException, RemoteException, IOException;

  /**
   * The method is named as a string, and its argument types and values travel as two separate
   * arrays, argTypes beside args.
   */
  Object invoke(String gateway, String cookie, String ecuser, String remote, String location, String method, Class<?>[] argTypes, Object[] args) throws ECtransException, RemoteException, IOException;

  /**
   * Key and value are plain Objects, so any serializable pair can be passed; a key or value the
   * RMI layer cannot marshal fails the call at run time.
   */
  void setAttribute(String gateway, String cookie, String ecuser, String remote, String location, Object key, Object value) throws ECtransException, RemoteException, IOException;

  Object getAttribute(String gateway, String cookie, String ecuser, String remote, String location, Object key) throws ECtransException, RemoteException, IOException;

  /**
   * Identified by user, host and port rather than by cookie or destination, and declares no
   * ECtransException.
   */
  boolean removeSocketHandler(String gateway, String user, String host, int port) throws RemoteException, IOException;

  MSUser getAssociation(String gateway, String name) throws DataBaseException, RemoteException, IOException;

  void deleteAssociation(String gateway, String name) throws DataBaseException, RemoteException, IOException;

  MSUser[] getAssociationList(String gateway, String name) throws DataBaseException, RemoteException, IOException;

  ECUser[] getECUserDetails(String gateway, String name) throws DataBaseException, RemoteException, IOException;

  /**
   * The EC users come as one string, ecuserlist, rather than as an array.
   */
  void updateAssociation(String gateway, MSUser association, String ecuserlist) throws DataBaseException, RemoteException, IOException;

  void insertAssociation(String gateway, MSUser association, String ecuserlist) throws DataBaseException, RemoteException, IOException;

  ECtransDestination getECtransDestination(String gateway, String name) throws DataBaseException, RemoteException, IOException;

  ECtransDestination[] getECtransDestinationList(String gateway) throws DataBaseException, RemoteException, IOException;

  /**
   * The only call without a gateway argument; it and getGateway declare no IOException.
   */
  Gateway[] getGatewayList() throws DataBaseException, RemoteException;

  Gateway getGateway(String gateway) throws DataBaseException, RemoteException;
}
