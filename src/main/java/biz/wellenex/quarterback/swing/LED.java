/*
 * Paints a centred filled circle in its colour when on, and three shades darker otherwise. While
 * blinking, a Swing timer flips the phase every 500 ms, and the dark phase shows the darker colour
 * even when the LED is on.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/** A round light: lit in its colour, dark when off; it can blink. */
public class LED extends JComponent {

	private int diameter;
	private Color color = Color.red;
	private boolean on = false;
	private boolean blinking = false;
	private boolean blinkphase = true;
	private Timer blinktimer;

	public LED(int diameter) {
		this.diameter = diameter;
		setPreferredSize(new Dimension(diameter, diameter));
		// The timer fires on the event dispatch thread, so flipping the phase and repainting here
		// need no extra locking.
		blinktimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				blinkphase = !blinkphase;
				repaint();
			}
		});
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * setOn and setColor do not repaint; the change shows on the next paint.
	 */
	public void setOn(boolean on) {
		this.on = on;
	}

	public void setBlinking(boolean blinking) {
		this.blinking = blinking;
		// Resetting the phase makes blinking start lit and leaves a stopped LED showing steady.
		blinkphase = true;
		if (blinking) blinktimer.start();
		else blinktimer.stop();
		repaint();
	}

	protected void paintComponent(Graphics g) {
		// The circle shrinks to fit the component: diameter 20 in a 30x12 area gives d=12, drawn
		// at x=9, y=0.
		int d = Math.min(diameter, Math.min(getWidth(), getHeight()));
		g.setColor(on && (!blinking || blinkphase) ? color : color.darker().darker().darker());
		g.fillOval((getWidth() - d) / 2, (getHeight() - d) / 2, d, d);
	}
}
