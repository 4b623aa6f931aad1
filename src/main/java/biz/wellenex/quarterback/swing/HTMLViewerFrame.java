/*
 * Opens a window showing one HTML page in a read-only editor pane. Each constructor call builds
 * and shows its own window. Help pages are named relative to a static prefix and looked up through
 * the system class loader. F1 can be bound to open such a page. Activated links load into the same
 * pane, and the window title follows the loaded document's title.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;

/** Show an HTML file in a Swing JEditorPane. */
public class HTMLViewerFrame extends JFrame {
    /**
     * Shared by every frame and read on each setHelpPage, so it must be set first: prefix "help/"
     * with name "index.html" resolves "help/index.html".
     */
    private static String helpprefix = "";
    private ResourceBundle rb = RB.getBundle(this);
    private JEditorPane showpane;

    public static void setHelpPrefix(String px) {
	helpprefix = px;
    }

    private static class AL implements ActionListener {
	String name;
	public AL(String x) {
	    name = x;
	}
	public void actionPerformed(ActionEvent e) {
	    new HTMLViewerFrame(name);
	}
    }

    public static void registerHelpScreen(
		JComponent c, String name) {
	// The binding fires while any component in c's window has focus, and each press opens another
	// frame.
	c.registerKeyboardAction(new AL(name),
	    KeyStroke.getKeyStroke(KeyEvent.VK_F1,0),
	    JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /** see {@link #setHelpPage(String)}. */
    public HTMLViewerFrame(String name) {
	this();
	setHelpPage(name);
    }
    
    public HTMLViewerFrame() {
	setTitle(RB.getString(rb, "title.label"));
	showpane = new JEditorPane();
	showpane.setEditable(false);
	setContentPane(new JScrollPane(showpane));
	setSize(400,400);
	// The window appears before any page is loaded.
	setVisible(true);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		dispose();
	    }
	});
	showpane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                   if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                        setURL(e.getURL());
                    }
                }
            });
	showpane.addPropertyChangeListener(new PropertyChangeListener(){
		    public void propertyChange(PropertyChangeEvent e) {
			// After a page loads, a page without a title makes getProperty return null; the
			// NullPointerException is swallowed and the previous title stays.
			if (e.getPropertyName().equals("page")) {
			    Document d = showpane.getDocument();
			    try {
				setTitle(d.getProperty("title").toString());
			    } catch (NullPointerException ex) {
			    }
			}
		    }
		});
    }
	
    public void setURL(URL showurl) {
	try {
	    showpane.setPage(showurl);
	} catch (IOException e) {
	    // On failure the error is printed to standard output and the pane keeps its previous page.
	    System.out.println(e);
	}
    }

    public void setHelpPage(String pagename) {
	setURL(ClassLoader.getSystemResource(helpprefix+pagename));
    }
}
