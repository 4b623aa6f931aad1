package biz.wellenex.quarterback.swing.logic;

import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.AlgebraicExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This provides an editor widget for LogicExprs, see
 * {@link biz.wellenex.quarterback.util.logic} for details.
 * Actually it uses the JTree for showing the structure
 * and a popup menu to add elements. The element's states
 * are mapped to the foreground colour of their tree cell.
 */
public class LogicExprEditor
        extends JPanel {

    /** Shall be used by derived classes for localised messages */
    protected ResourceBundle rb;
    /** Shall be used by derived classes to interact with GUI elements */
    protected JTree thetree;
    /** Contains the model for the represented logicexpr. */
    protected LogicExprTreeModel themodel;
    /** Shall be used by derived classes */
    protected Action addanda;
    /** Shall be used by derived classes */
    protected Action addora;
    /** Shall be used by derived classes */
    protected Action addnota;

    /** Shall be used by derived classes */
    protected Action insertanda;
    /** Shall be used by derived classes */
    protected Action insertora;
    /** Shall be used by derived classes */
    protected Action insertnota;
    /** Shall be used by derived classes */
    protected Action dropa;
    private boolean rendererset = false;

    /** Constructs an instance of the LogicExprEditor without
     * an expression. You should
     * use {@link #setLogicExpr(biz.wellenex.quarterback.util.logic.LogicExpr) }
     * to set the edited expression and have a look at
     * {@link #getLogicExpr() }.
     */
    public LogicExprEditor() {

        super(new BorderLayout());

        rb = RB.getBundle(this);

        themodel = new LogicExprTreeModel();
        thetree = new JTree(themodel);

        thetree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        add("Center", new JScrollPane(thetree));

        addanda = TOM.makeAction(rb, "action.addand", new NewAlgebraicNodeAction(ANDExpr.class, true));

        addora = TOM.makeAction(rb, "action.addor", new NewAlgebraicNodeAction(ORExpr.class, true));

        addnota = TOM.makeAction(rb, "action.addnot", new NewAlgebraicNodeAction(NOTExpr.class, true));

        insertanda = TOM.makeAction(rb, "action.insertand", new NewAlgebraicNodeAction(ANDExpr.class, false));

        insertora = TOM.makeAction(rb, "action.insertor", new NewAlgebraicNodeAction(ORExpr.class, false));

        insertnota = TOM.makeAction(rb, "action.insertnot", new NewAlgebraicNodeAction(NOTExpr.class, false));

        dropa = TOM.makeAction(rb, "action.drop", new DropNodeAction());

        thetree.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                checkPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                checkPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                checkPopup(e);
            }

            private void checkPopup(MouseEvent e) {
                TreePath clickpath = thetree.getPathForLocation(e.getX(), e.getY());
                if (clickpath == null) {
                    if (thetree.isEditing()) {
                        thetree.cancelEditing();
                    }
                    return;
                }

                if (e.isPopupTrigger()) {
                    if (!thetree.isPathSelected(clickpath)) {
                        thetree.getSelectionModel().setSelectionPath(clickpath);
                    }

                    JPopupMenu popup = getPopupMenu();

                    preparePopup(clickpath, popup);

                    popup.show(thetree, e.getX(), e.getY());
                }
            }
        });
    }

    private JPopupMenu popup;

    /** Internally used as popup menu for the JTree.
     * By overriding {@link #addPopupMenuEntries(javax.swing.JPopupMenu) }
     * you may enrich the popup menu to fulfill requirements of
     * the derived class, without copying the whole method.
     */
    protected JPopupMenu getPopupMenu() {

        if (popup == null) {

            popup = new JPopupMenu();

            popup.add(new JMenuItem(addanda));
            popup.add(new JMenuItem(addora));
            popup.add(new JMenuItem(addnota));

            popup.add(new JMenuItem(insertanda));
            popup.add(new JMenuItem(insertora));
            popup.add(new JMenuItem(insertnota));

            addPopupMenuEntries(popup);

            popup.add(new JMenuItem(dropa));
        }

        return popup;
    }

    /** Intended to be overridden */
    protected void addPopupMenuEntries(JPopupMenu popup) {
    }

    /** Provides the model for editing.
     * Afterwards you can obtain it by
     * {@link #getLogicExpr() }
     */
    public void setLogicExpr(LogicExpr expression) {
        /** Fortunately you may change the expression later on! */

        if (!rendererset)

            setTreeCellRenderer(new LogicExprTreeCellRenderer());

        themodel.setRoot(expression);
    }

    /** Returns the edited expression.
     * You may get null if {@link #setLogicExpr(biz.wellenex.quarterback.util.logic.LogicExpr) }
     * wasn't called or its parameter was {@code null}.
     */
    public LogicExpr getLogicExpr() {
        Object root = themodel.getRoot();
        return root instanceof LogicExpr ? (LogicExpr) root : null;
    }

    /** Adds a TreemodelListener to the JTree's model.
     * Alias for <code>thetree.getModel().addTreeModelListener(l)</code>.
     */
    public void addTreeModelListener(TreeModelListener l) {
        thetree.getModel().addTreeModelListener(l);
    }

    /** Sets the LogicExpr tree's cell editor and makes the tree editable.
     * 
     * Note that the value returned by
     * the editor's {@code getCellEditorValue} method must be one of the node values
     * or a null.
     */
    public void setTreeCellEditor(TreeCellEditor tce) {
        thetree.setEditable(true);
        thetree.setCellEditor(tce);
    }

    /** Overrides the default LogicExprTreeCellRenderer of this editor instance.
     * Only the first renderer set takes effect.
     */
    public void setTreeCellRenderer(TreeCellRenderer renderer) {
        if (!rendererset) {
            thetree.setCellRenderer(renderer);
            rendererset = true;
        }
    }

    /** Called before the popup menu is shown for the clicked path; intended to be overridden. */
    protected void preparePopup(TreePath clickpath, JPopupMenu popup) {
    }

    private class NewAlgebraicNodeAction
            extends AbstractAction {

        private Class myclazz;
        private boolean doadd;

        public NewAlgebraicNodeAction(Class clazz, boolean doadd) {
            myclazz = clazz;
            this.doadd = doadd;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            TreePath selpath = thetree.getSelectionModel().getSelectionPath();

            if (selpath == null) {
                return;
            }

            try {
                if (doadd) {
                    themodel.addLogicExpr(selpath, (LogicExpr) myclazz.newInstance());
                } else {
                    themodel.insertLogicExpr(selpath, (LogicExpr) myclazz.newInstance());
                }
            } catch (InstantiationException invokex) {
                invokex.printStackTrace();
            } catch (IllegalAccessException invokex) {
                invokex.printStackTrace();
            }
        }
    }

    private class DropNodeAction
            extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {

            TreePath selpath = thetree.getSelectionModel().getSelectionPath();

            if (selpath == null) {
                return;
            }

            Object o = selpath.getLastPathComponent();
            boolean several = o instanceof AlgebraicExpr && ((AlgebraicExpr) o).getExpressions().size() > 1;

            if ((several
                    && JOptionPane.showConfirmDialog(
                    LogicExprEditor.this,
                    RB.getString(rb, "dropalgebraic.text"),
                    RB.getString(rb, "dropalgebraic.title"),
                    JOptionPane.YES_NO_OPTION) == 0)

                    || (!several
                    && o instanceof LogicExpr
                    && JOptionPane.showConfirmDialog(
                    LogicExprEditor.this,
                    RB.getString(rb, "dropany.text"),
                    RB.getString(rb, "dropany.title"),
                    JOptionPane.YES_NO_OPTION) == 0)) {
                themodel.dropLogicExpr(selpath);
            }
        }
    }
}
