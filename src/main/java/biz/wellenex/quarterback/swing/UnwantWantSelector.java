/*
 * Lays out a Swing panel that spreads the elements of an UnwantWantModel over three lists, indexed
 * 0 unwant, 1 don't-care and 2 want, with move buttons between them and AND/OR toggles under the
 * outer lists. The constructor builds five children in a fixed order, which MyLayoutManager sizes
 * by position. setModel binds the model's list models, installs one CopyAction per move button
 * plus matching arrow-key bindings, and syncs the toggles. Until setModel is called the move
 * buttons have no listeners. List selections enable move buttons through ButtonEnabler, and each
 * move ends in checkButtons, which enables a list's toggles only when that list holds two or more
 * elements.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** The UnwantWantSelector is a graphical user interface for distributing
 * elements of an UnwantWantModel over an unwant, a don'tcare and a want domain.
 * In principle it looks like this:
 * <pre>
 ___________   ________    ___________    ________    ___________
|Unwant     | |Move    |  |Don'tcare  |  |Move    |  |Want       |
|region:    | |elements|  |region:    |  |elements|  |region:    |
|Unwant-    | |to the  |  |Elements   |  |to the  |  |Want-      |
|elements;  | |right   |  |neither    |  |left    |  |elements   |
|evaluated  | |or from |  |found in   |  |or from |  |selected   |
|by OR or   | |the     |  |unwant nor |  |the     |  |by OR or   |
|AND        | |right   |  |want       |  |right   |  |AND        |
|suitable   | |to the  |  |domain     |  |to the  |  |suitable   |
|buttons    | |don'tcare| |           |  |don'tcare| |buttons    |
|           | |region  |  |           |  |region  |  |           |
|___________| |________|  |___________|  |________|  |___________|
 * </pre>
 * <p>The user moves single or multiple elements between
 * the three domains by selecting them and pressing the appropriate buttons
 * or the cursor keys.
 * The AND/OR buttons are only shown if the model allows choosing between AND and OR.</p>
 * <p>The icon path "images/" qualified by the package of
 * <code>UnwantWantSelector</code> is registered for the move buttons
 * "oneleft", "oneright", "twoleft" and "tworight".</p>
 */
public class UnwantWantSelector
        extends JPanel {

    static {
        // Runs once when the class is initialized, so the icon path is registered before any
        // constructor creates the move buttons.
        ResourceLoader.addIconPath("biz/wellenex/quarterback/swing/images/");
    }
    /** GridBagConstraints for the one-step move buttons */
    public final static GridBagConstraints bt1C = GBC.makeGBC(0, 1, 1,
            null, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL);
    /** GridBagConstraints for the two-step move buttons */
    public final static GridBagConstraints bt2C = GBC.makeGBC(0, 1, 1,
            null, GridBagConstraints.CENTER, GridBagConstraints.NONE, GridBagConstraints.BOTH);
    /**
     * Null until setModel; the AND/OR listener checks for null, while each CopyAction only exists
     * once a model is set.
     */
    private UnwantWantModel uwm;
    private JList unwant, dontcare, want;
    /**
     * Each name reads source, digit, target with u, d and w for the three lists, so d2u moves
     * don't-care elements into unwant and u2w jumps two steps from unwant to want.
     */
    private JButton d2u, d2w, u2d, w2d, u2w, w2u;
    private JToggleButton unwantand, unwantor, wantand, wantor;
    private JPanel unwantandorpanel, wantandorpanel;
    /**
     * Holds the six CopyActions from the last setModel in the order d2u, d2w, u2d, u2w, w2d, w2u,
     * so a later setModel can detach them.
     */
    private ActionListener[] als;
    private ResourceBundle rb = RB.getBundle(this);

    /**
     * Moves the selected elements of one list into another through the model; srcidx and targetidx
     * use the same 0/1/2 list numbering as getListModels.
     */
    private class CopyAction
            implements ActionListener {

        JList source;
        int srcidx = 0, targetidx = 0;

        public CopyAction(JList source, int srcidx, int targetidx) {

            this.source = source;

            this.srcidx = srcidx;

            this.targetidx = targetidx;
        }

        public void actionPerformed(ActionEvent e) {

            // The indices are read before clearSelection, which would empty them; clearing also
            // fires the ButtonEnabler and disables the source's move buttons.
            int[] fromidx = source.getSelectedIndices();

            source.clearSelection();

            uwm.moveElements(fromidx, srcidx, targetidx);

            // The move changes list sizes, so the AND/OR toggles are re-evaluated.
            checkButtons();
        }
    }

    /** Constructs an UnwantWantSelector. It doesn't
     * provide pretty indicators (empty boxes or stuff), to achieve them
     * you may use {@link #UnwantWantSelector(boolean)}.
     */
    public UnwantWantSelector() {
        this(false);
    }

    /** Constructs an UnwantWantSelector.
     * It sets also the model, see {@link #setModel(biz.wellenex.quarterback.swing.UnwantWantModel) }.
     */
    public UnwantWantSelector(UnwantWantModel uwm) {
        this();
        setModel(uwm);
    }

    /** Constructs an UnwantWantSelector, see {@link #UnwantWantSelector(boolean)}.
     * It sets also the model, see {@link #setModel(biz.wellenex.quarterback.swing.UnwantWantModel) }.
     */
    public UnwantWantSelector(UnwantWantModel uwm, boolean indicatedlists) {
        this(indicatedlists);
        setModel(uwm);
    }

    /** Constructs an UnwantWantSelector.
    If indicatedlists is <code>true</code> it uses JLists
     * nested in an {@link SimpleIndicator}
     * otherwise it uses an unadorned JList nested in a JScrollPane.
     */
    public UnwantWantSelector(boolean indicatedlists) {
        unwant = new JList();

        dontcare = new JList();

        want = new JList();

        // One GridBagLayout instance serves both button columns, since it stores constraints per
        // component.
        GridBagLayout gbl = new GridBagLayout();
        JPanel bp, dp, rp, bp2;

        JPanel up = new JPanel(new BorderLayout());
        up.add("North", TOM.makeLinkedJLabel(rb, "unwant.list", unwant));
        up.add("Center", indicatedlists ? SimpleIndicator.createIndicatedJListPanel(unwant) : new JScrollPane(unwant));
        unwantandorpanel = new JPanel(new GridLayout(1, 2));
        unwantandorpanel.add(TOM.makeAnyButton(rb, "unwantand.button", unwantand = new JToggleButton()));
        unwantandorpanel.add(TOM.makeAnyButton(rb, "unwantor.button", unwantor = new JToggleButton()));
        up.add("South", unwantandorpanel);

        bp = new JPanel(gbl);
        bp.add(d2u = TOM.makeJButton(rb, "oneleft.butt", new MyButton()), bt1C);
        bp.add(u2d = TOM.makeJButton(rb, "oneright.butt", new MyButton()), bt1C);
        bp.add(u2w = TOM.makeJButton(rb, "tworight.butt", new MyButton()), bt2C);

        dp = new JPanel(new BorderLayout());
        dp.add("North", TOM.makeLinkedJLabel(rb, "dontcare.list", dontcare));
        dp.add("Center", indicatedlists ? SimpleIndicator.createIndicatedJListPanel(dontcare) : new JScrollPane(dontcare));

        bp2 = new JPanel(gbl);
        bp2.add(d2w = TOM.makeJButton(rb, "oneright.butt", new MyButton()), bt1C);
        bp2.add(w2d = TOM.makeJButton(rb, "oneleft.butt", new MyButton()), bt1C);
        bp2.add(w2u = TOM.makeJButton(rb, "twoleft.butt", new MyButton()), bt2C);

        rp = new JPanel(new BorderLayout());
        rp.add("North", TOM.makeLinkedJLabel(rb, "want.list", want));
        rp.add("Center", indicatedlists ? SimpleIndicator.createIndicatedJListPanel(want) : new JScrollPane(want));

        wantandorpanel = new JPanel(new GridLayout(1, 2));
        wantandorpanel.add(TOM.makeAnyButton(rb, "wantand.button", wantand = new JToggleButton()));
        wantandorpanel.add(TOM.makeAnyButton(rb, "wantor.button", wantor = new JToggleButton()));
        rp.add("South", wantandorpanel);

        // The five add calls below must keep this order: MyLayoutManager treats children 0, 2 and
        // 4 as list panels and 1 and 3 as button columns.
        setLayout(new MyLayoutManager());

        add(up);

        add(bp);

        add(dp);

        add(bp2);

        add(rp);

        // A selection in one list enables exactly the two buttons that move out of that list.
        want.addListSelectionListener(new ButtonEnabler(w2d, w2u));
        dontcare.addListSelectionListener(new ButtonEnabler(d2w, d2u));
        unwant.addListSelectionListener(new ButtonEnabler(u2d, u2w));

        // Nothing is selected yet, so every move button starts disabled.
        d2u.setEnabled(false);
        d2w.setEnabled(false);
        u2d.setEnabled(false);
        u2w.setEnabled(false);
        w2d.setEnabled(false);
        w2u.setEnabled(false);

        // Each side gets its own group, so AND and OR exclude each other per list but the two
        // sides stay independent.
        ButtonGroup bg = new ButtonGroup();
        bg.add(unwantand);
        bg.add(unwantor);

        bg = new ButtonGroup();
        bg.add(wantand);
        bg.add(wantor);

        // Non-focusable toggles, like MyButton, leave keyboard focus on the lists, where the
        // arrow-key bindings are registered WHEN_FOCUSED.
        unwantand.setFocusable(false);
        unwantor.setFocusable(false);
        wantand.setFocusable(false);
        wantor.setFocusable(false);

        unwantand.setSelected(true);
        wantand.setSelected(true);

        als = new ActionListener[6];

        // A single listener serves all four toggles and pushes both sides' current state to the
        // model on any click; clicks before setModel are ignored.
        ActionListener andal = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                if (uwm != null) {
                    uwm.setUnwantAnd(unwantand.isSelected());
                    uwm.setWantAnd(wantand.isSelected());
                }
            }
        };
        unwantand.addActionListener(andal);
        unwantor.addActionListener(andal);
        wantand.addActionListener(andal);
        wantor.addActionListener(andal);
    }

    /**
     * Move button that never takes focus and uses a narrow 2-pixel margin.
     */
    private class MyButton extends JButton {

        public MyButton() {
            setFocusable(false);

            setMargin(new Insets(2, 2, 2, 2));
        }

        public MyButton(String text) {
            super(text);
            setFocusable(false);
            setMargin(new Insets(2, 2, 2, 2));
        }
    }

    /**
     * Computes geometry from getComponents by index, so the add and remove hooks keep no state.
     */
    private class MyLayoutManager
            implements LayoutManager {

        public void removeLayoutComponent(Component comp) {
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        private int max(int a1, int a2, int a3) {
            return Math.max(a1 > a2 ? a1 : a2, a3);
        }

        /**
         * Returns 0x0 with fewer than five children; otherwise the width is both button columns
         * plus three times the widest list panel, because layoutContainer gives the list panels
         * equal thirds, e.g. minimum widths 100, 40, 150, 40, 120 give 40+40+3*150 = 530, and the
         * height is the tallest child.
         */
        public Dimension minimumLayoutSize(Container parent) {
            Component[] comps = parent.getComponents();
            if (comps.length < 5)
                return new Dimension(0, 0);
            int h = 0;
            int[] w = new int[5];
            for (int i = 0; i < comps.length; i++) {
                Dimension d = comps[i].getMinimumSize();
                h = Math.max(h, d.height);
                w[i] = d.width;
            }
            return new Dimension(w[1] + w[3] + 3 * max(w[0], w[2], w[4]), h);
        }

        /**
         * Same formula as minimumLayoutSize, applied to preferred sizes.
         */
        public Dimension preferredLayoutSize(Container parent) {
            Component[] comps = parent.getComponents();
            if (comps.length < 5)
                return new Dimension(0, 0);
            int h = 0;
            int[] w = new int[5];
            for (int i = 0; i < comps.length; i++) {
                Dimension d = comps[i].getPreferredSize();
                h = Math.max(h, d.height);
                w[i] = d.width;
            }
            return new Dimension(w[1] + w[3] + 3 * max(w[0], w[2], w[4]), h);
        }

        /**
         * Button columns keep their preferred width and the remaining width is split into thirds,
         * all at full height, placed left to right.
         */
        public void layoutContainer(Container parent) {
            Component[] comps = parent.getComponents();
            if (comps.length < 5)
                return;
            int xrunner = 0;
            Dimension parentdim = parent.getSize();
            int[] width = new int[5];
            width[1] = comps[1].getPreferredSize().width;
            width[3] = comps[3].getPreferredSize().width;
            int restwidth = parentdim.width - (width[1] + width[3]);
            // The outer lists get the rounded-down third and the middle list absorbs the
            // remainder, e.g. width 531 with button columns of 40 leaves 451, giving 150, 40, 151,
            // 40, 150.
            width[0] = restwidth / 3; // integer division!
            width[4] = width[0];
            width[2] = restwidth - (width[0] * 2);
            for (int i = 0; i < 5; i++) {
                comps[i].setBounds(xrunner, 0, width[i], parentdim.height);
                xrunner += width[i];
            }
        }
    }

    /**
     * Enables both of its buttons while the source list has any selection and disables them when
     * the selection empties.
     */
    private class ButtonEnabler
            implements ListSelectionListener {

        JButton b1, b2;

        public ButtonEnabler(JButton b1, JButton b2) {
            this.b1 = b1;
            this.b2 = b2;
        }

        public void valueChanged(ListSelectionEvent e) {
            JList sl = (JList) e.getSource();
            int[] selidx = sl.getSelectedIndices();
            b1.setEnabled(selidx.length > 0);
            b2.setEnabled(selidx.length > 0);
        }
    }

    /**
     * A list with zero or one element gets its AND/OR toggles disabled.
     */
    private void checkButtons() {
        boolean b = unwant.getModel().getSize() > 1;
        unwantand.setEnabled(b);
        unwantor.setEnabled(b);
        b = want.getModel().getSize() > 1;
        wantand.setEnabled(b);
        wantor.setEnabled(b);
    }

    /** Provides the UnwantWantModel and maintains the movement buttons. */
    public void setModel(UnwantWantModel uwm) {
        // Detaches the CopyActions of a previous model so repeated setModel calls don't stack
        // listeners; the keyboard registrations below replace earlier ones for the same
        // keystrokes.
        if (als[0] != null)
            d2u.removeActionListener(als[0]);
        if (als[1] != null)
            d2w.removeActionListener(als[1]);
        if (als[2] != null)
            u2d.removeActionListener(als[2]);
        if (als[3] != null)
            u2w.removeActionListener(als[3]);
        if (als[4] != null)
            w2d.removeActionListener(als[4]);
        if (als[5] != null)
            w2u.removeActionListener(als[5]);


        this.uwm = uwm;

        // The array order is unwant, don't-care, want, matching the CopyAction indices.
        ListModel[] lms = uwm.getListModels();
        unwant.setModel(lms[0]);
        dontcare.setModel(lms[1]);
        want.setModel(lms[2]);

        uwm.setLists(unwant, dontcare, want);

        d2u.addActionListener(als[0] = new CopyAction(dontcare, 1, 0));
        d2w.addActionListener(als[1] = new CopyAction(dontcare, 1, 2));
        u2d.addActionListener(als[2] = new CopyAction(unwant, 0, 1));
        u2w.addActionListener(als[3] = new CopyAction(unwant, 0, 2));
        w2d.addActionListener(als[4] = new CopyAction(want, 2, 1));
        w2u.addActionListener(als[5] = new CopyAction(want, 2, 0));
        // Left moves don't-care to unwant and right moves it to want; on the outer lists the plain
        // arrow moves one step toward don't-care and shift plus arrow jumps to the opposite list.
        dontcare.registerKeyboardAction(als[0], KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_FOCUSED);
        dontcare.registerKeyboardAction(als[1], KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_FOCUSED);
        unwant.registerKeyboardAction(als[2], KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_FOCUSED);
        unwant.registerKeyboardAction(als[3], KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
        want.registerKeyboardAction(als[4], KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_FOCUSED);
        want.registerKeyboardAction(als[5], KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

        // Both toggle panels follow the same isAndSelectable flag, and the toggles are synced from
        // the model only when they are visible.
        unwantandorpanel.setVisible(uwm.isAndSelectable());
        wantandorpanel.setVisible(uwm.isAndSelectable());
        if (uwm.isAndSelectable()) {
            unwantand.setSelected(uwm.isUnwantAnd());
            unwantor.setSelected(!uwm.isUnwantAnd());
            wantand.setSelected(uwm.isWantAnd());
            wantor.setSelected(!uwm.isWantAnd());
        }

        // The new model may bring lists of any size, so toggle enablement is recomputed.
        checkButtons();
    }
}
