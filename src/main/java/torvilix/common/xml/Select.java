package torvilix.common.xml;

import java.util.Vector;

/**
 * A select of an action bar. Named "select", the chosen option's value is the page posted to.
 */
public class Select implements XMLizable
{
   private static final long    serialVersionUID = 1L;
   private final String         _name;
   private final String         _label;
   private final Vector<Object> _opts            = new Vector<>();

   public Select(String name, String label, Opt opt)
   {
      this(name, label, new Opt[] { opt });
   }

   public Select(String name, String label, Opt[] opts)
   {
      _name = name;
      _label = label;
      addOpts(opts);
   }

   public void addOpts(Opt[] opts)
   {
      Container.add(_opts, (Object[]) opts);
   }
}
