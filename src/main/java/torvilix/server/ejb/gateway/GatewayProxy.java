package torvilix.server.ejb.gateway;

import torvilix.client.gateway.RemoteGateway;
import torvilix.common.callback.CallBackObject;
import torvilix.common.database.DataBaseException;
import torvilix.common.database.ECUser;
import torvilix.common.database.ECtransDestination;
import torvilix.common.database.MSUser;
import torvilix.common.ectrans.ECtransException;
import torvilix.common.rmi.SocketConfig;
import torvilix.common.technical.Cnf;
import torvilix.common.technical.Grant;
import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.DataAccess;
import torvilix.ecbatch.eis.rmi.client.EccmdConnection;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.eccmd.FileTicket;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages all the RemoteGateway instances (client side)
 * to implement proxies to ensure return compatibility with previous releases
 *
 */
public final class GatewayProxy extends CallBackObject implements DataAccess {

   private static final long serialVersionUID = -2016840782510186994L;

   private final static transient Logger _log = LogManager.getLogger(GatewayProxy.class);

   public GatewayProxy() throws RemoteException {

   }

   private void _log(String request,Object[] args) {
	   StringBuilder result = new StringBuilder();
      // Each argument is quoted and null is written bare, joined by commas. For example, the
      // arguments ("g1", null, 5) are logged as Gateway.remove("g1",null,"5").
      for(Object arg : args)
         result.append(result.length() == 0 ? "" : ",").append(arg != null ? "\"" + arg + "\"" : "null");
      _log.info("Gateway." + request + "(" + result.toString() + ")");
   }

   // Masks the authentication cookie so that it does not end up in the logs.
   private static String _hideCookie(String cookie) {
      // A null cookie stays null, so the log still shows whether a cookie was sent.
      return cookie != null ? "***" : null;
   }

   /**
    * Returns the correct password to access the Eccmdd service.
    *
    * @return result password of the Eccmdd service
    * @exception RemoteException RMI exception.
    */

   @Override
   public String getPassword() throws RemoteException {
      // Reads the "password" entry of the "Jeccmdd" section of the configuration.
      return Cnf.at("Jeccmdd","password");
   }

   /**
    * Returns the correct login to access the Eccmdd service.
    *
    * @return result login of the Eccmdd service
    * @exception RemoteException RMI exception.
    */

   @Override
   public String getRoot() throws RemoteException {
      // Reads the "user" entry of the "Jeccmdd" section of the configuration.
      return Cnf.at("Jeccmdd","user");
   }

   /**
    * Returns the service name
    *
    * @return result service currently running
    * @exception RemoteException RMI exception.
    */

   @Override
   public String getService() throws RemoteException {
      return "GatewayProxy";
   }

   /**
    * Test availability of remote gateway.
    *
    * @param gateway gateway name.
    * @return result is remote gateway available ?
    * @exception RemoteException RMI exception.
    */

   @Override
   public boolean available(String gateway) throws RemoteException {
      boolean result;

      try {
         RemoteGateway remote = GatewayEJB.getRemoteGatewayByRoot(gateway);
         // A gateway counts as available only if it is registered and its stub returns a root.
         result = (remote != null && remote.getRoot() != null);
      }
      catch(EccmdException e) {
         String message = e.getMessage();
         // An unregistered gateway is an expected answer here and is not logged. Any other lookup
         // failure is logged as a warning. In both cases the gateway is reported as unavailable.
         if(!("Remote gateway " + gateway + " not registered").equals(message))
            _log.warn(e);
         result = false;

      }

      _log.debug("Availability of gateway " + gateway + ": " + result);

      return result;
   }

   /**
    * Removing a file on remote gateway.
    *
    * @param gateway gateway name
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user
    * @param name remote file path
    * @return <tt>true</tt> if ok
    * @exception ECtransException ectrans error
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public boolean remove(String gateway,String cookie,String ecuser,String remote,String name) throws ECtransException, RemoteException, IOException {
      // The cookie is masked before logging. Every other argument is written as it is.
      _log("remove",new Object[] { gateway,_hideCookie(cookie),ecuser,remote });
      // The gateway must support cookies whatever the cookie value is, because only the cookie
      // form of remove is called.
      GatewayDescription desc = new GatewayDescription(gateway,true);
      return desc.getRemoteGateway().remove(cookie,ecuser,remote,name);
   }

   /**
    * Removing a file on remote gateway.
    *
    * @param gateway gateway name
    * @param ecuser ecuser
    * @param msuser msuser
    * @param destination destination
    * @param cookie cookie
    * @return <tt>true</tt> if ok
    * @exception ECtransException ectrans error
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public boolean remove(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie) throws ECtransException, RemoteException, IOException {
      _log("remove",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName() });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      // The ECtransProxy operations are refused for older gateways and name the reported version,
      // so the caller can tell which gateway needs upgrading.
      if(desc.ectransProxySupported()) 
          return desc.getRemoteGateway().remove(ecuser,msuser,destination,cookie);
      else
          throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
    * Deleting a file on remote gateway.
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param name remote file path
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void del(String gateway,String cookie,String ecuser,String remote,String name) throws ECtransException, RemoteException, IOException {
      _log("del",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,name });
      // With a null cookie, cookie support is not required, so older gateways fall back to their
      // own signatures. A gateway that does support cookies still receives the null cookie.
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      // The first match decides which call is made: cookie support first, then the 1.0.0 form
      // without a user, then the form with a user.
      if(desc.cookieSupported())
         desc.getRemoteGateway().del(cookie,ecuser,remote,name);
      else if(desc.isV100())
         desc.getRemoteGateway().del(remote,name);
      else
         desc.getRemoteGateway().del(ecuser,remote,name);
   }

   /**
    * Deleting a file on remote gateway.
    *
    * @param gateway gateway name.
    * @param ecuser ecuser
    * @param msuser msuser
    * @param destination destination
    * @param cookie cookie for authentication
    * @param name remote file path
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void del(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String name) throws ECtransException, RemoteException, IOException {
      _log("del",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),name });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if(desc.ectransProxySupported())
         desc.getRemoteGateway().del(ecuser,msuser,destination,cookie,name);
      else
          throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
    * Sends a file to remote gateway.
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param name remote file path
    * @param ticket transfer ticket
    * @param posn file offset to resume
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void put(String gateway,String cookie,String ecuser,String remote,String name,long ticket,long posn, long size) throws ECtransException, RemoteException, IOException {
      // This is logged under the name "syncPut", which matches the completion and error messages
      // written in the finally block.
      _log("syncPut",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,name,ticket,posn,size });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      long newTicket = ticket;
      Grant grant = null;

      // Gateways in the "localGateway" list use the caller's ticket as it is. Any other gateway
      // gets a fresh ticket from a Grant bound to the loopback address and the configured proxy
      // data host and port, with 646 as the default port.
      if(!Cnf.listAt("Other","localGateway").contains(gateway)) {
         grant = new Grant(ticket,"127.0.0.1",Cnf.at("ProxySocket","dataHost",SocketConfig.getPublicAddress("ProxySocket")),Cnf.at("ProxySocket","dataPort",646));
         newTicket = grant.grant();
      }
      Throwable exception = null;
      try {
         if (desc.cookieSupported()){
            // Gateways in the 2.2 series take no size argument on put, so the size is dropped for
            // them.
            if (desc.isV220()){
               desc.getRemoteGateway().put(cookie,ecuser,remote,name,newTicket,posn);
            } else {
               desc.getRemoteGateway().put(cookie,ecuser,remote,name,newTicket,posn,size);
            }
         }
         else if(desc.isV100())
            desc.getRemoteGateway().put(remote,name,newTicket,posn);
         else
            desc.getRemoteGateway().put(ecuser,remote,name,newTicket,posn);
         
         FileTicket result;

         try {
            // The check uses the original ticket, not the granted one, because the transfer record
            // is kept under the caller's ticket.
            result = EccmdConnection.getInstance().getEccmdConnection().check(ticket);
         } catch(EccmdException e) {
            throw new ECtransException(e.getMessage());
         }

         // A transfer is logged only when the check returns a file ticket. A null result completes
         // the put silently.
         if(result != null)
            GatewayEJB.logTransfer(ecuser,gateway,"ectrans",result.getName(),result.getMode() == 0,result.getSize(),result.getDuration(),remote);

         // Setting the ticket to -1 marks success for the finally block. Any exception thrown
         // before this point leaves the granted ticket in place, so the grant is cancelled.
         newTicket = -1;
      } catch (ECtransException | IOException e) {
         exception = e;
         throw e;
      } catch (Throwable t) {
          exception = t;
          ECtransException ee = new ECtransException(t.getMessage());
          ee.initCause(t);
          throw ee;
      } finally {
         // On failure the grant is cancelled and any error from the cancel is swallowed, so the
         // exception that is already propagating is the one the caller sees.
         if (newTicket != -1){
            _log.warn("syncPut error on " + gateway + ": ticket=" + newTicket, exception); 
            if(grant != null) 
               try { 
                  grant.cancel(); 
               } catch (Throwable e) { }
         }
         else
            _log.info("syncPut completed on " + gateway);
     }
   }

   /**
    * Sends a file to remote gateway.
    *
    * @param gateway gateway name.
    * @param ecuser ecuser
    * @param msuser msuser
    * @param destination ECtrans destination
    * @param cookie cookie for authentication
    * @param name remote file path
    * @param ticket transfer socket ticket
    * @param posn file offset to resume
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void put(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String name,ProxySocket ticket,long posn,long size) throws ECtransException, RemoteException, IOException {
      _log("syncPut",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),name,ticket.getTicket(),posn,size });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if(desc.ectransProxySupported()) {
         ProxySocket newTicket = ticket;
         Grant grant = null;

         if(!Cnf.listAt("Other","localGateway").contains(gateway)) {
            // The granted ticket keeps the data host and port of the caller's ProxySocket. Only
            // the ticket number is replaced.
            grant = new Grant(ticket.getTicket(),"127.0.0.1",ticket.getDataHost(),ticket.getDataPort());
            newTicket = new ProxySocket(grant.grant(),ticket.getDataHost(),ticket.getDataPort(),false);
         }
         Throwable exception = null;
         try {
            // For the ECtransProxy put, gateways in the 2.2 series take no size argument.
            if (desc.isV220())
                    desc.getRemoteGateway().put(ecuser,msuser,destination,cookie,name,newTicket,posn);               
                else
                    desc.getRemoteGateway().put(ecuser,msuser,destination,cookie,name,newTicket,posn,size);
                    // This runs after either put call, not only after the else branch. Setting the
                    // ticket to null marks success, so the finally block neither warns nor cancels
                    // the grant.
                    newTicket = null;
	 } catch (ECtransException | IOException e) {
            exception = e;
               throw e;
	 } catch (Throwable t) {
               exception = t;
               ECtransException ee = new ECtransException(t.getMessage());
               ee.initCause(t);
               throw ee;
	 } finally {
            if (newTicket != null){
               _log.warn("syncPut error on " + gateway + ": ticket=" + newTicket.getTicket() + "@" + newTicket.getDataHost() + ":" + newTicket.getDataPort(), exception);
               if(grant != null)
                  try {
                        grant.cancel();
                  } catch(Throwable e) { }
            }
            else
               _log.info("syncPut completed on " + gateway);
        }
      }
      else
          throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
    * Get size of a file on a remote gateway.
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param name remote file name
    * @return file size on remote server
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public long size(String gateway,String cookie,String ecuser,String remote,String name) throws ECtransException, RemoteException, IOException {
      _log("size",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,name });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      // This uses the same dispatch order as del: the cookie form first, then the 1.0.0 form, then
      // the form with a user name.
      return desc.cookieSupported() ? desc.getRemoteGateway().size(cookie,ecuser,remote,name) : desc.isV100() ? desc.getRemoteGateway().size(remote,name) : desc.getRemoteGateway().size(ecuser,remote,name);
   }

   /**
    * Get size of a file on a remote gateway.
    *
    * @param gateway gateway name.
    * @param ecuser ecuser
    * @param msuser msuser
    * @param destination ECtrans destination
    * @param cookie cookie for authentication
    * @param name remote file name
    * @return file size on remote server
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public long size(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String name) throws ECtransException, RemoteException, IOException {
      _log("size",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),name });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if (desc.ectransProxySupported())
         return desc.getRemoteGateway().size(ecuser,msuser,destination,cookie,name);
      else
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
    * Moving a file on the remote gateway.
    *
    * @param gateway gateway name.
    * @param ecuser ecuser name
    * @param msuser msuser login
    * @param destination ECtrans destination
    * @param cookie cookie for authentication
    * @param source source file path
    * @param destinationFile destination file path
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void move(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String source,String destinationFile) throws ECtransException, RemoteException, IOException {
      _log("move",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),source,destinationFile });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if (desc.ectransProxySupported())
         desc.getRemoteGateway().move(ecuser,msuser,destination,cookie,source,destinationFile);
      else
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
   * Get a list of the remote files
   * 
   * @param gateway Gateway name.
   * @param ecuser ecuser
   * @param msuser msuser login
   * @param destination ECtrans destination
   * @param cookie cookie for authentication
   * @param remotePath remote path
   * @return String[] remote file names
   * @exception ECtransException error by ectrans
   * @exception RemoteException Error during communication with the remote object
   */

   @Override
   public String[] list(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String remotePath) throws ECtransException, RemoteException, IOException {
      _log("list",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),remotePath });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if (desc.ectransProxySupported())
         return desc.getRemoteGateway().list(ecuser,msuser,destination,cookie,remotePath);
      else
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
   * Create a remote directory
   * 
   * @param gateway Gateway name.
   * @param ecuser ecuser
   * @param msuser msuser login
   * @param destination ECtrans destination
   * @param cookie cookie for authentication
   * @param remotePath remote path
   * @exception ECtransException error by ectrans
   * @exception RemoteException Error during communication with the remote object
   */

   @Override
   public void mkdir(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String remotePath) throws ECtransException, RemoteException, IOException {
      _log("mkdir",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),remotePath });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if (desc.ectransProxySupported())
         desc.getRemoteGateway().mkdir(ecuser,msuser,destination,cookie,remotePath);
      else
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
   * Remove a remote directory
   * 
   * @param gateway Gateway name.
   * @param ecuser ecuser
   * @param msuser msuser login
   * @param destination ECtrans destination
   * @param cookie cookie for authentication
   * @param remotePath remote path
   * @exception ECtransException error by ectrans
   * @exception RemoteException Error during communication with the remote object
   */

   @Override
   public void rmdir(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String remotePath) throws ECtransException, RemoteException, IOException {
      _log("rmdir",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),remotePath });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if (desc.ectransProxySupported())
         desc.getRemoteGateway().rmdir(ecuser,msuser,destination,cookie,remotePath);
      else
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
    * Gets file from a remote gateway.
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param name remote file path
    * @param ticket transfer ticket
    * @param posn file offset to resume
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void get(String gateway,String cookie,String ecuser,String remote,String name,long ticket,long posn) throws ECtransException, RemoteException, IOException {
      _log("syncGet",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,name,ticket,posn });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      long newTicket = ticket;
      Grant grant = null;

      if(!Cnf.listAt("Other","localGateway").contains(gateway)) {
         grant = new Grant(ticket,"127.0.0.1",Cnf.at("ProxySocket","dataHost",SocketConfig.getPublicAddress("ProxySocket")),Cnf.at("ProxySocket","dataPort",646));
         newTicket = grant.grant();
      }
      // The get calls used for 1.0.0 and 1.2.0 take no offset. A non-zero position is therefore
      // rejected, because it cannot be passed on to these versions.
      if((desc.isV100() || desc.isV120()) && posn > 0)
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". No support for resume on get.");
      Throwable exception = null;
      try {
	 if (desc.cookieSupported()){
            desc.getRemoteGateway().get(cookie,ecuser,remote,name,newTicket, posn);
	 } else if(desc.isV100()) {
            desc.getRemoteGateway().get(remote,name,newTicket);
	 } else if(desc.isV120()) {
             desc.getRemoteGateway().get(ecuser,remote,name,newTicket);
	 } else {
             desc.getRemoteGateway().get(ecuser,remote,name,newTicket,posn);
	 }
         FileTicket result;
         try {
            // As with put, the transfer record is looked up under the caller's original ticket.
            result = EccmdConnection.getInstance().getEccmdConnection().check(ticket);
         } catch(EccmdException e) {
            throw new ECtransException(e.getMessage());
         }
         if(result != null)
            GatewayEJB.logTransfer(ecuser,gateway,"ectrans",result.getName(),result.getMode() == 0,result.getSize(),result.getDuration(),remote);

         // Setting the ticket to -1 marks success. If it is still set in the finally block, the
         // grant is cancelled and a warning is logged.
         newTicket = -1;
      } catch (ECtransException | IOException e) {
         exception = e;
         throw e;
      } catch (Throwable t) {
         exception = t;
         ECtransException ee = new ECtransException(t.getMessage());
         ee.initCause(t);
         throw ee;
      } finally {
         if (newTicket != -1){
             _log.warn("syncGet error on " + gateway + ": ticket=" + newTicket, exception); 
             if (grant != null)
                 try {
                     grant.cancel();
                 } catch (Throwable e) {    					
                 }
         }
         else
            _log.info("syncGet completed on " + gateway);
   	}
    }

   /**
    * Gets file from a remote gateway.
    *
    * @param gateway gateway name.
    * @param ecuser ecuser
    * @param msuser msuser login
    * @param destination ECtrans destination
    * @param cookie cookie for authentication
    * @param name remote file path
    * @param ticket transfer socket ticket
    * @param posn file offset to resume
    * @exception ECtransException ectrans error.
    * @exception RemoteException Error during communication with the remote object
    */

   @Override
   public void get(String gateway,ECUser ecuser,MSUser msuser,ECtransDestination destination,String cookie,String name,ProxySocket ticket,long posn) throws ECtransException, RemoteException, IOException {
      _log("syncGet",new Object[] { gateway,_hideCookie(cookie),ecuser.getName(),msuser.getName() + "@" + destination.getName(),name,ticket.getTicket(),posn });
      GatewayDescription desc = new GatewayDescription(gateway,cookie != null);
      if (desc.ectransProxySupported()) {
         ProxySocket newTicket = ticket;
         Grant grant = null;
         // The ticket is regranted unless the gateway is in the "localGateway" list. The caller's
         // data host and port are kept.
         if(!Cnf.listAt("Other","localGateway").contains(gateway)) {
            grant = new Grant(ticket.getTicket(),"127.0.0.1",ticket.getDataHost(),ticket.getDataPort());
            newTicket = new ProxySocket(grant.grant(),ticket.getDataHost(),ticket.getDataPort(),false);
         }
         Throwable exception = null;
         try {
            desc.getRemoteGateway().get(ecuser,msuser,destination,cookie,name,newTicket,posn);
            // Setting the ticket to null marks success, which stops the finally block from
            // cancelling the grant.
            newTicket = null;            
         } catch (ECtransException | IOException e) {
            exception = e;
            throw e;
         } catch (Throwable t) {
            exception = t;
            ECtransException ee = new ECtransException(t.getMessage());
            ee.initCause(t);
            throw ee;
         } finally {
            // The warning logs the ticket number together with its data host and port, which is
            // the ticket that was cancelled.
            if (newTicket != null){
               _log.warn("syncGet error on " + gateway + ": ticket=" + newTicket.getTicket() + "@" + newTicket.getDataHost() + ":" + newTicket.getDataPort(), exception); 
               if(grant != null)
                  try {
                     grant.cancel();
                  } catch (Throwable e) {    					
                  }
            }
            else
               _log.info("syncGet completed on " + gateway);
         }
      }
      else
         throw new ECtransException("Gateway " + gateway + " is v" + desc.getVersion() + ". ECtransProxy not supported.");
   }

   /**
    * Use reflexion to invoke a service on the gateway.
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param location path to the object service
    * @param method name of the pending method invocation
    * @param argTypes parameter types
    * @param args parameters
    * @return Object result of the invoke operation
    * @exception ECtransException ectrans error.
    * @exception IOException Error during communication with the remote object
    */

   @Override
   public Object invoke(String gateway,String cookie,String ecuser,String remote,String location,String method,Class<?>[] argTypes,Object[] args) throws ECtransException, IOException {
      _log("invoke",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,location,method,argTypes,args });
      // Invocation, attributes and socket handlers always require cookie support, even when the
      // cookie passed in is null.
      GatewayDescription desc = new GatewayDescription(gateway,true);
      return desc.getRemoteGateway().invoke(cookie,ecuser,remote,location,method,argTypes,args);
   }

   /**
    * Set a serialized object onto the client gateway with a key
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param key unique identifier
    * @param value associated value
    * @exception ECtransException ectrans error.
    * @exception IOException Error during communication with the remote object
    */

   @Override
   public void setAttribute(String gateway,String cookie,String ecuser,String remote,String location,Object key,Object value) throws ECtransException, IOException {
      _log("setAttribute",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,key,value });
      GatewayDescription desc = new GatewayDescription(gateway,true);
      desc.getRemoteGateway().setAttribute(cookie,ecuser,remote,location,key,value);
   }

   /**
    * Gets an object associated to the key set by setAttribute.
    *
    * @param gateway gateway name.
    * @param cookie cookie for authentication
    * @param ecuser ecuser name
    * @param remote remote user name
    * @param key unique identifier
    * @return associated value
    * @exception ECtransException ectrans error.
    * @exception IOException Error during communication with the remote object
    */

   @Override
   public Object getAttribute(String gateway,String cookie,String ecuser,String remote,String location,Object key) throws ECtransException, IOException {
      _log("getAttribute",new Object[] { gateway,_hideCookie(cookie),ecuser,remote,key });
      GatewayDescription desc = new GatewayDescription(gateway,true);
      return desc.getRemoteGateway().getAttribute(cookie,ecuser,remote,location,key);
   }

   /**
    * Disconnect a handler associated to the socket
    *
    * @param gateway gateway name
    * @param user ECtrans username 
    * @param host Connected socket address
    * @param port Connected socket port
    * @exception IOException communication error
    * @return boolean returns true if successful
    */

   @Override
   public boolean removeSocketHandler(String gateway,String user,String host,int port) throws IOException {
      _log("removeSocketHandler",new Object[] { gateway,user,host,port });
      GatewayDescription desc = new GatewayDescription(gateway,true);
      return desc.getRemoteGateway().removeSocketHandler(user,host,port);
   }

   /**
    * Returns details on association
    * 
    * @param gateway gateway name
    * @param name Association name
    * @return MSUser User associated to the specified association name.
    * @exception DataBaseException DB exception
    * @exception IOException communication error
   */

   @Override
   public MSUser getAssociation(String gateway,String name) throws DataBaseException, IOException {
      // Association and destination lookups require both cookie and web services support. For
      // example, a 3.2 gateway is rejected here with an IOException.
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      return desc.getRemoteGateway().getAssociation(name);
   }

   /**
    * Deletes an existing association
    * 
    * @param gateway gateway name
    * @param name Association name
    * @exception DataBaseException DB exception
    * @exception IOException communication error
   */

   @Override
   public void deleteAssociation(String gateway,String name) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      desc.getRemoteGateway().deleteAssociation(name);
   }

   /**
    * Get the list of association from a specified user
    * 
    * @param gateway gateway name
    * @param name user name
    * @return MSUser[] list of association
    * @exception DataBaseException DB exception
    * @exception IOException communication error
    */

   @Override
   public MSUser[] getAssociationList(String gateway,String name) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      return desc.getRemoteGateway().getAssociationList(name);
   }

   /**
    * Get the list of ecusers from a specified association name
    * 
    * @param gateway gateway name
    * @param name user association name
    * @return ECUser[] ecuser list of user
    * @exception DataBaseException DB exception
    * @exception IOException communication error
    */

   @Override
   public ECUser[] getECUserDetails(String gateway,String name) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      return desc.getRemoteGateway().getECUserDetails(name);
   }

   /**
    * Updates a user association
    * 
    * @param gateway gateway name
    * @param association Association object
    * @param ecuserlist comma ECUser separated list
    * @exception DataBaseException DB exception
    * @exception IOException communication error
    */

   @Override
   public void updateAssociation(String gateway,MSUser association, String ecuserlist) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      desc.getRemoteGateway().updateAssociation(association,ecuserlist);
   }

   /**
    * Creates a new user association
    * 
    * @param gateway gateway name
    * @param association Association object
    * @param ecuserlist comma ECUser separated list
    * @exception DataBaseException DB exception
    * @exception IOException communication error
    */

   @Override
   public void insertAssociation(String gateway,MSUser association,String ecuserlist) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      desc.getRemoteGateway().insertAssociation(association,ecuserlist);
   }

   /**
    * Returns an ECtrans destination
    * 
    * @param gateway gateway name
    * @param name ECtrans name
    * @return destination object
    * @exception DataBaseException DB exception
    * @exception IOException communication error
    */
   @Override
   public ECtransDestination getECtransDestination(String gateway,String name) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      return desc.getRemoteGateway().getECtransDestination(name);
   }

   /**
    * Get the list of ECtrans destinations
    * 
    * @param gateway gateway name
    * @return destination objects
    * @exception DataBaseException DB exception
    * @exception IOException communication error
    */
   @Override
   public ECtransDestination[] getECtransDestinationList(String gateway) throws DataBaseException, IOException {
      GatewayDescription desc = new GatewayDescription(gateway,true,true);
      return desc.getRemoteGateway().getECtransDestinationList();
   }

   /**
    * Get the list gateways
    * 
    * @return torvilix.common.database.Gateway[]
    * @exception DataBaseException DB exception
    */

   @Override
   public torvilix.common.database.Gateway[] getGatewayList() throws DataBaseException {
      // This reads the local database directly, so it works even when no remote gateway is
      // registered.
      return GatewayEJB.getDataBase().getGatewayArray();
   }

   /**
    * Get gateway
    * 
    * @param gateway gateway name
    * @return torvilix.common.database.Gateway
    * @exception DataBaseException DB exception
    */

   @Override
   public torvilix.common.database.Gateway getGateway(String gateway) throws DataBaseException {
      return GatewayEJB.getDataBase().getGatewayObject(gateway);
   }

   /**
    * Holds the remote stub and the version of one gateway, along with the feature flags derived
    * from that version. A new one is built on every proxy call, so a gateway that is re-registered
    * with another version is picked up on the next request. Building it throws IOException when
    * the caller requires a feature that this version lacks.
    */
   private final static class GatewayDescription {
      private final RemoteGateway _remote;
      private final String _version;
      private final boolean _cookieSupported;
      private final boolean _ectransProxySupported;
      private final boolean _v100;
      private final boolean _v120;
      private final boolean _v220;

      private GatewayDescription(String gateway,boolean cookieRequired, boolean webServicesRequired) throws IOException {
         try {
            this._remote = GatewayEJB.getRemoteGatewayByRoot(gateway);
            this._version = GatewayEJB.getRemoteGatewayVersionByRoot(gateway);
            // The 1.0.0 and 1.2.0 versions must match exactly. Other versions are matched by
            // prefix.
            _v100 = "1.0.0".equals(_version);
            _v120 = "1.2.0".equals(_version);
            // Cookies are refused for 1.0.0, 1.2.0 and any version starting with 2.0.1, 2.0.2,
            // 2.0.3 or 2.1.0. For example, "2.0.3-b" gets no cookie support while "2.2.1" does.
            this._cookieSupported = !_v100 && !_v120 && !_version.startsWith("2.0.1") && !_version.startsWith("2.0.2") && !_version.startsWith("2.0.3") && !_version.startsWith("2.1.0");
            // Any version starting with "2.2." counts as the 2.2 series.
            this._v220 = _version.startsWith("2.2.");
            // The ECtrans proxy calls need a version whose first character is neither "1" nor "2".
            // For example, "2.2.1" is refused while "3.0.0" is accepted.
            this._ectransProxySupported = !_version.startsWith("1") && !_version.startsWith("2");

            // The cookie check runs before the web services check. A gateway that fails both
            // therefore reports the cookie error.
            if(cookieRequired && !_cookieSupported)
               throw new IOException("ECtrans cookies not supported by " + gateway + " (" + _version + ")");
           
            // Web services are refused for the 1.x and 2.x series and for versions starting with
            // 3.0 through 3.3. For example, "3.1.4" is refused while "4.0.0" is accepted.
            boolean webServicesSupported = !_version.startsWith("1.") && !_version.startsWith("2.") && !_version.startsWith("3.0") && !_version.startsWith("3.1") && !_version.startsWith("3.2") && !_version.startsWith("3.3");
            if(webServicesRequired && !webServicesSupported)
               throw new IOException("WebServices not supported by " + gateway + " (" + _version + ")");
         } catch(EccmdException e) {
            // Only the message of the lookup failure is kept, so callers see a plain IOException
            // with no cause attached.
            throw new IOException(e.getMessage());
         }
      }
      
      /**
       * No web services support is required here. Only the cookie requirement is checked.
       */
      private GatewayDescription(String gateway,boolean cookieRequired) throws IOException {
         this(gateway, cookieRequired, false);
      }

      private RemoteGateway getRemoteGateway() { return _remote; }
      private String getVersion() { return _version; }
      private boolean cookieSupported() { return _cookieSupported; }
      private boolean ectransProxySupported() { return _ectransProxySupported; }
      private boolean isV220() { return _v220; }
      private boolean isV120() { return _v120; }
      private boolean isV100() { return _v100; }
   }
}
