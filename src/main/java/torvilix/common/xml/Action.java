package torvilix.common.xml;

/**
 * A bar of buttons or a select of target pages.
 */
public class Action extends Container
{
   private static final long serialVersionUID = 1L;

   public Action()
   {
   }

   public Action(Button button)
   {
      addComponent(button);
   }

   public Action(Button[] buttons)
   {
      addComponents((Object[]) buttons);
   }

   public Action(Select select)
   {
      addComponent(select);
   }
}
