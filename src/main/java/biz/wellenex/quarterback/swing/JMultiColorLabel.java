package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/** A simple label that is able to paint ranges of chars
 * in different colors.
 * <p>
 * The painting is done by the UI registered for the class ID
 * returned by {@link #getUIClassID()}.
 */
public class JMultiColorLabel extends JLabel {
    /** the color ranges set for this label */
    protected List colorRanges = new LinkedList();

    public JMultiColorLabel(String text) {
	super(text);
    }

    public void setUI(ComponentUI ui) {
	super.setUI(ui);
    }

    /** resets the UI from the UIManager */
    public void updateUI() {
	setUI(UIManager.getUI(this));
    }

    public String getUIClassID() {
	return "biz.wellenex.quarterback.swing.MultiColorLabelUI";
    }

    /** adds a color range.
     * @param low the lowest string index included in the range
     * @param high the highest string index included in the range
     * @param color the color to be used for the range
     */
    public void setColorRange(int low, int high, Color color) {
	colorRanges.add(new ColorRange(low,high,color));
    }

    public Color getColorForPosition(int pos) {
	Iterator it = colorRanges.iterator();
	while (it.hasNext()) {
	    ColorRange range = (ColorRange)it.next();
	    if (range.contains(pos)) {
		return range.getColor();
	    }
	}
	return getForeground();
    }

    private static class ColorRange {
	int high, low;
	Color color;
	public ColorRange(int lowx, int highx, Color colorx) {
	    color = colorx;
	    low = lowx;
	    high = highx;
	}
	public boolean contains(int index) {
	    if (index >= low && index <= high) {
		return true;
	    } else {
		return false;
	    }
	}
	public Color getColor() {
	    return color;
	}
    }
}
