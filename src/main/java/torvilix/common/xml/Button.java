package torvilix.common.xml;

/**
 * A button: its label, the value posted as "button", and the page it posts to (else the page's
 * own service).
 */
public class Button implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _label;
   private final String      _value;
   private final String      _service;

   public Button(String label, String value)
   {
      this(label, value, null);
   }

   public Button(String label, String value, String service)
   {
      _label = label;
      _value = value;
      _service = service;
   }
}
