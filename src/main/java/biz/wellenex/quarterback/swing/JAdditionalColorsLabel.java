package biz.wellenex.quarterback.swing;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/** A JLabel with colors for back- and foreground
 * being mixes of two sets of colors.
 *<p>
 * Ignoring the decimal issues,
 * mixing two colors is done by
 * the weighted arithmetic mean of the colors.
 */
public class JAdditionalColorsLabel extends JLabel {
	
	
    /** the additional and standard background and foreground.
     * @see #setBackgroundRelation
     * @see #setForegroundRelation
     */
    protected Color
        addbkg = null,
	stdbkg = Color.green,
        addfrg = null,
	stdfrg = Color.white;

    /** the relative intensity of each color set in colur mixing.
     * @see #setBackgroundRelation
     * @see #setForegroundRelation
     */
    protected int mstdbkg = 2, maddbkg = 1, mstdfrg = 2, maddfrg = 1;


    public JAdditionalColorsLabel() {
	super();
	continueInit();
    }

    public JAdditionalColorsLabel(Icon image) {
	super(image);
	continueInit();
    }

    public JAdditionalColorsLabel(Icon image, int h) {
	super(image, h);
	continueInit();
    }

    public JAdditionalColorsLabel(String text) {
	super(text);
	continueInit();
    }

    public JAdditionalColorsLabel(String text, Icon icon, int h) {
	super(text,icon,h);
	continueInit();
    }

    public JAdditionalColorsLabel(String text, int h) {
	super(text, h);
	continueInit();
    }


    private void continueInit() {
	setOpaque(true);
	setBackground(UIManager.getColor("Label.background"));
	setForeground(UIManager.getColor("Label.foreground")); 
    }


    private static Color mixColors(Color c1, Color c2, int mc1, int mc2){
	return c2 == null ? c1 :
	   new Color((c1.getRed()*mc1 + c2.getRed()*mc2)/(mc1+mc2),
		     (c1.getGreen()*mc1 + c2.getGreen()*mc2)/(mc1+mc2),
		     (c1.getBlue()*mc1 + c2.getBlue()*mc2)/(mc1+mc2));
    }

    private void mixBackgroundColors() {
	super.setBackground(mixColors(stdbkg, addbkg, mstdbkg, maddbkg));
    }
    private void mixForegroundColors() {
	super.setForeground(mixColors(stdfrg, addfrg, mstdfrg, maddfrg));
    }
   
    /** sets the standard background. 
     * The final background takes also additional stuff into account.
     * @param c the color to set
     */
    public void setBackground(Color c) {
	stdbkg = c;
	mixBackgroundColors();
    }
    /** set the supplemental background.
     * The color is set; the actual color depends on the previous settings.
     * @param c the color to set
     * @see #setBackgroundRelation
     */
    public void setAdditionalBackground(Color c) {
	addbkg = c;
	mixBackgroundColors();
    }

    /** sets the standard foreground. 
     * The final foreground takes also additional stuff into account.
     * @param c the color to set
     */
    public void setForeground(Color c) {
	stdfrg = c;
	mixForegroundColors();
    }
    /** set the supplemental foreground.
     * The color is set; the actual color depends on the previous settings.
     * @param c the color to set
     * @see #setForegroundRelation
     */
    public void setAdditionalForeground(Color c) {
	addfrg = c;
	mixForegroundColors();
    }

    /** set the background colour multipliers
     * @param stdx the multiplier for the standard colour
     * @param addx the multiplier for the additional colour
     * @see #setBackground
     * @see #setAdditionalBackground
     */
    public void setBackgroundRelation(int stdx, int addx) {
	mstdbkg = stdx;
	maddbkg = addx;
	mixBackgroundColors();
    }

    /** set the foreground colour multipliers
     * @param stdx the multiplier for the standard colour
     * @param addx the multiplier for the additional colour
     * @see #setForeground
     * @see #setAdditionalForeground
     */
    public void setForegroundRelation(int stdx, int addx) {
	mstdfrg = stdx;
	maddfrg = addx;
	mixForegroundColors();
    }

    /** override to enforce according colours */
    public void setUI(ComponentUI ui) {
        super.setUI(ui);
	setBackground(UIManager.getColor("Label.background"));
	setForeground(UIManager.getColor("Label.foreground"));
    }

    public void updateUI() {
	setUI(UIManager.getUI(this));
	setBackground(UIManager.getColor("Label.background"));
	setForeground(UIManager.getColor("Label.foreground")); 
    }

}
