/*
 * Builds a window that tests a regular expression against a sample input and also shows the
 * pattern escaped for use inside a Java string literal. Edits to the pattern field always refresh
 * the escaped field. Evaluation runs when the evaluate button is pressed or, while the toggle is
 * selected, on every edit to either field. Evaluation compiles the pattern, requires it to match
 * the whole input and lists every group, or shows the syntax error text instead.
 */
package biz.wellenex.qapp.regexpress;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.HotkeyMaker;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RegExpress extends JFrame {

    private JTextField patternfield, inputfield, escapedfield;
    private JTextArea resultarea;
    private AbstractButton autoevaluate, doevaluate;

    private ResourceBundle rb = RB.getBundle(this);

    public RegExpress() throws HeadlessException {
        TOM.makeJFrame(rb, "frame.title", this);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel mainpane = (JPanel) getContentPane();
        mainpane.setLayout(GBC.gbl);

        QSwingUtilities.addLabelAndElementToPanel(mainpane, rb, "label.pattern",
                patternfield = new JTextField(60), GBC.elemC,
                GBC.rhorizelemC);

        QSwingUtilities.addLabelAndElementToPanel(mainpane, rb, "label.input",
                inputfield = new JTextField(60), GBC.elemC, GBC.rhorizelemC);

        mainpane.add(new JSeparator(), GBC.separatorHC);

        Box b = Box.createHorizontalBox();
        b.add(Box.createHorizontalGlue());
        b.add(autoevaluate = (JToggleButton)TOM.makeAnyButton(rb, "label.autoevaluate", new JToggleButton()));
        b.add(doevaluate = TOM.makeJButton(rb, "label.doevaluate"));
        b.add(Box.createHorizontalGlue());
        // Neither button takes focus, so clicking one leaves the caret in the text field being
        // edited.
        autoevaluate.setFocusable(false);
        doevaluate.setFocusable(false);
        mainpane.add(b, GBC.rfillC);

        mainpane.add(new JSeparator(), GBC.separatorHC);

        QSwingUtilities.addLabelAndElementToPanel(mainpane, rb, "label.result",
                new JScrollPane(resultarea = new JTextArea()), GBC.elemC,
                GBC.expandingtableC);

        QSwingUtilities.addLabelAndElementToPanel(mainpane, rb, "label.escaped",
                escapedfield = new JTextField(60), GBC.elemC,
                GBC.rhorizelemC);

        // Both output fields are read-only; only doEvaluate and createEscaped write to them.
        resultarea.setEditable(false);
        escapedfield.setEditable(false);

        HotkeyMaker.forContainer(mainpane, new Hotkeys(), "rgex", null,
                null);

        doevaluate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doEvaluate();
            }
        });

        autoevaluate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Selecting the toggle evaluates at once, so the result fits the current text
                // without waiting for the next edit; deselecting it turns the manual button back
                // on.
                if (autoevaluate.isSelected()) {
                    doevaluate.setEnabled(false);
                    doEvaluate();
                } else {
                    doevaluate.setEnabled(true);
                }
            }
        });

        // One listener is shared by both input fields and evaluates only while the toggle is
        // selected, so with the toggle off, typing leaves the previous result in place.
        DocumentListener dl = new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                doit();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                doit();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                doit();
            }

            private void doit() {
                if (autoevaluate.isSelected()) {
                    doEvaluate();
                }
            }
        };

        patternfield.getDocument().addDocumentListener(dl);
        inputfield.getDocument().addDocumentListener(dl);
        // A second listener on the pattern field runs regardless of the toggle, so the escaped
        // form always follows the pattern.
        patternfield.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                createEscaped();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                createEscaped();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                createEscaped();
            }
        });

    }

    private void doEvaluate() {
        StringBuffer resultsb = new StringBuffer();
        try {
            Pattern p = Pattern.compile(patternfield.getText());
            Matcher m = p.matcher(inputfield.getText());
            // matches() needs the whole input to match, not a substring; for pattern a(b)? and
            // input a it reports a match with group 0 "a" and group 1 null.
            if (m.matches()) {
                resultsb.append(RB.getString(rb, "result.matches")).append('\n');
                // Group 0 is the whole match, so the loop runs groupCount()+1 times, e.g. two
                // lines for a pattern with one group.
                for (int i = 0; i <= m.groupCount(); i++) {
                    resultsb.append(MF.format(RB.getString(rb,
                            "result.group.tmpl"), Integer.toString(i), m
                            .group(i))).append('\n');
                }
            } else {
                resultsb.append(RB.getString(rb, "result.matchesnot")).append(
                        '\n');
            }
        } catch (PatternSyntaxException pse) {
            // The caret jumps to the error position only with the toggle off, since during
            // auto-evaluation each keystroke would otherwise move the caret while typing. The
            // catch absorbs the exception setCaretPosition throws when the index is -1 or past the
            // end of the text.
            resultsb.append(pse.getMessage());
            try {
                if (!autoevaluate.isSelected()) {
                    patternfield.setCaretPosition(pse.getIndex());
                    patternfield.requestFocus();
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        // The result area is replaced on every evaluation, including the error case.
        resultarea.setText(resultsb.toString());
    }

    private void createEscaped() {
        StringBuffer sb = new StringBuffer();

        String s = patternfield.getText();

        // Each backslash and double quote gets a backslash in front, so the pattern \d+"x" becomes
        // \\d+\"x\".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ("\\\"".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }

        escapedfield.setText(sb.toString());

    }

    public static void main(String[] args) {
        RegExpress re = new RegExpress();
        re.pack();
        // setSize after pack overrides the packed size with a fixed 600 by 400 window.
        re.setSize(600, 400);
        re.show();
    }
}
