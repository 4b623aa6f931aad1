/*
 * Fills the whole component with the list selection colour while it is enabled, and with its own
 * background when it is disabled. One shared instance serves every component.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/** Paints a SimpleIndicator: a thin bar in the selection colour while it is enabled. */
public class BasicSimpleIndicatorUI extends ComponentUI {

	private static final BasicSimpleIndicatorUI instance = new BasicSimpleIndicatorUI();

	public static ComponentUI createUI(JComponent c) {
		return instance;
	}

	public void paint(Graphics g, JComponent c) {
		g.setColor(c.isEnabled() ? UIManager.getColor("List.selectionBackground") : c.getBackground());
		g.fillRect(0, 0, c.getWidth(), c.getHeight());
	}

	public Dimension getPreferredSize(JComponent c) {
		// Preferred size is 1 by 3, so a layout that stretches it shows a thin bar.
		return new Dimension(1, 3);
	}
}
