package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableModel;

/**
 * The TableHeaderConfigurator adds a context menu to the
 * table header, which allows to choose the shown columns.
 *
 * When added to a table, this
 * TableHeaderConfigurator listens for property changes of the table
 * and marks itself to the table with putClientProperty
 * ("headerconfigurator", this).
 *
 * Usage:<br>
<pre>
 * // and add the TableHeaderConfigurator
 * TableHeaderConfigurator.addTo(jt, thcm);
</pre>
 **/
public class TableHeaderConfigurator extends MouseAdapter
        implements PropertyChangeListener,
        TableColumnModelListener {

    protected JTable jt;
    protected MapListTableModel mltm;
    // the ResourceBundle to find the column names in, same as
    // the model.
    protected ResourceBundle rb;
    // own resource bundle to find the resource "showcolumn.tmpl"
    protected ResourceBundle myrb = RB.getBundle(this);
    protected String rbprefix;

    protected TableHeaderConfigurationModel thcm;

    protected int sourcecolumn;
    protected int targetcolumn;
    protected JPopupMenu popupmenu;
    protected List menuitems;
    protected List lockedwidthitems;
    protected ActionListener columnnameitemal =
            new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (thcm != null) {
                thcm.setInCurrentConfig(
                    e.getActionCommand(),
                    ((JCheckBoxMenuItem)e.getSource()).isSelected());
            }
        }
    };
    protected ActionListener lockedwidthitemal =
            new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (thcm != null) {
                thcm.setInCurrentLockedWidth(
                        e.getActionCommand(),
                        ((JCheckBoxMenuItem)e.getSource()).isSelected()
                        ? 50
                        : -1);
            }
        }
    };

    protected TableCellSizeAdjustor cellsizeadjustor;

    /**
     * Creates an empty TableHeaderConfigurator.
     * Does not known anything to do, just provides a PopupMenu
     * with no data or functions.
     */
    public TableHeaderConfigurator() {
        sourcecolumn = -1;
        targetcolumn = -1;
        popupmenu = new JPopupMenu();

        menuitems = new LinkedList();
        lockedwidthitems = new LinkedList();
    }

    /**
     * Creates a TableHeaderConfigurator, that uses
     * the TableHeaderConfigurationModel thcmx as a model of
     * possible configurations of a Table, the model is associated to,
     * when the TableHeaderConfigurator is added to this Table.
     *
     * This implies, that a MapListTableModel is associated to the
     * Table.
     *
     * @param thcmx A model.
     */
    public TableHeaderConfigurator(TableHeaderConfigurationModel thcmx) {
        this();
        setModel(thcmx);
    }

    public void setModel(TableHeaderConfigurationModel thcmx) {
        if (thcmx == thcm) {
            return;
        }

        if (thcm != null) {
            thcm.removePropertyChangeListener(this);
        }

        thcm = thcmx;

        if (thcm != null) {
            thcm.addPropertyChangeListener(this);
        }

        if (mltm != null && thcm != null) {
            mltm.setHeader(thcm.getCurrentConfiguration());
            generatePopupMenu(); // needs not to be done, if thcm is null
        }
    }

    protected void setModelHeader(String[] newheader) {
        if (mltm != null && newheader != null) {
            mltm.setHeader(newheader);
        }
    }

    /**
     * Does nothing here.
     */
    protected void spreadLockedWidthColumns() {
    }

    /**
     * Takes the MapListTableModel of the given table, which
     * also provides a header to display the columns.
     * If jtx == null, nothing is done.
     *
     * @exception IllegalStateException if the TableModel is not
     * a MapListTableModel.
     */
    protected void addToTableModel(JTable jtx) {
        if (jtx == null) {
            return;
        }

        TableModel newmodel = jtx.getModel();
        if (!(newmodel instanceof MapListTableModel)) {
            throw new IllegalStateException(
                    "error.MapListTableModelOnly");
        }

        mltm = (MapListTableModel)newmodel;
        reloadResourceBundle();
    }

    /**
     * Adds this TableHeaderConfigurator to a JTable and removes
     * it from the table it was added to before.
     *
     * If the tablemodel is no MapListTableModel, a exception is thrown:
     * IllegalStateException("error.MapListTableModelOnly");
     */
    public void addTo(JTable jtx) {
        if (jtx == jt) {
            return;
        }

        if (jt != null) {
            jt.getTableHeader().removeMouseListener(this);
            jt.removePropertyChangeListener(this);
            jt.getColumnModel().removeColumnModelListener(this);
            jt.putClientProperty("headerconfigurator", null);
            cellsizeadjustor = null;
        }

        jt = jtx;

        addToTableModel(jt);
        if (jt != null) {
            jt.getTableHeader().addMouseListener(this);
            jt.addPropertyChangeListener(this);
            jt.getColumnModel().addColumnModelListener(this);
            jt.putClientProperty("headerconfigurator", this);

            Object o = jt.getClientProperty("cellsizeadjustor");
            if (o != null && o instanceof TableCellSizeAdjustor) {
                cellsizeadjustor = (TableCellSizeAdjustor)o;
            }
        }

        if (thcm != null) {
            setModelHeader(thcm.getCurrentConfiguration());
            generatePopupMenu();
        }
    }

    public void setTableCellSizeAdjustor(TableCellSizeAdjustor tcsax) {
        cellsizeadjustor = tcsax;
        generatePopupMenu();
    }

    /**
     * Takes the resource bundle and the resource prefix for the
     * column names from the MapListTableModel.
     * This method does NOT regenerate the popup menu.
     */
    public void reloadResourceBundle() {
        if (mltm == null) {
            return;
        }

        rb = mltm.getResourceBundle();
        if (rb == null) {
            // there is no resource bundle
            rb = RB.getBundle(
                    this);
        }

        rbprefix = mltm.getResourcePrefix();
        if (rbprefix == null) {
            rbprefix = "";
        }
    }

    protected void generatePopupMenu() {
        if (thcm == null || rb == null) {
            return;
        }

        popupmenu.removeAll();
        menuitems.clear();
        lockedwidthitems.clear();

        JCheckBoxMenuItem mi;
        String[] allheaders = thcm.getAllHeaders();
        for (int i = 0;
                i < allheaders.length;
                i++) {
            mi = new JCheckBoxMenuItem(
                    MF.format(
                            RB.getString(
                                    myrb,
                                    "showcolumn.tmpl"),
                            RB.getString(
                                    rb,
                                    rbprefix
                                    + allheaders[i])));
            mi.setActionCommand(allheaders[i]);
            mi.addActionListener(columnnameitemal);
            popupmenu.add(mi);
            menuitems.add(mi);
        }
    }

    protected void checkPopupMenu() {
        if (thcm == null) {
            return;
        }

        Set ce = thcm.getCurrentConfigAsSet();
        JCheckBoxMenuItem mi;

        Iterator it = menuitems.iterator();
        while (it.hasNext()) {
            mi = (JCheckBoxMenuItem)it.next();
            mi.setSelected(
                    ce.contains(mi.getActionCommand()));
        }

        ce = thcm.getCurrentLockedWidth().keySet();

        it = lockedwidthitems.iterator();
        while (it.hasNext()) {
            mi = (JCheckBoxMenuItem)it.next();
            mi.setSelected(
                    ce.contains(mi.getActionCommand()));
        }
    }

    public void mousePressed(MouseEvent e) {
        checkPopup(e);
        sourcecolumn = -1;
        targetcolumn = -1;
    }

    public void mouseReleased(MouseEvent e) {
        checkPopup(e);

        if (sourcecolumn > -1
        && targetcolumn > -1
        && sourcecolumn != targetcolumn) {
            thcm.moveCurrentColumn(sourcecolumn, targetcolumn);
        }
    }

    public void mouseClicked(MouseEvent e) {
        checkPopup(e);
    }

    private void checkPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            checkPopupMenu();
            popupmenu.show(jt.getTableHeader(), e.getX(), e.getY());
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == thcm) {
            if ("currentConfiguration".equals(evt.getPropertyName())) {
                setModelHeader((String[])evt.getNewValue());
            }
        } else
        {
            evt.getSource();
        }
    }

    public void columnMarginChanged(ChangeEvent e) {
    }

    public void columnSelectionChanged(ListSelectionEvent e) {
    }

    public void columnAdded(TableColumnModelEvent e) {
    }

    public void columnMoved(TableColumnModelEvent e) {
        if (sourcecolumn == -1) {
            sourcecolumn = e.getFromIndex();
        }
        targetcolumn = e.getToIndex();
    }

    public void columnRemoved(TableColumnModelEvent e) {
    }

    /**
     * Creates a TableHeaderConfigurator for the given model and
     * adds it to the table.
     */
    public static void addTo(
            JTable jt,
            TableHeaderConfigurationModel thcmx) {
        TableHeaderConfigurator thc = new TableHeaderConfigurator(thcmx);
        thc.addTo(jt);
    }
}
