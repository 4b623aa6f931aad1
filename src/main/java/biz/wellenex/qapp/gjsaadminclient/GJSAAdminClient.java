/*
 * Builds the main multi-document window of the admin client: a desktop pane that hosts internal
 * frames, with menus to log in, quit, arrange the hosted frames and pick a display language. The
 * constructor runs initComponents, which first loads or creates the language settings in
 * dings.properties in the user's home directory and only then builds the language menu from them.
 * Login opens an ILoginDialog through showFrame, which other frames also use to join the desktop.
 * Every exit path goes through exitForm, which writes the language settings back before ending the
 * process.
 */
package biz.wellenex.qapp.gjsaadminclient;

import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * GJSA version: 0.5.0
 */
public class GJSAAdminClient extends JFrame
{
    /**
     * Inserted into the window title through the mainframe.title.tmpl template.
     */
    public final static String versionstring = "0.5.0";
    private javax.swing.JInternalFrame infrLogin;
    public static boolean localeSet = false;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenuBar menuBar;
    /**
     * Public so that child frames such as ILoginDialog can reach its desktop manager and close
     * themselves.
     */
    public javax.swing.JDesktopPane desktopPane;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenu windowMenu;
    /**
     * Language menu built by settingLocale, with one item per entry in locales.
     */
    private javax.swing.JMenu jPM1;

    /**
     * Fetched in initComponents right after setTongues has set the default locale.
     */
    private java.util.ResourceBundle rb;

    /**
     * Language settings as stored in dings.properties: key actual holds the language code in use,
     * and every other key maps to a language code offered in the language menu.
     */
    private java.util.Properties tongues = new java.util.Properties();
    private java.util.Locale currLocale;
    /**
     * Language codes shown in the language menu, filled by setTongues from every tongues value
     * except the one under actual.
     */
    private String[] locales;

    /** Creates new form GJSAAdminClient */
    public GJSAAdminClient()
    {
	initComponents();

	// Applied after the pack at the end of initComponents, so this fixed 600 by 350 size replaces
	// the packed size.
	setSize(600, 350);

	setTitle(MF.format(RB.getString(rb, "mainframe.title.tmpl"), versionstring));
    }

    private void settingLocale()
    {

	jPM1 = new javax.swing.JMenu(RB.getString(rb, "menu.Language_Settings"));

	for (int i = 0; i < locales.length; i++) {

	    // Only the language is set, with an empty country, and the item is labelled in that
	    // language's own name, so de shows as Deutsch.
	    final java.util.Locale currlocale = new java.util.Locale(locales[i], "");

	    final JMenuItem jMI1 = new javax.swing.JMenuItem();

	    jMI1.setText(currlocale.getDisplayLanguage(currlocale));

	    jMI1.addActionListener(new java.awt.event.ActionListener() {

		public void actionPerformed(final java.awt.event.ActionEvent evt)
		{
		    // Only the chosen language code is recorded; the user is told of the change, then
		    // exitForm saves tongues and ends the program, so setTongues reads the choice back at
		    // the next start.
		    tongues.setProperty("actual", currlocale.getLanguage());

		    javax.swing.JOptionPane.showInternalMessageDialog(
		      desktopPane, RB.getString(rb, "text.localchange"), RB.getString(rb, "title.localchange"),
		      javax.swing.JOptionPane.PLAIN_MESSAGE);

		    exitForm(null);
		}
	    });

	    jPM1.add(jMI1);

	    jPM1.add(new JSeparator());
	}
    }

    /**
     * Called by child frames, such as the cancel button of ILoginDialog, to dispose themselves.
     */
    public void closeChild(javax.swing.JInternalFrame infr)
    {
	infr.dispose();
    }

    private void initComponents()
    {
	// setTongues must run before settingLocale, because settingLocale reads the locales array that
	// setTongues fills.
	setTongues();
	rb = RB.getBundle(this);

	settingLocale();

	desktopPane = new javax.swing.JDesktopPane();
	menuBar = new javax.swing.JMenuBar();

	System.out.println(java.util.Locale.getDefault().toString());

	fileMenu = menuBar.add(new javax.swing.JMenu(RB.getString(rb, "menu.file")));

	windowMenu = menuBar.add(new javax.swing.JMenu(RB.getString(rb, "menu.window")));

	helpMenu = menuBar.add(new javax.swing.JMenu(RB.getString(rb, "menu.help")));

	addWindowListener(new java.awt.event.WindowAdapter() {

	    public void windowClosing(final java.awt.event.WindowEvent evt)
	    {
		exitForm(evt);
	    }
	});

	// Adding and removing frames toggles the window menu, so arranging is only offered while more
	// than one internal frame is open.
	desktopPane.addContainerListener(new java.awt.event.ContainerAdapter() {

	    public void componentAdded(final java.awt.event.ContainerEvent evt)
	    {
		desktopPaneComponentAdded(evt);
	    }

	    public void componentRemoved(final java.awt.event.ContainerEvent evt)
	    {
		desktopPaneComponentRemoved(evt);
	    }
	});

	getContentPane().add(desktopPane, java.awt.BorderLayout.CENTER);

	fileMenu.add(TOM.makeAction(rb, "action.login", new javax.swing.AbstractAction() {

	    public void actionPerformed(final java.awt.event.ActionEvent e)
	    {
		showLoginFrame(e);
	    }
	}));

	fileMenu.add(TOM.makeAction(rb, "action.quit", new javax.swing.AbstractAction() {

	    public void actionPerformed(final java.awt.event.ActionEvent e)
	    {
		exitMenuItemActionPerformed(e);
	    }
	}));

	windowMenu.setEnabled(false);

	windowMenu.add(TOM.makeAction(rb, "action.minimizeAll", new javax.swing.AbstractAction() {

	    public void actionPerformed(final java.awt.event.ActionEvent ae)
	    {
		minimizedMenuItemActionPerformed(ae);
	    }
	}));

	windowMenu.add(TOM.makeAction(rb, "action.overlapped", new javax.swing.AbstractAction() {

	    public void actionPerformed(final java.awt.event.ActionEvent ae)
	    {
		overlappingMenuItemActionPerformed(ae);
	    }
	}));

	windowMenu.add(TOM.makeAction(rb, "action.faceted", new javax.swing.AbstractAction() {

	    public void actionPerformed(final java.awt.event.ActionEvent ae)
	    {
		facetedMenuItemActionPerformed(ae);
	    }
	}));

	windowMenu.add(TOM.makeAction(rb, "action.shuffle", new javax.swing.AbstractAction() {

	    public void actionPerformed(final java.awt.event.ActionEvent ae)
	    {
		shuffleMenuItemActionPerformed(ae);
	    }
	}));

	// Re-adding menus already in the bar moves each to the end, so the final order is file, help,
	// window, then the language menu.
	menuBar.add(fileMenu);
	menuBar.add(helpMenu);
	menuBar.add(windowMenu);
	menuBar.add(jPM1);

	setJMenuBar(menuBar);

	pack();
    }

    private void desktopPaneComponentRemoved(final java.awt.event.ContainerEvent evt)
    {
	if (desktopPane.getAllFrames().length < 2 &&
	    windowMenu.isEnabled() == true)
	    windowMenu.setEnabled(false);
    }

    private void desktopPaneComponentAdded(final java.awt.event.ContainerEvent evt)
    {
	if (desktopPane.getAllFrames().length > 1 &&
	    windowMenu.isEnabled() == false)
	    windowMenu.setEnabled(true);
    }

    private void facetedMenuItemActionPerformed(final java.awt.event.ActionEvent evt)
    {
	javax.swing.JInternalFrame arr[] = desktopPane.getAllFrames();
	int row, col, i, j, k = 0, remainder, wid, hei, hei1;

	// Tiles all frames in a grid of about sqrt(n) columns, where the first n mod col columns get
	// one extra frame. With 5 frames: col 2, row 2, remainder 1, so column 0 stacks 3 frames each
	// a third of the pane high and column 1 stacks 2 frames each half high.
	col = (int) Math.sqrt(arr.length);

	// No frames gives col 0; returning here avoids dividing by zero on the next line.
	if (col == 0) return;

	row = arr.length / col;

	remainder = arr.length % col;

	wid = desktopPane.getWidth() / col;
	hei = desktopPane.getHeight() / row;
	hei1 = desktopPane.getHeight() / (row + 1);

	for (i = 0; i < col; i++) {
	    if (remainder != 0) {
		for (j = 0; j < row + 1; j++) {
		    arr[k].reshape(wid * i, hei1 * j, wid, hei1);
		    k++;
		}
		remainder--;
	    } else {
		for (j = 0; j < row; j++) {
		    arr[k].reshape(wid * i, hei * j, wid, hei);
		    k++;
		}
	    }
	}
    }

    private void shuffleMenuItemActionPerformed(final java.awt.event.ActionEvent evt)
    {
	javax.swing.JInternalFrame arr[] = desktopPane.getAllFrames();
	java.util.Random randy = new java.util.Random();

	// Places each frame that is not iconified at a random top-left point inside the pane, sized
	// 200 by 200, so frames may reach past the right or bottom edge.
	for (int i = 0; i < arr.length; i++) {
	    if (!arr[i].isIcon())
		arr[i].reshape(randy.nextInt(desktopPane.getWidth()),
		  randy.nextInt(desktopPane.getHeight()), 200, 200);
	}
    }

    private void overlappingMenuItemActionPerformed(final java.awt.event.ActionEvent evt)
    {
	final int frameDist = 40;
	javax.swing.JInternalFrame arr[] = desktopPane.getAllFrames();

	// Cascades non-iconified frames in 40-pixel steps, each 200 by 200, so frame i sits at (40i,
	// 40i); the index also counts iconified frames, which leaves gaps in the cascade.
	for (int i = 0; i < arr.length; i++) {
	    if (!arr[i].isIcon())
		arr[i].reshape(frameDist * i, frameDist * i, 200, 200);
	}
    }

    private void minimizedMenuItemActionPerformed(final java.awt.event.ActionEvent evt)
    {
	javax.swing.JInternalFrame arr[] = desktopPane.getAllFrames();
	// A frame that vetoes iconifying stays as it is, and the loop carries on with the rest.
	for (int i = 0; i < arr.length; i++)
	    try {
		arr[i].setIcon(true);
	    } catch (java.beans.PropertyVetoException e) {
	    }
    }

    private void showLoginFrame(final java.awt.event.ActionEvent evt)
    {
	infrLogin = new ILoginDialog(this);

	showFrame(infrLogin);

	// Centering happens after showFrame has added and packed the frame.
	QSwingUtilities.centerInternalFrame(infrLogin);
    }

    private void exitMenuItemActionPerformed(final java.awt.event.ActionEvent evt)
    {
	exitForm(null);
    }

    private void exitForm(final java.awt.event.WindowEvent evt)
    {
	// Every exit path, whether the window close box, the quit action or a language change, saves
	// tongues here before System.exit, so the setting carries over to the next start; a failed
	// write is only printed.
	java.io.File newFile = new java.io.File(System.getProperty("user.home"), "dings.properties");

	try {
	    tongues.store(new java.io.FileOutputStream(newFile), null);
	} catch (final java.io.FileNotFoundException fnfe) {
	    fnfe.printStackTrace();
	} catch (final java.io.IOException ioe) {
	    ioe.printStackTrace();
	}

	System.exit(0);
    }

    public void showFrame(final javax.swing.JInternalFrame ifr)
    {
	// Adding the frame fires the container listener, which may enable the window menu; the frame
	// is then made resizable, closable, maximizable and iconifiable before it is packed and shown.
	desktopPane.add(ifr);
	ifr.setResizable(true);
	ifr.setClosable(true);
	ifr.setMaximizable(true);
	ifr.setIconifiable(true);
	ifr.pack();
	ifr.setVisible(true);
    }

    public void setTongues()
    {
	java.io.File newFile = new java.io.File(System.getProperty("user.home"), "dings.properties");

	// An existing file is read as it is; otherwise defaults are built from the current default
	// locale and written out at once.
	if (newFile.exists()) {
	    try {
		tongues.load(new java.io.FileInputStream(newFile));
	    } catch (final java.io.FileNotFoundException fnfe) {
		fnfe.printStackTrace();

	    } catch (final java.io.IOException ioe) {

		ioe.printStackTrace();
	    }
	}
	// A file that could not be read or holds no actual language is written anew with defaults.
	if (tongues.containsKey("actual")) {
	    Object bl[] = tongues.keySet().toArray();

	    int j = 0;

	    // The array has one slot fewer than there are keys because the actual key is skipped; the
	    // remaining values fill it in key-set order.
	    locales = new String[bl.length - 1];
	    
	    for (int i = 0; i < bl.length; i++) {
		if ("actual".equals((String)bl[i])) {
		    continue;
		} else {
		    locales[j] = (String) tongues.get((String)bl[i]);
		    j++;
		}

	    }

	    // The stored actual language becomes the JVM default locale, with no country.
	    java.util.Locale.setDefault(new java.util.Locale((String) tongues.get("actual"), ""));
	} else {
	    currLocale = java.util.Locale.getDefault();

	    // A fresh file records the current default language under actual and offers en, de and ru,
	    // the same codes the locales array gets.
	    tongues.put("actual", currLocale.getLanguage());
	    
	    tongues.put("US", "en");
	    tongues.put("DE", "de");
	    tongues.put("RU", "ru");

	    locales = new String[] {"en", "de", "ru"};
	    
	    try {
		tongues.store(new java.io.FileOutputStream(newFile), null);
	    } catch (final java.io.FileNotFoundException fnfe) {
		fnfe.printStackTrace();
	    } catch (final java.io.IOException ioe) {
		ioe.printStackTrace();
	    }
	}
    }

    /**
     * The method main is for launching the vati s beautiful facade
     * @param args the command line arguments
     */
    public static void main(final String[] args)
    {
	ClassParsers.load();

	GJSAAdminClient mdi = new GJSAAdminClient();
	mdi.show();
    }
}
