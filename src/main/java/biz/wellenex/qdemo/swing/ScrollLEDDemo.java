/*
 * Scrolls typed text across an LED matrix as a running light. A static block turns each glyph in
 * thestringchars into one int per dot column, where a set bit marks a lit dot, and charindir maps
 * an input character to its glyph by shared index. A Swing Timer shifts the writeval column array
 * left every 80 ms and fills the freed right column from ScrollingContext, which walks the text
 * glyph by glyph and column by column and wraps at the end. Pressing Enter in the text field hands
 * its text to ScrollingContext, and the display stays dark until then.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.GBC;
import biz.wellenex.quarterback.swing.LEDField;
import biz.wellenex.quarterback.swing.MyMetalTheme;
import biz.wellenex.quarterback.swing.SwingClassLoader;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

/** Demonstration of the biz.wellenex.quarterback.swing.LEDField Widget.
 *
 */
public class ScrollLEDDemo extends JFrame 
{
    /**
     * Display width in columns and also the length of writeval, so a column entering on the right
     * stays visible for 64 timer ticks before it drops off the left.
     */
    private static final int XSIZE = 64;
    /**
     * Height in dots, matching the 9 bits each column pattern is padded to.
     */
    private static final int YSIZE = 9;

    /**
     * Character positions here match the row indexes of thestringchars, both holding 40 entries.
     * Index 0 is the blank glyph, used for spaces and for any character not found. Because indexOf
     * is case-sensitive, lowercase letters also show as blanks.
     */
    private static final String charindir = " A\ufffd\ufffd\ufffdBCDEFGHIJKLMNO\ufffd\ufffdPQRSTU\ufffdVWXYZ?!.,:;-";
    /** char to string matrix of space separated dots */
    private static final String[][] thestringchars = new String[][] {
        { "", "", "" },
        { " xxxxx", "   x  x", "   x   x", "   x   x", "   x  x", " xxxxx", "" }, // A
        { " xxxxx  x", "   x  x", "   x   x", "   x   x", "   x  x", " xxxxx  x", "" },
        { " xxxx", "  x  x x", "  x   x x", "  x   x x", "  x  x x", " xxxx", "" },
        { " xxxxxx", "   x   x", "   x   x", " xxxxxx", " x  x  x", " x  x  x", " x  x  x", "" },
        { " x     x", " xxxxxxx", " x  x  x", " x  x  x", " x  x x", "  xx x", "" }, // B
        { "  xxxx", " x    x", " x     x", " x     x", " x     x", "  x   x", "" }, // C
        { " x     x", " xxxxxxx", " x     x", " x     x", " x    x", "  xxxx", "" }, // D
        { " x     x", " xxxxxxx", " x  x  x", " x  x  x", " x  x  x", " x    x", "" }, // E
        { " x     x", " xxxxxxx", " x  x  x", "    x  x", "       x", "      x", "" }, // F
        { "  xxxx", " x    x", " x     x", " x  x  x", " x  x  x", "  xx  x", "" }, // G
        { " xxxxxxx", "    x", "    x", "    x", "    x", " xxxxxxx", "" }, // H
        { " x     x", " xxxxxxx", " x     x", "" }, // I
        { "  xx", " x", " x     x", "  xxxxxx", "" }, // J
        { " x     x", " xxxxxxx", "   x", "  x xx", " x    x", " x     x", "" }, // K
        { " x     x", " xxxxxxx", " x     x", " x", " x", "  x", "" }, // L
        { " xxxxxxx", "      x", "     x", "    x", "     x", "      x", " xxxxxxx", "" }, // M
        { " xxxxxxx", "     x", "    x", "   x", "  x", " xxxxxxx", "" }, // N
        { "  xxxxx", " x     x", " x     x", " x     x", " x    x", "  xxxx", "" }, // O
        { "  xxxx  x", " x    x ", " x     x", " x     x", " x    x", "  xxxx  x", "" },
        { " x xxxx", "  x    x", " x x   x", " x  x  x", " x   x x", " x    x", "  xxxx x", "" },
        { " x     x", " xxxxxxx", " x x   x", "   x   x", "   x  x", "    xx", "" }, // P
        { "  xxxxx", " x     x", " x     x", " x x   x", "  x    x", " x xxxx", "" }, // Q
        { " x     x", " xxxxxxx", "   x   x", "  xx   x", " x x  x", " x  xx", "" }, // R
        { "  x  xx", " x  x  x", " x  x  x", " x  x  x", "  xx  x", "" }, // S
        { "       x", " x     x", " xxxxxxx", " x     x", "      x", "" }, // T
        { "  xxxxxx", " x", " x", " x", "  x", "   xxxxx", "" }, // U
        { "  xxxxx", " x      x", " x", " x", "  x     x", "   xxxx", "" },
        { "    xxxx", "  xx", " x", " x", "  xx", "    xxxx", "" }, // V
        { "  xxxxxx", " x", " x", "  xxx", " x", "  x", "   xxxxx", "" }, // W
        { " xx   xx", "   x x", "    x", "   x x", " xx   xx", "" }, // X
        { " x   xxx", " x  x", " x  x", "  x x", "   xxxxx", "" }, // Y
        { " xx    x", " x x   x", " x  x  x", " x   x x", "  x   xx", "" }, // Z
        { "      x", "       x", " x x   x", "    x x", "     x", "" }, // ?
        { "      xx", "    xxxx", " x xxxxx", "    xxxx", "      xx", "" }, // !
        { " xx", " xx", "" }, // .
        { " xx", "xxx", "" }, // ,
        { " xx xx", " xx xx", "" }, // :
        { " xx xx", "xxx xx", "" }, // ;
        { "   x", "   x", "   x", "   x", "" }, // -
    };

    /**
     * Holds one int per column for each glyph, filled by the static block below. Every glyph's
     * array ends in a zero column from its trailing "" entry, which leaves the gap between
     * letters.
     */
    private static final int[][] thechars = new int[thestringchars.length][];

    static {
        // convert string matrix to int matrices
        for (int c = 0; c < thestringchars.length; c++) {
            thechars[c] = new int[thestringchars[c].length];
            for (int r = 0; r < thechars[c].length; r++) {
                String currstri = thestringchars[c][r];
                int target = 0;
                // Reads the string left to right and shifts before each add, so its first
                // character ends up as the highest bit. A space gives a 0 bit and any other
                // character a 1.
                for (int idx = -1; ++idx < currstri.length(); ) {
                    target <<= 1;
                    if (currstri.charAt(idx) != ' ') {
                        target += 1;
                    }
                }
                // Left-aligns the pattern to 9 bits by shifting in zeros until the string length
                // reaches 9. For example, " xxxxx" (6 chars) gives 011111 = 31, and three shifts
                // make 011111000 = 248. Empty or all-blank strings stay 0 and skip the padding.
                if (target != 0) {
                    // 1 contained - pad to 9 bits
                    for (int idx = currstri.length(); ++idx < 10; ) {
                        target <<= 1;
                    }
                }
                thechars[c][r] = target;
            }
        }
    }

    // -------------------- end static --------------------

    private LEDField ledfield;
    /**
     * Column values shown by ledfield, oldest on the left. The timer edits this array in place and
     * never calls setValues again.
     */
    private int[] writeval;

    private Timer scrolltimer;
    /**
     * Holds the text cursor. The timer reads it and the text field writes it, both on the event
     * dispatch thread.
     */
    private ScrollingContext scrollingcontext;

    /** all runtime defaults, all possible strings defaults */
    private ResourceBundle rb = new ListResourceBundle() 
			    {
                                @Override
                                protected Object[][] getContents() {

                                    return new String[][] {
                                        { "frame.title", "LED Runlight Demo" },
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

    private JTextField scrolltextfield;


    public ScrollLEDDemo()
    {
        // The title comes from the "frame.title" key of rb. A missing key would make getString
        // throw MissingResourceException.
        setTitle(rb.getString("frame.title"));

        ledfield = new LEDField(XSIZE, YSIZE, 10, 10, 2, 2);
        // The timer requests a repaint itself after each shift.
        ledfield.setAutoRepaint(false);

        scrolltextfield = new JTextField(80);
        scrolltextfield.addActionListener
            (new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Enter replaces the scrolling text. The glyph being drawn still finishes
                        // first, because setScrollString leaves the column cursor alone.
                        scrollingcontext.setScrollString(scrolltextfield.getText());
                    }
                });

        JPanel p = new JPanel(new BorderLayout());
        p.add("Center", GBC.packedPanel(ledfield));
        p.add("South", scrolltextfield);
        setContentPane(p);

        writeval = new int[XSIZE];
        // Starts as all zeros, so every LED is dark until text is entered.
        ledfield.setValues(writeval);

        // One new column enters on the right per tick, so a 7-column glyph takes 560 ms to fully
        // appear.
        scrolltimer = new Timer(80, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // shift values left
                    System.arraycopy(writeval, 1, writeval, 0, XSIZE - 1);
                    // fill right most column with next leds
                    writeval[XSIZE - 1] = scrollingcontext.nextRow();
                    ledfield.setNextPaintMode(2);
                    ledfield.repaint();
                }
            });
        // Must be assigned before start() below, because the timer's listener calls nextRow on it.
        // The timer is created first but cannot fire before it is started.
        scrollingcontext = new ScrollingContext();
        // With coalescing off, delayed ticks are not merged, so each tick still moves the display
        // by exactly one column.
        scrolltimer.setCoalesce(false);
        scrolltimer.start();
    }

    /**
     * Cursor over the scroll text: instringidx picks the character, charidx its glyph and
     * incharidx the next column within that glyph. A value of -1 in incharidx means no glyph is
     * loaded.
     */
    private static class ScrollingContext
    {
        private String scrollstring = null; // input with one blank before and after, or null
        private int charidx; // index into thechars
        private int incharidx = -1; // column within the current character
        private int instringidx = 0; // index within scrollstring

        public ScrollingContext() {
        }

        /** Get next column to write into the LED field.
         * 0 if there is nothing to show.
         */
        public int nextRow() {
            // With no text set, the display keeps receiving dark columns.
            if (scrollstring == null) {
                return 0;
            }
            // The first call (incharidx -1) and the call after a glyph's last column both load the
            // next character before reading.
            if (incharidx < 0
                || incharidx >= thechars[charidx].length) {
                initNextChar();
            }
            // Returns the current column and advances. For example, after a first
            // setScrollString("HI") the leading blank yields three 0 columns, and the following
            // call moves on to the glyph for H.
            return incharidx == -1 ? 0 : thechars[charidx][incharidx++];
        }

        /** Set char matrix for next character,
         * restarting at the beginning when the end is reached.
         */
        private void initNextChar() 
        {
            // Stepping past the last character wraps to index 0, so the padded text repeats
            // endlessly. After setScrollString has reset the index to -1, this increment lands on
            // the leading blank.
            instringidx += 1;
            if (instringidx >= scrollstring.length()) {
                instringidx = 0; // rewind
            }
            if (instringidx >= scrollstring.length()) {
                incharidx = -1;
            } else {
                charidx = charindir.indexOf(scrollstring.charAt(instringidx));
                if (charidx < 0) {
                    charidx = 0; // render as blank
                }
                incharidx = 0;
            }
        }
 
        /** "string" or null. Initiates display if not null */
        public void setScrollString(String s) {
            // Wraps the text in blanks, so "HI" becomes " HI " and two blank glyphs separate each
            // pass from the next. An empty field still yields two blanks, never an empty string.
            scrollstring = s == null ? null : new StringBuilder(" ").append(s).append(" ").toString();
            // Set to -1 so the next increment starts at 0. charidx and incharidx are left
            // untouched, so the glyph now scrolling completes before the new text begins.
            instringidx = -1; // begin next char at beginning of input field
        }
    }

    // -------------------- end private --------------------
    /** Stand-alone use*/
    public static void main(String[] args) 
    {
        SwingClassLoader.loadClasses(); // preload

        MetalLookAndFeel.setCurrentTheme(new MyMetalTheme());
        try {
            // If Metal is rejected, the exception is ignored and the default look and feel stays
            // in place.
            UIManager.setLookAndFeel(new MetalLookAndFeel());
        }
        catch (UnsupportedLookAndFeelException ex1) {
            // ignrd
        }
        JFrame jf = new ScrollLEDDemo();
        jf.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Closing the window ends the JVM, which also stops the timer.
                    System.exit(0);
                }
            });
        // pack sizes the frame to the preferred sizes of its LED panel and text field before it is
        // shown.
        jf.pack();
        jf.show();
    }

}
