/*
 * Stateless session bean base that inherits SessionEJB's gateway and logging helpers. The
 * container callbacks do nothing except log on create and remove, and the session context is
 * ignored.
 */
package torvilix.server.util;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StateLessEJB extends SessionEJB implements SessionBean
{
   private static final long serialVersionUID = 572521914508776981L;
   private static final Logger _log  = LogManager.getLogger(StateLessEJB.class);

   public void setSessionContext(SessionContext sessionContext)
   {}

   public void ejbCreate() throws javax.ejb.CreateException
   {
      _log.debug("Creating EJB");
   }

   public void ejbActivate()
   {}

   public void ejbPassivate()
   {}

   public void ejbRemove()
   {
      _log.debug("Removing EJB");
   }

}
