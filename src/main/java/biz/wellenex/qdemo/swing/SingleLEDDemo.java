/*
 * Shows 35 single LEDs in a five-column grid, colored in a repeating red, orange, green, blue
 * order, with two toggle buttons below. The On button switches every LED on or off and then
 * repaints the grid. The Blink button sets every LED blinking or steady. Once the layout is built,
 * each LED is set to match the buttons' current selection, so the display starts in step with
 * them.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.LED;
import biz.wellenex.quarterback.swing.MyMetalTheme;
import biz.wellenex.quarterback.swing.SwingClassLoader;
import biz.wellenex.quarterback.swing.TOM;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

/** More comprehensive demonstration of the
 * biz.wellenex.quarterback.swing.LED Widget.
 *
 */
public class SingleLEDDemo extends JFrame
{
    /**
     * Picked by LED index modulo 4, so LED 0 is red, LED 3 blue and LED 4 red again.
     */
    private static final Color[] colors = {
        Color.RED, Color.ORANGE, Color.GREEN, Color.BLUE,
    };

    /** all runtime defaults, all possible strings defaults */
    private ResourceBundle rb = new ListResourceBundle() 

				{
				    @Override
				    protected Object[][] getContents() {

					return new String[][] {
					    { "frame.title", "LED Widget Demo" },
					    { "button.blink", "Blink" },
					    { "button.on", "On" },
					    { "button.red", "Red" },
					    { "button.orange", "Orange" },
					    { "button.green", "Green" },
					    { "label.ontime", "On time (ms)" },
					    { "label.offtime", "Off time (ms)" },
					};
				    }
				};

        private JPanel ledpanel;
        private LED[] leds;

        public SingleLEDDemo() {
            setTitle(rb.getString("frame.title"));

            // 35 LEDs fill the five-column grid into exactly 7 rows.
            leds = new LED[35];
            for (int i = 0; i < leds.length; i++) {
                leds[i] = new LED(10);
                leds[i].setColor(colors[i % colors.length]);
            }

            // Label and settings come from the "button.blink" entry of rb.
            final JToggleButton blinkbutton = (JToggleButton)
                TOM.makeAnyButton(rb, "button.blink", new JToggleButton());
            blinkbutton.addActionListener
                (new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            for (int i = 0; i < leds.length; i++) {
                                // The event source is the blink button itself, so every LED
                                // follows its selected state.
                                leds[i].setBlinking(((JToggleButton) e.getSource()).isSelected());
                            }
                        }
                    });

            final JToggleButton onbutton = (JToggleButton)
                TOM.makeAnyButton(rb, "button.on", new JToggleButton());
            // ledpanel is only assigned further down. This listener reads it only when clicked,
            // which happens after the constructor has finished.
            onbutton.addActionListener
                (new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            for (int i = 0; i < leds.length; i++) {
                                leds[i].setOn(((JToggleButton) e.getSource()).isSelected());
                            }
                            // A single repaint of the grid follows the loop over all LEDs.
                            ledpanel.repaint(); // entire panel
                        }
                    });

            Box buttonbox = Box.createHorizontalBox();
            // Glue on both sides of the two buttons keeps them centered as the frame widens.
            buttonbox.add(Box.createHorizontalGlue());
            buttonbox.add(onbutton);
            buttonbox.add(blinkbutton);
            buttonbox.add(Box.createHorizontalGlue());

            // Zero rows with 5 columns lets GridLayout add rows as needed, with 3-pixel gaps
            // horizontally and vertically.
            ledpanel = new JPanel(new GridLayout(0, 5, 3, 3));
	    for (int i = 0; i < leds.length; i++) {
		ledpanel.add(leds[i]);
	    }

            JPanel p = new JPanel(new BorderLayout());
            p.add("Center", GBC.packedPanel(ledpanel));
            p.add("South", buttonbox);

            setContentPane(p);

            // init according to buttons;
            for (int i = 0; i < leds.length; i++) {
                // Treats the buttons as the one source of state, so LEDs and buttons agree before
                // any click.
                leds[i].setOn(onbutton.isSelected());
                leds[i].setBlinking(blinkbutton.isSelected());
            }
        }

    // -------------------- end private --------------------
    /** Stand-alone use*/
    public static void main(String[] args) 
    {
        SwingClassLoader.loadClasses(); // preload

        MetalLookAndFeel.setCurrentTheme(new MyMetalTheme());
        try {
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException ex1) {
            // ignrd
        }
        JFrame jf = new SingleLEDDemo();
        jf.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window ends the JVM.
                    System.exit(0);
                }
            });
        jf.pack();
        jf.show();
    }

}
