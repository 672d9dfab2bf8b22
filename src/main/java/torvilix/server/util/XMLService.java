/*
 * Abstract profile service holding the gateway version given at construction. Subclasses supply
 * context creation for a user and a default service name. exceptionHandler turns an exception into
 * an XML error document. It embeds the message of an EccmdException and gives every other
 * exception a generic text.
 */
package torvilix.server.util;

import torvilix.common.xml.Content;
import torvilix.common.xml.Context;
import torvilix.common.xml.Doc;
import torvilix.common.xml.Err;
import torvilix.common.xml.XMLizable;
import torvilix.ecbatch.eis.rmi.client.EccmdException;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class XMLService implements Serializable
{
   private static final long  serialVersionUID = -1587145465720722018L;
   private static final Logger          _log    = LogManager.getLogger(XMLService.class);
   private final String                 _version;

   public XMLService(String version)
   {
      _version = version;
   }

   public abstract Context createContext(String user);

   public XMLizable exceptionHandler(SessionEJB ejb, Exception e)
   {
      // Only stateful beans carry a user and token, so only they add them to the debug message.
      if (ejb instanceof StateFulEJB)
      {
         StateFulEJB stateFul = (StateFulEJB) ejb;
         _log.debug("Exception handled for " + stateFul.getUser() + ":" + stateFul.getToken(), e);
      }
      else
         _log.debug("Exception handled", e);
      try
      {
         // Rethrowing lets the catch clauses pick by runtime type. Since e is an Exception, one of
         // the two clauses always returns a Doc.
         throw e;
      }
      catch (EccmdException ee)
      {
         return new Doc(new Content(new Err("Eccmd Protocol Error", "The ECCMD daemon has returned an error concerning your last request. The message received from the ECCMD daemon was : \"" + ee.getMessage() + "\". This error has been recorded for further analysis.")));
      }
      catch (Exception others)
      {
         return new Doc(new Content(new Err("Internal Error",
               "The service you have requested is temporarily unavailable. Please check back again at a later time. This error has been recorded for further analyse.")));
      }
   }

   public abstract String getDefaultService();

   public String getVersion()
   {
      return _version;
   }

}
