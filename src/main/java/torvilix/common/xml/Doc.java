package torvilix.common.xml;

/**
 * A page: the service its form posts to, a title, the content, and its tips and hidden
 * parameters as components.
 */
public class Doc extends Container
{
   private static final long serialVersionUID = 1L;
   private final String      _service;
   private String            _title;
   private Content           _content;

   public Doc(String service)
   {
      this(service, null);
   }

   public Doc(String service, Content content)
   {
      _service = service;
      _content = content;
   }

   public Doc(Content content)
   {
      this(null, content);
   }

   public void setTitle(String title)
   {
      _title = title;
   }

   public void setContent(Content content)
   {
      _content = content;
   }

   public void addTips(Tips tips)
   {
      addComponent(tips);
   }

   public void addTips(Tips[] tips)
   {
      addComponents((Object[]) tips);
   }

   public void addParam(Param param)
   {
      addComponent(param);
   }
}
