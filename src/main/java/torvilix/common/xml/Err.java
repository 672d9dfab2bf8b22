package torvilix.common.xml;

/**
 * An error message shown as the content of a page.
 */
public class Err implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _title;
   private final String      _text;

   public Err(String title, String text)
   {
      _title = title;
      _text = text;
   }
}
