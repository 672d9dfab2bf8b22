package torvilix.common.xml;

/**
 * An option of a select or a box of a checkbox field: the value it posts and its label.
 */
public class Opt implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _value;
   private final String      _label;
   private final boolean     _selected;

   public Opt(String value, String label)
   {
      this(value, label, false);
   }

   public Opt(String value, String label, boolean selected)
   {
      _value = value;
      _label = label;
      _selected = selected;
   }
}
