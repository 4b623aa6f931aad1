/*
 * Uses a JLabel as a status line that callers on any thread may update. Calls off the event thread
 * are re-posted to it, and a temporary text colour is undone by the next colourless message.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JLabel;

/** simple flexible JLabel-based status bar. */
public class JLabeller {
    private JLabel mylabel;
    private Color origcolor;
    
    public JLabeller(JLabel thelabel) {
	mylabel = thelabel;
	clearText();
    }

    public void setText(final Color textcolor, final String t) {
	if (! EventQueue.isDispatchThread()) {
	    EventQueue.invokeLater(new Runnable(){public void run(){
		setText(textcolor,t);
	    }});
	    return;
	}
	if (textcolor != null) {
	    // Saved only once, so after two coloured messages a plain one restores the original
	    // colour, not the first override.
	    if (origcolor == null)
		origcolor = mylabel.getForeground();
	    mylabel.setForeground(textcolor);
	} else if (origcolor != null) {
	    mylabel.setForeground(origcolor);
	    origcolor = null;
	}
	mylabel.setText(t);
    }

    public void setText(String t) {
	setText(null, t);
    }

    public void clearText() {
	// A single space keeps the label's height.
	setText(" "); // yes, JLabel does shrink to zero Height
    }
}
