/*
 * Holds an optional title and description plus child components. Every constructor goes through
 * the two-string one, so a title or description not given stays null.
 */
package torvilix.common.xml;

/**
 * A group of fields, tables and actions, with an optional title and description.
 */
public class Grp extends Container
{
   private static final long serialVersionUID = 1L;
   private final String      _title;
   private final String      _desc;

   public Grp()
   {
      this(null, null);
   }

   public Grp(Object component)
   {
      this(null, null, component);
   }

   public Grp(Object[] components)
   {
      this(null, null, components);
   }

   public Grp(String title, String desc)
   {
      _title = title;
      _desc = desc;
   }

   public Grp(String title, String desc, Object component)
   {
      this(title, desc);
      // A null component is skipped by Container.add, leaving the group empty.
      addComponent(component);
   }

   public Grp(String title, String desc, Object[] components)
   {
      this(title, desc);
      // A null array adds nothing. Null entries in it are skipped, and the rest keep their order.
      addComponents(components);
   }
}
