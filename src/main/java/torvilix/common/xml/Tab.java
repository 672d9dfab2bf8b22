package torvilix.common.xml;

/**
 * A table of rows and pads. A ticked row posts "name.rowId=rowValue"; type is "radio" or
 * "checkbox".
 */
public class Tab extends Container
{
   private static final long serialVersionUID = 1L;
   private final String      _name;
   private final String      _type;

   public Tab(String name, String type)
   {
      _name = name;
      _type = type;
   }

   public Tab(Object[] components)
   {
      this(null, null);
      addComponents(components);
   }
}
