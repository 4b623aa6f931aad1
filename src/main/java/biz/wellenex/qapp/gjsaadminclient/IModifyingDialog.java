/*
 * Builds an internal frame that shows the properties of one remote client as editable rows and
 * sends changes back through a ServerConnector. The constructor turns the flat names list, made of
 * name and type-code pairs, and the props map into grid rows of four components each: label,
 * editor, send button and erase button. Later handlers find the editor of row n at component index
 * n*4+1, so this layout must be kept. Sending, saving and the two exit requests run off the Swing
 * thread, and a connection-disaster listener closes the frame and reports the stored close reason.
 */
package biz.wellenex.qapp.gjsaadminclient;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ConnectionDesasterListener;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.NumericTextField;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** This class beholds an JInternalFrame for displaying, modifying and storing
the properties of a client's instance on a vati. <br>
The connection to the vati is mantained and can be used to execute the forced
closing of the vati client. <br>
Some components are used as widget types and must therefore also be used for
differentiation of the communication data types. <br>
The used components are:<br>
<ul>
<li>JLabel for the name of the parameter.</li>
<li>NumericTextField for Integer values.</li>
<li>JCheckBox for Boolean values.</li>
<li>JTextField for String values.</li>
<li>JTextField with a parsed textual form for other data types.</li>
</ul>
<br>
Used inode data base keys:<br>
closereason.exit1
<br>
closereason.exit0
<br>
connection.break.text.tmpl
<br>
connection.break.title
<br>
frame.title.tmpl
<br>
but.IModifier.send
<br>
but.IModifier.erase
<br>
but.IModifier.TransmitAll
<br>
but.IModifier.SaveAll
<br>
but.IModifier.Exit0
<br>
but.IModifier.Exit1
<br>
label.IModifier.AllesM\u00f6gliche
<br>
info.exit0
<br>
info.exit.title
<br>
info.exit1
<br>
info.save.text
<br>
info.save.title
<br>
info.save.ok.title
<br>
info.save.ok.text
<br>
info.save.error.text
<br>
*/
public class IModifyingDialog extends JInternalFrame {

  private String propName;
  private Object propValue;
  private ServerConnector serCo;
  private Map props;
  private List names;
  private ResourceBundle rb;
  /**
   * Stays empty until an exit button is confirmed; the connection-break message shows it, so a
   * break without an exit request shows an empty reason.
   */
  private String reason = "";
  private GJSAAdminClient vati;
  /**
   * Status line for errors; every button and a mouse click on it clear it before anything else
   * happens.
   */
  private JLabel jlTuttiFrutti;
  private JPanel displayPanel;
  /**
   * rowNumber, propName and propValue are loop temporaries of the constructor; the listeners'
   * field initializers copy them while each row is built.
   */
  private int rowNumber;

  /** Creates a new IModifyingDialog for the given properties. */
  public IModifyingDialog (final GJSAAdminClient vatix, String hostname, int
                           port, ServerConnector scx, List vnames, Map vprops) {

    // The bundle must be loaded before the title and initComponents, because both read their texts
    // from it.
    rb = RB.getBundle (this);

    setTitle (MF.format (RB.getString (rb, "frame.title.tmpl"),
                         hostname,
                         Integer.toString (port)));
    serCo = scx;
    vati = vatix;
    // On a connection break the frame closes and an error dialog names the last close reason.
    serCo.addConnectionDesasterListener (new ConnectionDesasterListener () {
        @Override
          public void connectionDesaster () {
          // Disposing and showing the dialog are Swing work, so they are moved onto the event
          // dispatch thread.
          SwingUtilities.invokeLater (new Runnable () {

            @Override
              public void run () {
            dispose ();
            JOptionPane.showMessageDialog (vati,
              MF.format (RB.getString (rb, "connection.break.text.tmpl"), reason),
              RB.getString (rb, "connection.break.title"),
              JOptionPane.ERROR_MESSAGE);
          }
          });
        }
      });
    // initComponents creates displayPanel and jlTuttiFrutti, so it must run before the loop adds
    // rows to them.
    initComponents ();
    resizable = true;
    closable = true;
    iconable = true;
    maximizable = true;
    props = vprops;
    names = vnames;
    String ibs = "IBS";
    // Each row uses two list entries, so an odd trailing entry is ignored; for example [a, I, b,
    // S] gives two rows.
    for (int i = 0; i < names.size () / 2; i++) {
      rowNumber = i;
      propName = (String) names.get (i * 2);

      propValue = props.get (propName);
      displayPanel.add (new JLabel (propName), GBC.elemC);

      // Maps the type code to a case: "I" gives 0, "B" gives 1, "S" gives 2, and any code not
      // found gives -1 and takes the default branch.
      switch (ibs.indexOf ( (String) names.get (i * 2 + 1)) ) {
        case 0:
          NumericTextField ntf = new NumericTextField (2);
          // Any NullPointerException falls back to an empty numeric field.
          try {
            ntf.setInteger ( (Integer) propValue);
          } catch (NullPointerException npe) {
            ntf.setInteger (null);
          }
          displayPanel.add (ntf, GBC.horizelemC);
          break;
        case 1:
          JCheckBox chb = new JCheckBox ();
          try {
            // Unboxing a null Boolean throws NullPointerException, which is caught, so a missing
            // value leaves the box unchecked.
            if ( (Boolean) propValue) {
              chb.setSelected (true);
            }
          } catch (NullPointerException e) {}
          // Added without constraints, unlike the other editors, but it still takes the editor
          // slot at index row*4+1.
          displayPanel.add (chb);
          break;
        case 2:
          try {
            displayPanel.add (new JTextField ( (String) propValue),
                              GBC.horizelemC);
          } catch (NullPointerException npe) {
            displayPanel.add (new JTextField (), GBC.horizelemC);
          }
          break;

        default:
          try {
            if (propValue == null) {
              displayPanel.add (new JTextField (), GBC.horizelemC);
            } else {
              // Values of other types are shown in the textual form of Obj2StrParser; sending
              // parses the text back with Str2ObjParser.
              displayPanel.add (new JTextField (Obj2StrParser.parseObject (
                propValue)), GBC.horizelemC);
            }
          } catch (NullPointerException npe) {
            displayPanel.add (new JTextField (), GBC.horizelemC);
          }
      }

      JButton jb = TOM.makeJButton (rb, "but.IModifier.send");
      displayPanel.add (jb, GBC.elemC);

      // The listener's fields copy rowNumber and propName when it is created, so each button keeps
      // its own row while the constructor's fields move on.
      jb.addActionListener (new ActionListener () {

        int rn = rowNumber;
        String aName = propName;

        @Override
          public void actionPerformed (ActionEvent ae) {
          jlTuttiFrutti.setText ("");
          inspiteOfActionPerformed (aName, rn);
        }
      });

      jb = TOM.makeJButton (rb, "but.IModifier.erase");
      displayPanel.add (jb, GBC.relemC);

      jb.addActionListener (new ActionListener () {
        // Erase restores the value from when the frame was built, not the last value sent.
        final Object value = props.get (propName); // pull the original value
        int reihe = rowNumber;
        // The editor is the second of the row's four components; row 2, for example, uses index 9.
        JComponent jc = (JComponent) displayPanel.getComponent (reihe * 4 + 1);
        
        @Override
        public void actionPerformed (ActionEvent a) {
          jlTuttiFrutti.setText ("");
          if (jc instanceof NumericTextField) {
            try {
              ( (NumericTextField) jc).setInteger ( (Integer) value);
            } catch (NullPointerException npe) {
              ( (NumericTextField) jc).setInteger (null);
            }
          } else if (jc instanceof JCheckBox) {
            try {
              ( (JCheckBox) jc).setSelected ( (Boolean) value);
            } catch (NullPointerException npe) {
              ( (JCheckBox) jc).setSelected (false);
            }
          } else {
            try {
              // In this text-field branch a type code found in "IBS" is treated as a plain string;
              // any other code is formatted with Obj2StrParser, and null gives an empty field.
              if ("IBS".indexOf ( (String) names.get (reihe * 2 + 1)) >= 0) {
                ( (JTextField) jc).setText ( (String) value);
              } else {
                if (value != null) {
                  ( (JTextField) jc).setText (Obj2StrParser.parseObject (value));
                } else {
                  ( (JTextField) jc).setText ("");
                }
              }
            } catch (NullPointerException npe) {
              ( (JTextField) jc).setText ("");
            }
          }
        }
      });
    }
    try {
      // The frame starts iconified and is then sized to the client's content pane; a veto skips
      // the resize and is only printed.
      setIcon (true);
      setSize (vati.getContentPane ().getSize ());
    } catch (PropertyVetoException pve) {
      System.out.println (pve);
    }
  }

  private void initComponents () {

    // Each of the four buttons clears the status line before it calls its handler.
    JButton jbTransmitAll = TOM.makeJButton (rb, "but.IModifier.TransmitAll");
    jbTransmitAll.addActionListener (new ActionListener () {
        @Override
          public void actionPerformed (ActionEvent evt) {
          jlTuttiFrutti.setText ("");
          jbTransmitAllActionPerformed (evt);
        }
      });
    JButton jbSaveAll = TOM.makeJButton (rb, "but.IModifier.SaveAll");
    jbSaveAll.addActionListener (new ActionListener () {
        @Override
          public void actionPerformed (ActionEvent evt) {
          jlTuttiFrutti.setText ("");

          jbSaveAllActionPerformed (evt);
        }
      });
    JButton jbExit0 = TOM.makeJButton (rb, "but.IModifier.Exit0");
    jbExit0.addActionListener (new ActionListener () {
        @Override
          public void actionPerformed (ActionEvent evt) {
          jlTuttiFrutti.setText ("");
          jbExit0ActionPerformed (evt);
        }
      });
    JButton jbExit1 = TOM.makeJButton (rb, "but.IModifier.Exit1");
    jbExit1.addActionListener (new ActionListener () {
        @Override
          public void actionPerformed (ActionEvent evt) {
          jlTuttiFrutti.setText ("");
          jbExit1ActionPerformed (evt);
        }
      });

    Box jLittleBox = Box.createHorizontalBox ();
    jLittleBox.add (Box.createGlue ());
    jLittleBox.add (jbTransmitAll);
    jLittleBox.add (jbSaveAll);
    jLittleBox.add (jbExit0);
    jLittleBox.add (jbExit1);
    jLittleBox.add (Box.createGlue ());

    // Rows are added to this panel in the constructor; the scroll pane lets long property lists
    // scroll.
    displayPanel = new JPanel (new GridBagLayout ());

    JScrollPane jsUpnDown = new JScrollPane ();
    jsUpnDown.setViewportView (displayPanel);

    JPanel jpFrGrd = new JPanel (new BorderLayout ());
    jpFrGrd.add (jsUpnDown, BorderLayout.CENTER);
    jpFrGrd.add (jLittleBox, BorderLayout.SOUTH);
    // A click on the status line clears it.
    jlTuttiFrutti
      = TOM.makeJLabel (rb, "label.IModifier.AllesM\u00f6gliche");
    jlTuttiFrutti.addMouseListener (new MouseAdapter () {
        @Override
        public void mouseClicked (MouseEvent evt) {
          jlTuttiFruttiMouseClicked (evt);
        }
      });
    JPanel jpBkGrd = new JPanel (new BorderLayout ());

    jpBkGrd.add (jpFrGrd, BorderLayout.CENTER);
    jpBkGrd.add (jlTuttiFrutti, BorderLayout.SOUTH);

    getContentPane ().add (jpBkGrd);

    pack ();
  }

  private void jlTuttiFruttiMouseClicked (MouseEvent evt) {

    jlTuttiFrutti.setText ("");

  }

  private void jbTransmitAllActionPerformed (ActionEvent evt) {

    // each row holds label, editor, send button and erase button
    for (int i = 0; i < displayPanel.getComponentCount () / 4; i++) {
      inspiteOfActionPerformed ( (String) names.get (i * 2), i);
    }
  }

  private void jbExit1ActionPerformed (ActionEvent evt) {

    // A result of 0 is JOptionPane.OK_OPTION, so cancelling or closing the dialog sends nothing.
    if (JOptionPane.showConfirmDialog (vati.desktopPane,
                                       RB.getString (rb, "info.exit1"),
                                       RB.getString (rb, "info.exit.title"),
                                       JOptionPane.OK_CANCEL_OPTION) ==
        0) {
      // The reason is set before the request, so a connection break after the exit shows why it
      // happened.
      reason = RB.getString (rb, "closereason.exit1");

      // The request runs on AsyncEventDispatcher, away from the Swing thread, and its reply is
      // ignored.
      AsyncEventDispatcher.invokeLater (new Runnable () {
        @Override
          public void run () {
          serCo.queryNE (BasicRequestSymbols.EXIT1);
        }
      });
    }
  }

  private void jbExit0ActionPerformed (ActionEvent evt) {

    if (JOptionPane.showConfirmDialog (vati.desktopPane,
                                       RB.getString (rb, "info.exit0"),
                                       RB.getString (rb, "info.exit.title"),
                                       JOptionPane.OK_CANCEL_OPTION) ==
        0) {
      // Same flow as exit 1, with the exit-0 reason and request.
      reason = RB.getString (rb, "closereason.exit0");

      AsyncEventDispatcher.invokeLater (new Runnable () {
        @Override
          public void run () {
          serCo.queryNE (BasicRequestSymbols.EXIT0);
        }
      });
    }
  }

  private void jbSaveAllActionPerformed (ActionEvent evt) {

    if (JOptionPane.showConfirmDialog (vati.desktopPane,
                                       RB.getString (rb, "info.save.text"),
                                       RB.getString (rb, "info.save.title"),
                                       JOptionPane.OK_CANCEL_OPTION) ==
        0) {
      AsyncEventDispatcher.invokeLater (new Runnable () {
        @Override
          public void run () {
          // The blocking query runs off the Swing thread; the reply is then shown on the Swing
          // thread.
          final ServerReply sr = serCo.queryNE (BasicRequestSymbols.SAVEPROPERTIES);
          SwingUtilities.invokeLater (new Runnable () {
            @Override
              public void run () {
              if (sr.getReplyType () ==
                  BasicReplySymbols.OK) {
                JOptionPane.showMessageDialog (vati,
                  RB.getString (rb, "info.save.ok.text"),
                  RB.getString (rb, "info.save.ok.title"),
                  JOptionPane.INFORMATION_MESSAGE);
              } else {
                // Any reply type other than OK is shown as an error together with the reply's
                // result text.
                JOptionPane.showMessageDialog (vati,
                  MF.format (RB.getString (rb, "info.save.error.text"),
                             sr.getResult ()),
                  RB.getString (rb, "info.save.ok.title"),
                  JOptionPane.ERROR_MESSAGE);
              }
            }
          });
        }
      });
    }
  }

  private void inspiteOfActionPerformed (String aName, int reihenNummer) {
    final String eigenName = aName;
    final Object value;
    try {
      // The labeled block lets each branch assign the final value once and then leave with break.
      in: {
        JComponent jc = (JComponent) displayPanel.getComponent (reihenNummer *
                        4 + 1);

        if (jc instanceof NumericTextField) {
          value = new Integer ( ( (NumericTextField) jc).getInt ());
          break in;
        }
        if (jc instanceof JCheckBox) {
          value = new Boolean ( ( (JCheckBox) jc).isSelected ());
          break in;
        }
        // Only "S" gives index 2 here, because "I" and "B" rows were already handled by their
        // component type.
        if ("IBS".indexOf ( (String) names.get (reihenNummer * 2 +
          1)) ==
            2) {
          value = new String ( ( (JTextField) jc).getText ());
          break in;
        }
        // An empty text gives null, and null values are not sent below, so clearing such a field
        // sends nothing.
        if ( ( (JTextField) jc).getText ().length () != 0) {
          value = Str2ObjParser.createObject ( ( (JTextField) jc).getText ());
        } else {
          value = null;
        }
      }

      // A final local copy of the connector is captured for the Runnable.
      final ServerConnector mijSerCo = serCo;

      AsyncEventDispatcher.invokeLater (new Runnable () {
        @Override
          public void run () {
          try {
            // Null values are never sent, so a property cannot be cleared from this frame.
            if (value != null) {
              mijSerCo.query (BasicRequestSymbols.SETPROPERTY, eigenName, value);
            }
          } catch (IOException ioe) {
            // An IOException from the query is reported on the Swing thread through the status
            // line.
            SwingUtilities.invokeLater (new Runnable () {
              public void run () {
                jlTuttiFrutti.setVisible (true);
                jlTuttiFrutti.setText ("Nothing_is_saved");
              }
            });
          }
        }
      });

    } catch (Exception e) {
      // Any exception while building the value, such as a failed parse or cast, shows this
      // message, and no request is queued.
      jlTuttiFrutti.setVisible (true);
      jlTuttiFrutti.setText ("Error occured. Probably wrong string format.");
    }

  }

}
