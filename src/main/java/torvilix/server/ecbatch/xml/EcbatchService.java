package torvilix.server.ecbatch.xml;

import torvilix.common.xml.Context;
import torvilix.server.util.XMLService;

/**
 * The XMLService of the profile "ecbatch" ([Profiles] ecbatch): the menu of a user's pages, and
 * the files page shown after a login.
 */
public class EcbatchService extends XMLService
{
   private static final long serialVersionUID = 4385104761905132567L;

   public EcbatchService(String version)
   {
      super(version);
   }

   public Context createContext(String user)
   {
      Context context = new Context(user);
      context.addEntry("Files", getDefaultService());
      context.addEntry("Jobs", "ecaccess/Jobs/Track");
      context.addEntry("Queues", "ecaccess/Queues/List");
      context.addEntry("Certificates", "account/Certificates/Download");
      return context;
   }

   public String getDefaultService()
   {
      return "ecaccess/Files/TorvilixList";
   }
}
