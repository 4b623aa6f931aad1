/*
 * Keeps the table's row height equal to the tallest preferred height among its default cell
 * renderers and editors. The height is measured again whenever the look and feel changes or a
 * default renderer or editor is replaced. Each time, every registered component is probed once.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JTable which fits heights of rows to the preferred heights of the default
 * cell renderers and cell editors.
 */
public class RowResizingJTable extends JTable {

    public RowResizingJTable() {
        super();
    }

    /**
     *
     * @param dm TableModel
     */
    public RowResizingJTable(TableModel dm) {
        super(dm);
    }

    /**
     *
     * @param dm TableModel
     * @param cm TableColumnModel
     */
    public RowResizingJTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
    }

    /**
     *
     * @param dm TableModel
     * @param cm TableColumnModel
     * @param sm ListSelectionModel
     */
    public RowResizingJTable(TableModel dm, TableColumnModel cm,
            ListSelectionModel sm) {
        super(dm, cm, sm);
    }

    /**
     *
     * @param numRows int
     * @param numColumns int
     */
    public RowResizingJTable(int numRows, int numColumns) {
        this(new DefaultTableModel(numRows, numColumns));
    }

    /**
     *
     * @param rowData Object[][]
     * @param columnNames Object[]
     */
    public RowResizingJTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    }

    /**
     * Each renderer and editor is asked for its component for a null value at row 0, column 0.
     * That component is refreshed with updateUI so its size reflects the current look and feel,
     * and its preferred height is folded into a running maximum.
     */
    protected void computeRowHeight() {
        // Starting below any real height means the later check leaves the row height alone when
        // nothing was measured.
        int height = -1;
        Enumeration enumeration = null;
        try {
            enumeration = defaultRenderersByColumnClass.keys();
            while (enumeration.hasMoreElements()) {
                Component c = getDefaultRenderer((Class) enumeration.nextElement()).
                        getTableCellRendererComponent(
                                this, null, false, false, 0, 0);
                if (c instanceof JComponent) {
                    ((JComponent) c).updateUI();
                }
                height = Math.max(height, c.getPreferredSize().height);
            }
        } catch (NullPointerException e) {}
        try {
            enumeration = defaultEditorsByColumnClass.keys();
            while (enumeration.hasMoreElements()) {
                Component c = getDefaultEditor((Class) enumeration.nextElement()).
                              getTableCellEditorComponent(
                        this, null, false, 0, 0);
                if (c instanceof JComponent) {
                    ((JComponent) c).updateUI();
                }
                height = Math.max(height, c.getPreferredSize().height);
            }
            // Heights of 0 or 1 are ignored. With a 16-pixel renderer and a 20-pixel editor, rows
            // become 20 pixels high.
            if (height > 1) {
                setRowHeight(height);
            }
        } catch (NullPointerException e) {}
    }

    @Override
    public void updateUI() {
        computeRowHeight();
        super.updateUI();
    }

    @Override
    public void setDefaultRenderer(Class columnClass,
                                   TableCellRenderer renderer) {
        super.setDefaultRenderer(columnClass, renderer);
        // The height is measured after the superclass stores the new renderer, so the renderer
        // counts toward the maximum. The editor override below works the same way.
        computeRowHeight();
    }

    @Override
    public void setDefaultEditor(Class columnClass,
                                 TableCellEditor editor) {
        super.setDefaultEditor(columnClass, editor);
        computeRowHeight();
    }

}
