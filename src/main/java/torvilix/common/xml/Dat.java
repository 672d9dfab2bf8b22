package torvilix.common.xml;

import java.util.Vector;

/**
 * A field: its label, value and the name it posts under. The type is null for a text field,
 * "select", "textarea" or "checkbox"; the options are those of a select or the boxes of a
 * checkbox field.
 */
public class Dat implements XMLizable
{
   private static final long    serialVersionUID = 1L;
   private final String         _label;
   private final String         _value;
   private final String         _name;
   private final String         _type;
   private final Vector<Object> _opts            = new Vector<>();
   // Three display switches, passed on as given: (false, true, true) for the browse select of the
   // files pages, (false, false, false) for a value only shown.
   private boolean              _flag1;
   private boolean              _flag2;
   private boolean              _flag3;

   public Dat(String label, String value)
   {
      this(label, value, null, null);
   }

   public Dat(String label, String value, String name)
   {
      this(label, value, name, null);
   }

   public Dat(String label, String value, String name, String type)
   {
      _label = label;
      _value = value;
      _name = name;
      _type = type;
   }

   public Dat(String label, String value, String name, String type, Opt opt)
   {
      this(label, value, name, type);
      addComponent(opt);
   }

   public Dat(String label, String value, String name, String type, Opt[] opts)
   {
      this(label, value, name, type);
      Container.add(_opts, (Object[]) opts);
   }

   public Dat(String label, String value, String name, String type, boolean flag1, boolean flag2,
         boolean flag3)
   {
      this(label, value, name, type);
      _flag1 = flag1;
      _flag2 = flag2;
      _flag3 = flag3;
   }

   public void addComponent(Opt opt)
   {
      Container.add(_opts, opt);
   }
}
