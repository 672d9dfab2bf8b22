package torvilix.common.xml;

/**
 * A table cell: its text and alignment. The middle value is passed as given (the beans pass
 * null).
 */
public class Col implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _text;
   private final String      _img;
   private final String      _align;

   public Col(String text)
   {
      this(text, null, null);
   }

   public Col(String text, String img, String align)
   {
      _text = text;
      _img = img;
      _align = align;
   }
}
