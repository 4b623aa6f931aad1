package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/** A field of LEDs; each column is an int whose bit r lights the LED in row r (0 = top). */
public class LEDField extends JComponent {

	private int columns, rows, ledwidth, ledheight, hgap, vgap;
	private int[] values;
	private boolean autorepaint = true;
	private Color oncolor = Color.red, offcolor = new Color(60, 0, 0);

	public LEDField(int columns, int rows, int ledwidth, int ledheight, int hgap, int vgap) {
		this.columns = columns;
		this.rows = rows;
		this.ledwidth = ledwidth;
		this.ledheight = ledheight;
		this.hgap = hgap;
		this.vgap = vgap;
		values = new int[columns];
		setPreferredSize(new Dimension(columns * (ledwidth + hgap), rows * (ledheight + vgap)));
	}

	public void setAutoRepaint(boolean autorepaint) {
		this.autorepaint = autorepaint;
	}

	/** Shows these column values; the array is kept, so later changes show on the next paint. */
	public void setValues(int[] values) {
		this.values = values;
		if (autorepaint) repaint();
	}

	/** A hint how the next paint differs from the last one; every paint shows all LEDs. */
	public void setNextPaintMode(int mode) {
	}

	protected void paintComponent(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int x = 0; x < columns && x < values.length; x++)
			for (int r = 0; r < rows; r++) {
				g.setColor((values[x] & (1 << r)) != 0 ? oncolor : offcolor);
				g.fillOval(x * (ledwidth + hgap) + hgap / 2, r * (ledheight + vgap) + vgap / 2, ledwidth, ledheight);
			}
	}
}
