package biz.wellenex.quarterback.swing.logic;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/** This helps to display a user editable tree, that shall match a LogicExpr
 * in the used JTree. See
 * {@link biz.wellenex.quarterback.util.logic}
 * for description of LogicExpr.
 */
public class LogicExprTreeCellRenderer
        extends DefaultTreeCellRenderer {

    private LogicExprRendererHelper helper;

    /** Creates a renderer using a default LogicExprRendererHelper. */
    public LogicExprTreeCellRenderer() {
        this(null);
    }

    /** Creates a renderer using the given helper, or a default one if it is {@code null}. */
    public LogicExprTreeCellRenderer(LogicExprRendererHelper helper) {
        this.helper = helper == null ? new LogicExprRendererHelper() : helper;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        super.getTreeCellRendererComponent(tree, null, selected, expanded, leaf, row, hasFocus);

        return helper.equipLabel(this, (Color) UIManager.get("Tree.foreground"), value);
    }
}
