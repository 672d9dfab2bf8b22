package torvilix.common.xml;

/**
 * A file upload field: its label and the name it posts under.
 */
public class Fil implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _label;
   private final String      _name;

   public Fil(String label, String name)
   {
      _label = label;
      _name = name;
   }
}
