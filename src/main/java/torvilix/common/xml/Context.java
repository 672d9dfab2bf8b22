package torvilix.common.xml;

import java.util.LinkedHashMap;

/**
 * A user's context, built by the profile's XMLService after a login: the menu of the user's
 * pages, each label leading to its service, in the order added.
 */
public class Context implements XMLizable
{
   private static final long                   serialVersionUID = 1L;
   private final String                        _user;
   private final LinkedHashMap<String, String> _entries         = new LinkedHashMap<>();

   public Context(String user)
   {
      _user = user;
   }

   public void addEntry(String label, String service)
   {
      _entries.put(label, service);
   }
}
