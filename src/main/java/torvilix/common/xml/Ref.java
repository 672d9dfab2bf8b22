package torvilix.common.xml;

import java.util.Vector;

/**
 * The answer that sends the gateway elsewhere: to a service, to a file to hand out, and with a
 * login the user's context.
 */
public class Ref implements XMLizable
{
   private static final long    serialVersionUID = 1L;
   private final Vector<Object> _components      = new Vector<>();

   public Ref(Serv serv)
   {
      Container.add(_components, serv);
   }

   public Ref(Data data)
   {
      Container.add(_components, data);
   }

   public Ref(Object[] components)
   {
      Container.add(_components, components);
   }
}
