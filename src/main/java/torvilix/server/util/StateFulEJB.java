/*
 * Stateful session bean base bound to an ECaccess token. ejbCreate(token) takes the Eccmd from
 * EccmdRepository and copies root, user and token from its session. It derives the JNDI name from
 * the EJB object's text and registers the bean with GatewayEJB under token and name; ejbRemove
 * unregisters it. setSessionContext must run before either ejbCreate, since both read
 * _sessionContext. Passivation drops the Eccmd and activation fetches it again by the stored
 * token.
 */
package torvilix.server.util;

import torvilix.common.database.ECSession;
import torvilix.common.technical.Cnf;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.EccmdInterface;
import torvilix.server.ejb.eccmd.Eccmd;
import torvilix.server.ejb.eccmd.EccmdRepository;
import torvilix.server.ejb.gateway.GatewayEJB;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StateFulEJB extends SessionEJB implements SessionBean
{
   private static final long  serialVersionUID = -8799172574436686326L;
   /**
    * Shared by all instances and used only in debug messages. It goes up after each successful
    * create and down on each remove.
    */
   private static int         _count           = 0;
   private static final Logger          _log    = LogManager.getLogger(StateFulEJB.class);
   private Eccmd              _eccmd           = null;
   private SessionContext     _sessionContext  = null;
   private String             _token           = null;
   private String             _user            = null;
   private String             _jndi            = null;
   private String             _root            = null;
   private ECSession          _session         = null;

   public void ejbActivate()
   {
      _log.debug("Activating " + _root + ":" + _jndi + " for " + _user + ":" + _token);
      try
      {
         // Restores the Eccmd cleared by ejbPassivate, using the token kept in the bean. Any
         // failure becomes an EJBException that carries only the message text.
         _eccmd = EccmdRepository.get(_token);
      }
      catch (Exception e)
      {
         throw new javax.ejb.EJBException(e.getMessage());
      }
   }

   public void ejbCreate() throws javax.ejb.CreateException
   {
      // The no-argument create uses the caller principal's name as the token.
      ejbCreate(_sessionContext.getCallerPrincipal().getName());
   }

   public static long getTime() throws ParseException
   {
      // The current moment, truncated to whole seconds by the formatting in getTime(Date, Time).
      return getTime(new Date(System.currentTimeMillis()), new Time(System.currentTimeMillis()));
   }

   public static long getTime(Date d, Time t) throws ParseException
   {
      // Joins the calendar day of d with the clock time of t and parses the result in the default
      // time zone. The result is milliseconds since the epoch, with sub-second parts dropped.
      return (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss")).parse((new SimpleDateFormat("yyyy.MM.dd")).format(d) + " " + (new SimpleDateFormat("HH:mm:ss")).format(t)).getTime();
   }

   public void ejbPassivate()
   {
      _log.debug("Passivating " + _root + ":" + _jndi + " for " + _user + ":" + _token);
      _eccmd = null;
   }

   public void ejbRemove()
   {
      try
      {
         // A failed unregistration is only logged; the counter below is still decremented.
         GatewayEJB.removeBean(_token, _jndi, this);
      }
      catch (Exception e)
      {
         _log.error("Can't remove " + _jndi + " for token " + _token, e);
      }
      _log.debug("Removing " + _root + ":" + _jndi + " for " + _user + ":" + _token + " (" + --_count + ")");
   }

   public void setSessionContext(SessionContext sessionContext)
   {
      _sessionContext = sessionContext;
   }

   public void ejbCreate(String token) throws javax.ejb.CreateException
   {
      // The text is expected to hold the JNDI name before its last ':'. For example, "a/b:1"
      // yields "a/b".
      String ejbName = _sessionContext.getEJBObject().toString();
      int pos;
      try
      {
         // A token unknown to the repository, or an Eccmd without a session, fails creation. The
         // CreateException handler below rethrows this unchanged.
         if ((_eccmd = EccmdRepository.get(token)) == null || (_session = _eccmd.getECSession()) == null)
         {
            _log.error("Invalid ECaccess Token: " + token);
            throw new javax.ejb.CreateException("Invalid ECaccess Token");
         }
         _root = _session.getRoot();
         _user = _session.getECUserName();
         _token = _session.getToken();
         if ((pos = ejbName.lastIndexOf(':')) == -1)
         {
            _log.error("Can't get jndi name from " + ejbName);
            throw new javax.ejb.CreateException("Can't get jndi name from " + ejbName);
         }
         _jndi = ejbName.substring(0, pos);
         boolean expired;
         // JNDI names listed under Other/restrictedEJB need a session that is at most seven days
         // old.
         for (String ejb : Cnf.listAt("Other", "restrictedEJB"))
            if (ejb.equals(_jndi))
            {
               _log.debug("Restricted EJB detected (" + _jndi + ")");
               expired = true;
               try
               {
                  // 7 × 24 × 3600 × 1000 = 604,800,000 ms. The bean is expired when the session's
                  // date and time plus one week falls before now. Because expired starts as true,
                  // a ParseException also rejects the bean.
                  expired = (getTime(_session.getDate(), _session.getTime()) + (7l * 24l * 3600l * 1000l) < getTime());
               }
               catch (ParseException e)
               {
                  _log.debug(e);
               }
               if (expired)
               {
                  _log.warn("Certificate expired for " + _jndi);
                  throw new javax.ejb.CreateException("Certificate expired for that purpose");
               }
               else
                  _log.debug("EJB is authorized");
               // The check runs for the first matching entry only.
               break;
            }
         try
         {
            // Any failure to register, whatever its cause, is reported as "Can't get remote
            // gateway".
            GatewayEJB.putBean(token, _jndi, this);
         }
         catch (Exception e)
         {
            _log.error("Can't get remote gateway");
            throw new javax.ejb.CreateException("Can't get remote gateway");
         }
      }
      catch (NamingException | IOException io)
      {
         throw new javax.ejb.CreateException(io.toString());
      }
      catch (javax.ejb.CreateException ce)
      {
         throw ce;
      }
      catch (Exception other)
      {
         _log.error(other);
         throw new javax.ejb.CreateException(other.getMessage());
      }
      // Reached only after every check and the registration have passed, so the counter counts
      // only created beans.
      _log.debug("Creating " + _root + ":" + _jndi + " for " + _user + ":" + _token + " (" + ++_count + ")");
   }

   public byte[] createCertificate() throws EccmdException, RemoteException
   {
      return _eccmd.createCertificate();
   }

   public EccmdInterface getEccmdConnection() throws EccmdException, RemoteException
   {
      return _eccmd.getEccmdConnection();
   }

   public String getToken()
   {
      return _token;
   }

   public String getUser()
   {
      return _user;
   }

   /**
    * Gateway notifications only produce debug output here.
    */
   public void gatewayBack()
   {
      _log.debug("Gateway " + _root + " is back");
   }

   public void gatewayGone()
   {
      _log.debug("Gateway " + _root + " has gone");
   }

   public EJBObject getEJBObject()
   {
      return _sessionContext.getEJBObject();
   }

   public String getJndi()
   {
      return _jndi;
   }

   public String getRoot()
   {
      return _root;
   }

   public ECSession getECSession()
   {
      return _session;
   }

   public void logTransfer(String service, String source, boolean input, long size, long duration, String comment)
   {
      // Uses the ECUser of the session bound at creation, then delegates to SessionEJB's ECUser
      // overload.
      logTransfer(_session.getECUser(), service, source, input, size, duration, comment);
   }

   public void logActivity(String service, long duration, String comment)
   {
      logActivity(_session.getECUser(), service, duration, comment);
   }

}
