/*
 * Base table cell renderer that passes each value through the subclass's format before the
 * inherited label rendering, so subclasses supply only format.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** a flexible cell renderer */
public abstract class FormattableTableCellRenderer
			extends DefaultTableCellRenderer
			implements SwingConstants {
   public FormattableTableCellRenderer() {
   }
   public FormattableTableCellRenderer(int alignment) {
       this();
       // Takes SwingConstants values such as LEFT or RIGHT, which subclasses can name unqualified
       // because the class implements that interface.
       setHorizontalAlignment(alignment);
   }
   public Component getTableCellRendererComponent(JTable table,
                                                  Object value,
                                                  boolean isselected,
                                                  boolean hasfocus,
                                                  int row,
                                                  int column ) {
       // If format throws ClassCastException, for example a Number-expecting format given a
       // String, the raw value is rendered instead.
       try {
	   value = format(value);
       } catch (ClassCastException e) {
	   // ignore; use inherited behaviour
       }
       return super.getTableCellRendererComponent(table, value,
                                          isselected, hasfocus, row, column);
   }
   
   public abstract Object format(Object value);
}
