package biz.wellenex.quarterback.swing.logic;

import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.RB;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JLabel;

/** Helps at rendering LogicExprs in Trees or other
 * containers that use renderers.
 * It may also handle other Objects that can be returned in place
 * of an operand by a LogicExprTreeModel.
 * 
 * Just pass a derived class of LogicExprRendererHelper to the LogicExprTreeCellRenderer's
 * constructor and that renderer will use its helper functions.
 */
public class LogicExprRendererHelper {

    protected ResourceBundle rb = RB.getBundle(this);

    /** Returns a localized representation for object,
     * if object is an element of the Logicexpression,
     * otherwise it just returns object.toString().
     * If object is {@code null} it returns the i18n value for "node.undefined".
     * Derived classes may handle other
     * operands returned by a LogicExprTreeModel.
     */
    public String getRenderableString(Object object) {

        if (object == null) {
            return RB.getString(rb, "node.undefined");
        }

        if (object instanceof Null) {
            return RB.getString(rb, "node.empty");
        }

        if (object instanceof ANDExpr) {
            return RB.getString(rb, "node.and");
        }

        if (object instanceof ORExpr) {
            return RB.getString(rb, "node.or");
        }

        if (object instanceof NOTExpr) {
            return RB.getString(rb, "node.not");
        }

        return object.toString();
    }

    /** Sets the label's text and its foreground colour; undefined or not ready expressions are shown in red. */
    public JLabel equipLabel(JLabel renderer, Color foreground, Object object) {
        renderer.setText(getRenderableString(object));

        if (object != null && !(object instanceof Null)
                && (!(object instanceof LogicExpr) || ((LogicExpr) object).isReady())) {
            renderer.setForeground(foreground == null ? Color.BLACK : foreground);
        } else {
            renderer.setForeground(Color.RED);
        }

        return renderer;
    }
}
