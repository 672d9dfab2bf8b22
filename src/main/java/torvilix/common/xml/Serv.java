package torvilix.common.xml;

import java.util.Vector;

/**
 * A page ("domain/Bean/Method") to go to, with the parameters to pass it.
 */
public class Serv implements XMLizable
{
   private static final long    serialVersionUID = 1L;
   private final String         _service;
   private final Vector<Object> _params          = new Vector<>();

   public Serv(String service)
   {
      _service = service;
   }

   public Serv(String service, Param[] params)
   {
      this(service);
      Container.add(_params, (Object[]) params);
   }
}
