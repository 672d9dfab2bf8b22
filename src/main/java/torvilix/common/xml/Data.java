package torvilix.common.xml;

/**
 * A file the gateway hands out for a user's session: the server path, the name it is given, the
 * mode ("DS" streamed by the gateway, "FTP") and, when known, its size.
 */
public class Data implements XMLizable
{
   private static final long serialVersionUID = 1L;
   private final String      _user;
   private final String      _token;
   private final String      _file;
   private final String      _name;
   private final String      _mode;
   // Passed on as given: the files page passes true for a copy of an ECfs file.
   private final boolean     _flag;
   private final String      _size;

   public Data(String user, String token, String file, String name, String mode)
   {
      this(user, token, file, name, mode, false, null);
   }

   public Data(String user, String token, String file, String name, String mode, boolean flag,
         String size)
   {
      _user = user;
      _token = token;
      _file = file;
      _name = name;
      _mode = mode;
      _flag = flag;
      _size = size;
   }
}
