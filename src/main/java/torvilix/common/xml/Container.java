package torvilix.common.xml;

import java.util.Vector;

/**
 * Base of the pages that hold children, kept in the order they were added. Null children are
 * skipped.
 */
abstract class Container implements XMLizable
{
   private static final long serialVersionUID = 1L;
   public Vector<Object>     components       = new Vector<>();

   public void addComponent(Object component)
   {
      add(components, component);
   }

   public void addComponents(Object... children)
   {
      add(components, children);
   }

   /**
    * Adds the items that are not null; a null array adds nothing.
    */
   static void add(Vector<Object> to, Object... items)
   {
      if (items != null)
         for (Object item : items)
            if (item != null)
               to.add(item);
   }
}
