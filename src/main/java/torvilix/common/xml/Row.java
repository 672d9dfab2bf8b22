/*
 * Collects the fields of one table row for rendering. The value constructors set the link and
 * selection fields and pass their columns to addCols, and the setters fill in or change any field
 * afterwards, so a row can also be built empty with Row() and completed field by field.
 */
package torvilix.common.xml;

import java.util.Vector;

/**
 * A table row. A selectable row posts its id and value when ticked; with a service its value
 * links to that page. The alt text and image decorate the link.
 */
public class Row implements XMLizable
{
   private static final long    serialVersionUID = 1L;
   /**
    * Final and never cleared in this class, so each addCols call adds to the columns already held
    * instead of replacing them.
    */
   private final Vector<Object> _cols            = new Vector<>();
   private String               _id;
   private String               _value;
   private String               _service;
   private String               _alt;
   private String               _img;
   private boolean              _selectable;
   private boolean              _selected;

   public Row()
   {
   }

   public Row(Col[] cols)
   {
      addCols(cols);
   }

   /**
    * Leaves the service null, so the value shows without a page link.
    */
   public Row(String value, boolean selectable, String alt, Col[] cols)
   {
      this(value, selectable, alt, null, cols);
   }

   public Row(String value, boolean selectable, String alt, String service, Col[] cols)
   {
      _value = value;
      _selectable = selectable;
      _alt = alt;
      _service = service;
      addCols(cols);
   }

   public void setId(String id)
   {
      _id = id;
   }

   public void setImg(String img)
   {
      _img = img;
   }

   public void setSelected(boolean selected)
   {
      _selected = selected;
   }

   public void setSelectable(boolean selectable)
   {
      _selectable = selectable;
   }

   public void setAlt(String alt)
   {
      _alt = alt;
   }

   public void setService(String service)
   {
      _service = service;
   }

   public void setValue(String value)
   {
      _value = value;
   }

   public void addCols(Col[] cols)
   {
      Container.add(_cols, (Object[]) cols);
   }
}
