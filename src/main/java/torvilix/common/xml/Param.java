package torvilix.common.xml;

/**
 * A hidden parameter, posted back with the page's form or passed with a service.
 */
public class Param implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _name;
   private final String      _value;

   public Param(String name, String value)
   {
      _name = name;
      _value = value;
   }
}
