package torvilix.common.xml;

/**
 * A help note shown beside the page.
 */
public class Tips implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _title;
   private final String      _text;

   public Tips(String title, String text)
   {
      _title = title;
      _text = text;
   }
}
