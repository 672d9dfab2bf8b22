/*
 * Adds a profile-based XMLService to the stateful bean. After the parent validates and registers
 * the bean, ejbCreate binds a service, and exceptionHandler and getContext delegate to it.
 * getXMLService keeps one shared instance per profile name, created on first request. It builds
 * the instance by reflection from the class named under Profiles in configuration, passing the
 * caller's gateway version to its String constructor.
 */
package torvilix.server.util;

import torvilix.common.technical.Cnf;
import torvilix.common.xml.Context;
import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.lang.reflect.InvocationTargetException;
import java.rmi.server.ServerNotActiveException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StateFulXML extends StateFulEJB
{
   private static final long  serialVersionUID = -3891619364819107395L;
   private static final Logger          _log    = LogManager.getLogger(StateFulXML.class);
   private static Hashtable<String, XMLService>  _services;
   private XMLService                   _service;

   public void ejbCreate(String token) throws javax.ejb.CreateException
   {
      super.ejbCreate(token);
      String profile = null;
      try
      {
         // The session profile is read only for the error message; the service itself is requested
         // under the fixed name "ecbatch".
         profile = getECSession().getProfile();
         _service = getXMLService("ecbatch");
      }
      catch (Exception e)
      {
         _log.error("Profile not found: " + profile, e);
         throw new javax.ejb.CreateException("Profile not found: " + profile);
      }
   }

   public XMLizable exceptionHandler(Exception e)
   {
      return _service.exceptionHandler(this, e);
   }

   public Context getContext()
   {
      return _service.createContext(getUser());
   }

   /**
    * Synchronized, so creating the map and the check-then-put run under one lock. Cached services
    * are shared by all beans, so a service keeps the gateway version of whichever caller created
    * it first.
    */
   public static synchronized XMLService getXMLService(String profile) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, EccmdException, ServerNotActiveException
   {
      XMLService service = null;
      String className;
      if (profile != null)
      {
         if (_services == null)
            _services = new Hashtable<String, XMLService>();
         if (_services.containsKey(profile))
            service = _services.get(profile);
         else if ((className = Cnf.at("Profiles", profile)) != null)
         {
            // The configured class needs a public constructor taking one String. Reflection
            // failures propagate as the declared exceptions and are not cached.
            service = (XMLService) Class.forName(className).getConstructor(new Class[] { String.class }).newInstance(new Object[] { getGatewayVersion() });
            _services.put(profile, service);
         }
      }
      // A null profile or a missing configuration entry leaves service null and ends in an
      // EccmdException.
      if (service == null)
      {
         _log.warn("Profile not found: " + profile);
         throw new EccmdException("Profile not found: " + profile);
      }
      else
         return service;
   }

}
