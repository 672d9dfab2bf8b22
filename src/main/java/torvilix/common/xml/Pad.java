package torvilix.common.xml;

/**
 * A line of text across a table: its caption, a total, or (empty) the note that the table has
 * no rows.
 */
public class Pad implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _text;
   private final boolean     _empty;

   public Pad(String text)
   {
      this(text, false);
   }

   public Pad(String text, boolean empty)
   {
      _text = text;
      _empty = empty;
   }
}
