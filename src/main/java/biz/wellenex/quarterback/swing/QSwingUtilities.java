package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Static helpers for windows, frames and labelled panels. */
public final class QSwingUtilities {

	private QSwingUtilities() {
	}

	/** Centres an internal frame in its desktop pane. */
	public static void centerInternalFrame(JInternalFrame f) {
		Container desktop = f.getDesktopPane();
		if (desktop == null) desktop = f.getParent();
		if (desktop == null) return;
		f.setLocation(Math.max(0, (desktop.getWidth() - f.getWidth()) / 2),
				Math.max(0, (desktop.getHeight() - f.getHeight()) / 2));
	}

	/** Shows a window, packed if it has no size yet and centred over its owner. */
	public static void showWindow(final Window w) {
		if (w.getWidth() == 0 || w.getHeight() == 0) {
			w.pack();
			w.setLocationRelativeTo(w.getOwner());
		}
		w.setVisible(true);
	}

	/** @return the nearest window containing c, or null */
	public static Window getFrameOf(Component c) {
		return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
	}

	/** @return the outermost frame containing c, or null */
	public static Frame getOutermostFrameOf(Component c) {
		Frame retval = null;
		for (Component p = c; p != null; p = p.getParent())
			if (p instanceof Frame) retval = (Frame) p;
		return retval;
	}

	/** Disposes the window containing c, if any. */
	public static void disposeFrameOf(Component c) {
		Window w = getFrameOf(c);
		if (w != null) w.dispose();
	}

	/** Grows the window containing c by delta and/or packs it. */
	public static void adjustFrameOf(Component c, Dimension delta, boolean pack) {
		Window w = getFrameOf(c);
		if (w == null) return;
		if (delta != null) w.setSize(w.getWidth() + delta.width, w.getHeight() + delta.height);
		if (pack) {
			w.pack();
			w.setLocationRelativeTo(w.getOwner());
		}
		w.validate();
	}

	/** Adds a label from the bundle, linked to the element, and the element. */
	public static JLabel addLabelAndElementToPanel(Container p, ResourceBundle rb, String key, Component element,
			GridBagConstraints labelc, GridBagConstraints elementc) {
		return addLabel(p, TOM.makeLinkedJLabel(rb, key, element), element, labelc, elementc);
	}

	/** Adds a label with the text, linked to the element, and the element. */
	public static JLabel addLabelAndElementToPanel(Container p, String labeltext, Component element,
			GridBagConstraints labelc, GridBagConstraints elementc) {
		JLabel l = new JLabel(labeltext);
		l.setLabelFor(element);
		return addLabel(p, l, element, labelc, elementc);
	}

	private static JLabel addLabel(Container p, JLabel l, Component element, GridBagConstraints labelc,
			GridBagConstraints elementc) {
		p.add(l, labelc);
		p.add(element, elementc);
		return l;
	}
}
