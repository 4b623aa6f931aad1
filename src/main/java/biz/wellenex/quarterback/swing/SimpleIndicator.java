/*
 * Provides a small panel whose enabled state shows that a related list holds keyboard focus, drawn
 * by a delegate that UIManager looks up. The static block maps the UI class ID to a delegate class
 * name so that UIManager.getUI in updateUI can resolve it. createIndicatedJListPanel wires two
 * indicators to a list's focus events.
 */
package biz.wellenex.quarterback.swing;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * <p>
 * This class is for a very simple visual indication to the user, that a
 * {@link JList} got the focus. Two of them may be placed around a
 * corresponding scroll pane, see {@link #createIndicatedJListPanel(JList)}.
 * </p>
 * <p>
 * The look and feel delegate is looked up under the UI class id
 * "biz.wellenex.quarterback.swing.SimpleIndicatorUI".
 * </p>
 */
public class SimpleIndicator extends JPanel {

    static {
        // Runs when the class is initialised, before any constructor calls updateUI, so the key
        // returned by getUIClassID is always mapped by then.
        UIManager.put("biz.wellenex.quarterback.swing.SimpleIndicatorUI",
                "biz.wellenex.quarterback.swing.BasicSimpleIndicatorUI");
    }

    /**
     * Create instances.
     */
    public SimpleIndicator() {
        super();
        // Indicators start switched off and are turned on only by focus events.
        setEnabled(false);
    }

    /**
     *
     * @param ui The look and feel delegate for this component.
     */
    @Override
    public void setUI(ComponentUI ui) {
        super.setUI(ui);
    }

    @Override
    public void updateUI() {
        setUI(UIManager.getUI(this));
    }

    /**
     *
     * @return String
     */
    @Override
    public String getUIClassID() {
        return "biz.wellenex.quarterback.swing.SimpleIndicatorUI";
    }

    /**
     *
     * @param x boolean
     */
    @Override
    public void setEnabled(boolean x) {
        super.setEnabled(x);
        // Repaints so the delegate redraws for the new enabled state.
        repaint();
    }

    /**
     * Create panel with two instances of {@link SimpleIndicator} around
     * a scroll pane.
     *
     * @param list the JList to relate to
     *
     * @return the panel
     */
    public static JPanel createIndicatedJListPanel(final JList list) {
        JPanel panel = new JPanel(new BorderLayout());
        final SimpleIndicator si1 = new SimpleIndicator();
        final SimpleIndicator si2 = new SimpleIndicator();
        // The string constraints are BorderLayout positions, placing one indicator above the
        // scrolled list and one below it.
        panel.add("North", si1);
        panel.add("Center", new JScrollPane(list));
        panel.add("South", si2);
        // Both indicators follow the list's focus together: enabled when it gains focus, disabled
        // when it loses it.
        list.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                si1.setEnabled(true);
                si2.setEnabled(true);
            }

            public void focusLost(FocusEvent e) {
                si1.setEnabled(false);
                si2.setEnabled(false);
            }
        });
        return panel;
    }

}
