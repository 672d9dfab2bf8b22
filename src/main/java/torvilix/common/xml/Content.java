package torvilix.common.xml;

/**
 * The body of a page.
 */
public class Content extends Container
{
   private static final long serialVersionUID = 1L;

   public Content()
   {
   }

   public Content(Object component)
   {
      addComponent(component);
   }
}
