/*
 * Draws the label's text one character at a time, each in the colour the label gives for that
 * index, and moves x along by the character's width.
 */
package biz.wellenex.quarterback.swing;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

/** Paints a JMultiColorLabel: each character in the colour of its position. */
public class BasicMultiColorLabelUI extends BasicLabelUI {

	/**
	 * Holds no per-label state, so one instance serves every label.
	 */
	private static final BasicMultiColorLabelUI instance = new BasicMultiColorLabelUI();

	public static ComponentUI createUI(JComponent c) {
		return instance;
	}

	protected void paintEnabledText(JLabel l, Graphics g, String s, int textX, int textY) {
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; i < s.length(); i++) {
			// Throws ClassCastException if the label is not a JMultiColorLabel.
			g.setColor(((JMultiColorLabel) l).getColorForPosition(i));
			g.drawString(s.substring(i, i + 1), textX, textY);
			textX += fm.charWidth(s.charAt(i));
		}
	}
}
