/*
 * Shows an internal login frame that asks for server, port and password, and on success replaces
 * itself with an IModifyingDialog on the same desktop. The login button checks the fields, then
 * hands the connection work to AsyncEventDispatcher. That work opens a legacy server connection,
 * sends the password as request 340 and maps the reply type to a status code. On success it
 * fetches data with requests 500 and 510 and posts the frame swap to the Swing thread; on failure
 * it posts a status text to the label at the bottom.
 */
package biz.wellenex.qapp.gjsaadminclient;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.NumericTextField;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;
import biz.wellenex.quarterback.util.RB;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ILoginDialog extends JInternalFrame
{
    /**
     * Main window that hosts this frame; it is used to close the frame, show the next frame and
     * parent error dialogs.
     */
    private GJSAAdminClient vati;
    /**
     * Refers to this frame, so listeners can pass it to closeChild.
     */
    JInternalFrame infr;
    /**
     * Input fields in a fixed order: 0 server text, 1 port, 2 password. Later code reads them by
     * these indexes, so the order of the adds in initComponents must not change.
     */
    ArrayList tfield;

    java.util.ResourceBundle rb = RB.getBundle(this);
    /**
     * Status label under the form; login results are written here, and a click clears it.
     */
    private javax.swing.JLabel jlAllerlei;

    private boolean areTextFieldsEmpty()
    {
	// Checks every field except the last, so only server and port must be filled and an empty
	// password passes; returns true as soon as a checked field has no text.
	for (int i = 0; i < tfield.size() - 1; i++)
	    if (((JTextField) tfield.get(i)).getText().length() == 0)
		return true;
	return false;
    }

    /**
     * @param shellFrame
     */
    public ILoginDialog(final GJSAAdminClient shellFrame)
    {
	setTitle(RB.getString(rb, "frame.title"));

	vati = shellFrame;
	tfield = new ArrayList();

	initComponents();
	infr = this;
	resizable = true;
	pack();
    }

    private void initComponents()
    {
	JTextField jtServer = new javax.swing.JTextField(40);
	// Preset to localhost and port 2990, so often only the password needs typing.
	jtServer.setText("localhost");
	tfield.add(jtServer);

	final NumericTextField jtPort = new NumericTextField(10);
	jtPort.setText("2990");
	tfield.add(jtPort);

	final JPasswordField jtPassword = new JPasswordField(20);
	jtPassword.setText("");
	tfield.add(jtPassword);
	
	javax.swing.JPanel jpFrGr = new javax.swing.JPanel(new java.awt.GridBagLayout());

	jpFrGr.add(TOM.makeJLabel(rb, "label.Ilogin.Server"), GBC.elemC);
	jpFrGr.add(jtServer, GBC.rhorizelemC);

	jpFrGr.add(TOM.makeJLabel(rb, "label.Ilogin.Port"), GBC.elemC);
	jpFrGr.add(jtPort, GBC.rhorizelemC);

	jpFrGr.add(TOM.makeJLabel(rb, "label.Ilogin.Password"), GBC.elemC);
	jpFrGr.add(jtPassword, GBC.rhorizelemC);

	JButton jbLogin = TOM.makeJButton(rb, "button.ILogin.Login");
	jbLogin.addActionListener(new java.awt.event.ActionListener() {

	    public void actionPerformed(final java.awt.event.ActionEvent evt)
	    {
		jbLoginActionPerformed(evt);
	    }
	});

	final JButton jbBreak = TOM.makeJButton(rb, "button.ILogin.Break");
	jbBreak.addActionListener(new java.awt.event.ActionListener() {

	    public void actionPerformed(final java.awt.event.ActionEvent evt)
	    {
		jbBreakActionPerformed(evt);
	    }
	});

	javax.swing.Box box = javax.swing.Box.createHorizontalBox();
	box.add(Box.createHorizontalGlue());
	box.add(jbLogin);
	box.add(jbBreak);
	box.add(Box.createHorizontalGlue());

	JPanel jpMidGr = new javax.swing.JPanel(new java.awt.BorderLayout());
	jpMidGr.add(jpFrGr, java.awt.BorderLayout.CENTER);
	jpMidGr.add(box, java.awt.BorderLayout.SOUTH);


	jlAllerlei = TOM.makeJLabel(rb, "label.Ilogin.Allerlei");
	jlAllerlei.addMouseListener(new java.awt.event.MouseAdapter() {

	    public void mouseClicked(final java.awt.event.MouseEvent evt)
	    {
		jlAllerleiMouseClicked(evt);
	    }
	});

	final JPanel jpBkGr = new JPanel(new java.awt.BorderLayout(5, 5));
	jpBkGr.add(jpMidGr, java.awt.BorderLayout.CENTER);
	jpBkGr.add(jlAllerlei, java.awt.BorderLayout.SOUTH);

	getContentPane().add(jpBkGr, java.awt.BorderLayout.CENTER);

    }

    private void jlAllerleiMouseClicked(final java.awt.event.MouseEvent evt)
    {
	jlAllerlei.setText("");
    }

    private void jbBreakActionPerformed(final java.awt.event.ActionEvent evt)
    {
	// Cancel disposes this frame through the main window's closeChild.
	vati.closeChild(infr);
    }

    private void jbLoginActionPerformed(final java.awt.event.ActionEvent evt)
    {
	if (areTextFieldsEmpty() == false) {
	    AsyncEventDispatcher.invokeLater(new Runnable() {

		public void run()
		{
		    // Reply codes are mapped below: 20 is success, 40 a wrong password, -10 a connection
		    // failure, and anything else a general error. trouble then selects the status text: 0
		    // connected, 1 wrong password, 2 general error, 4 connection failure.
		    int replyType = -10;
		    int trouble = 0;

		    try {
			// The port comes from NumericTextField.getInt, so tfield index 1 must stay a
			// NumericTextField or this cast fails.
			final ServerConnector serCo = ServerConnector.openLegacyServerConnector(
			  ((JTextField) tfield.get(0)).getText(),
			  ((NumericTextField) tfield.get(1)).getInt());

			// 340: login request with the password
			ServerReply serRep = serCo.query(BasicRequestSymbols.ADMINCONNECTIVE, 
			  new String(((JPasswordField) tfield.get(2)).getPassword()));

			replyType = serRep.getReplyType();

			switch (replyType) {
			case BasicReplySymbols.OK:
			    trouble = 0;

			    // Only on success does the connector start its wakeup toggler and fetch the list
			    // from request 500 and the map from request 510 that the modifying dialog is built
			    // with.
			    serCo.startLineWakeupToggler();

			    System.out.println("Everything is OK");

			    serRep = serCo.query(BasicRequestSymbols.GETPROPERTYNAMES);

			    final List vnames = (java.util.List) serRep.getResult();

			    serRep = serCo.query(BasicRequestSymbols.GETPROPERTIES);

			    final java.util.Map vprops =
			      (java.util.Map)
			      serRep.getResult();

			    System.out.println(vnames);
			    System.out.println(vprops);

			    // Swing changes go back to the event thread: first the login frame is closed
			    // through the desktop manager, then a further invokeLater builds and shows the
			    // modifying dialog in a later event, after the close has been handled.
			    SwingUtilities.invokeLater(new Runnable() {

				public void run()
				{
				    vati.desktopPane.getDesktopManager().closeFrame(ILoginDialog.this);

				    SwingUtilities.invokeLater(new Runnable() {

					public void run()
					{
					    // The dialog reuses the open connector serCo together with the server name
					    // and port read from the fields.
					    final IModifyingDialog imd =
					      new IModifyingDialog(
						vati,
						((JTextField) tfield.get(0)).getText(),
						Integer.parseInt(
						  (
						  (JTextField) tfield.get(1)).getText()),
						  serCo, vnames, vprops);

					    vati.showFrame(imd);

					    try {
						// A veto on maximizing is ignored, and the dialog keeps the size showFrame
						// packed it to.
						imd.setMaximum(true);
					    } catch (final java.beans.PropertyVetoException propVetoEx) {
					    }
					}
				    });
				}
			    });

			    break;

			case -10:
			    trouble = 4;

			    break;

			case BasicReplySymbols.REJECT:
			    trouble = 1;

			    break;

			default:
			    trouble = 2;
			}

		    } catch (final java.io.IOException ioe) {
			// Any IOException while connecting or querying is shown as a connection failure.
			trouble = 4;
		    }
		    // Each outcome posts its status text to the label through SwingUtilities.invokeLater,
		    // because the label is a Swing component changed from within the dispatched runnable.
		    if (trouble == 0)
			SwingUtilities.invokeLater(new Runnable() {

			    public void run()
			    {
				jlAllerlei.setVisible(true);
				jlAllerlei.setText(RB.getString(rb, "label.connectionestablished"));
			    }
			});

		    if (trouble == 1)
			SwingUtilities.invokeLater(new Runnable() {

			    public void run()
			    {
				jlAllerlei.setVisible(true);
				jlAllerlei.setText(RB.getString(rb, "label.wrongpassword"));
			    }
			});

		    if (trouble == 2)
			SwingUtilities.invokeLater(new Runnable() {

			    public void run()
			    {
				jlAllerlei.setVisible(true);
				jlAllerlei.setText(RB.getString(rb, "label.generalerror"));
			    }
			});

		    if (trouble == 3)
			SwingUtilities.invokeLater(new Runnable() {

			    public void run()
			    {
				jlAllerlei.setVisible(true);
				jlAllerlei.setText(RB.getString(rb, "label.connectionfailure"));
			    }
			});

		    if (trouble == 4)
			SwingUtilities.invokeLater(new Runnable() {

			    public void run()
			    {
				jlAllerlei.setVisible(true);
				jlAllerlei.setText(RB.getString(rb, "label.connectionfailure"));
			    }
			});
		}
	    });
	} else {
	    // With server or port empty nothing is sent, and an error dialog is shown over the main
	    // window instead.
	    JOptionPane.showMessageDialog(vati,
	      RB.getString(rb, "message.fieldsempty.text"),
	      RB.getString(rb, "message.fieldsempty.title"),
	      JOptionPane.ERROR_MESSAGE);
	}
    }
}
