/*
 * Starts four demo programs through their main methods and checks what they show, by painting
 * components into images and reading pixels, or by reading a table and the log text areas. Checks
 * that depend on timing mix fixed sleeps with waitUntil polls from the shared Swing test support.
 * brightPixels is the measure for the LED field, while logText and waitForLog read the burst
 * demo's text areas on the event dispatch thread and count how often a phrase has been logged.
 */
package biz.wellenex.qdemo;

import static biz.wellenex.quarterback.swing.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableColumnModel;

import org.junit.jupiter.api.Test;

import biz.wellenex.qdemo.gjsa.SyncBurstReceiverDemo;
import biz.wellenex.qdemo.swing.ScrollLEDDemo;
import biz.wellenex.qdemo.swing.SingleLEDDemo;
import biz.wellenex.qdemo.swing.TableCellSizeAdjustorDemo;
import biz.wellenex.quarterback.swing.LED;
import biz.wellenex.quarterback.swing.LEDField;

class DemosTest {

	static int brightPixels(BufferedImage img) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				Color c = new Color(img.getRGB(x, y));
				// Only the red channel is tested: a pixel counts as bright when its red exceeds
				// 200, whatever its green and blue.
				if (c.getRed() > 200) n++;
			}
		return n;
	}

	// typed text scrolls through the LED field
	@Test
	void scrollLEDDemo() throws Exception {
		ScrollLEDDemo.main(new String[0]);
		Window w = waitForWindow(Frame.class, "LED Runlight Demo");
		final LEDField field = (LEDField) findAll(w, LEDField.class).get(0);
		final JTextField text = (JTextField) findAll(w, JTextField.class).get(0);
		// Before any text is entered the field has no bright pixel.
		assertEquals(0, brightPixels(paint(field)));
		onEDT(new Runnable() {
			public void run() {
				text.setText("HELLO WORLD");
				text.postActionEvent();
			}
		});
		// After a second the text must be lit; an image 300 ms later must differ in at least one
		// pixel, which is taken as the text moving.
		Thread.sleep(1000);
		BufferedImage first = paint(field);
		Thread.sleep(300);
		BufferedImage later = paint(field);
		assertTrue(brightPixels(first) > 0);
		boolean moved = false;
		// The loops stop at the first differing pixel.
		for (int x = 0; x < first.getWidth() && !moved; x++)
			for (int y = 0; y < first.getHeight() && !moved; y++)
				moved = first.getRGB(x, y) != later.getRGB(x, y);
		assertTrue(moved, "the text does not scroll");
	}

	// On lights all LEDs, Blink makes them flash
	@Test
	void singleLEDDemo() throws Exception {
		SingleLEDDemo.main(new String[0]);
		Window w = waitForWindow(Frame.class, "LED Widget Demo");
		final List leds = findAll(w, LED.class);
		// The demo holds 35 LEDs.
		assertEquals(35, leds.size());
		final LED first = (LED) leds.get(0);
		// The first LED's centre point is used to sample every LED.
		final int center = first.getWidth() / 2;
		// The first LED's colour while off, kept to compare with its lit and blinking states.
		int off = paint(first).getRGB(center, center);
		click(find(w, "On"));
		Thread.sleep(500);
		for (int i = 0; i < leds.size(); i++) {
			LED led = (LED) leds.get(i);
			// An LED counts as lit when red, green and blue at the centre add up to more than 200.
			assertTrue(new Color(paint(led).getRGB(center, center)).getRed() + new Color(paint(led).getRGB(center, center)).getGreen()
				+ new Color(paint(led).getRGB(center, center)).getBlue() > 200, "LED " + i + " is not lit");
		}
		int on = paint(first).getRGB(center, center);
		assertNotEquals(off, on);
		click(find(w, "Blink"));
		boolean sawoff = false, sawon = false;
		// Thirty samples about 100 ms apart, roughly 3 s, must catch the first LED both in its off
		// and its on colour.
		for (int i = 0; i < 30; i++) {
			int now = paint(first).getRGB(center, center);
			sawoff |= now == off;
			sawon |= now == on;
			Thread.sleep(100);
		}
		assertTrue(sawoff && sawon, "the LEDs do not blink");
	}

	// widths follow the content, mottos fill the rest, rows grow, buttons work
	@Test
	void tableCellSizeAdjustorDemo() throws Exception {
		TableCellSizeAdjustorDemo.main(new String[0]);
		final Window w = waitForWindow(Frame.class, "TableCellSizeAdjustor Demo");
		final JTable jt = (JTable) findAll(w, JTable.class).get(0);
		waitUntil("10 rows", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getRowCount() == 10);
			}
		});
		// Half a second lets the size adjustment settle before the widths are read.
		Thread.sleep(500);
		onEDT(new Runnable() {
			public void run() {
				// The column widths must add up to at least the parent's width minus 2 pixels, and
				// model columns 4 and 5 must each be at least 30 wide.
				TableColumnModel tcm = jt.getColumnModel();
				int total = 0;
				for (int i = 0; i < tcm.getColumnCount(); i++)
					total += tcm.getColumn(i).getWidth();
				assertTrue(total >= jt.getParent().getWidth() - 2, total + " < " + jt.getParent().getWidth());
				assertTrue(tcm.getColumn(jt.convertColumnIndexToView(4)).getWidth() >= 30);
				assertTrue(tcm.getColumn(jt.convertColumnIndexToView(5)).getWidth() >= 30);
			}
		});
		// The height of one text line in the table font; a row of two lines must be at least twice
		// this.
		final int line = jt.getFontMetrics(jt.getFont()).getHeight();
		List buttons = findAll(w, javax.swing.JButton.class);
		javax.swing.JButton changeallmotto = null;
		for (int i = 0; i < buttons.size(); i++)
			if ("MOTTO".equals(((javax.swing.JButton) buttons.get(i)).getText())) changeallmotto = (javax.swing.JButton) buttons.get(i);
		// After MOTTO, every shown row is expected to hold a line break in model column 4 and to
		// be at least two lines high.
		click(changeallmotto);
		Callable tworows = new Callable() {
			public Object call() {
				java.awt.Rectangle shown = jt.getVisibleRect();
				// Only the rows in the visible rectangle are checked, from the row at its top-left
				// to the row at its bottom edge.
				int last = jt.rowAtPoint(new java.awt.Point(0, shown.y + shown.height - 1));
				for (int r = jt.rowAtPoint(shown.getLocation()); r <= last; r++)
					if (jt.getRowHeight(r) < 2 * line || String.valueOf(jt.getModel().getValueAt(r, 4)).indexOf('\n') < 0) return Boolean.FALSE;
				return Boolean.TRUE;
			}
		};
		waitUntil("shown rows of two lines at least", tworows);
		click(find(w, "Add one"));
		waitUntil("11 rows", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getRowCount() == 11);
			}
		});
		// the rows keep their heights after a change of the data
		Thread.sleep(500);
		waitUntil("shown rows of two lines after adding one", tworows);
		onEDT(new Runnable() {
			public void run() {
				// Selecting the first two rows makes Remove selected take out two, leaving 9 of
				// 11.
				jt.setRowSelectionInterval(0, 1);
			}
		});
		click(find(w, "Remove selected"));
		waitUntil("9 rows", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getRowCount() == 9);
			}
		});
		// Reinit brings back 10 rows, whose heights are checked once more after a pause.
		click(find(w, "Reinit with 10 entries"));
		waitUntil("10 rows again", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getRowCount() == 10);
			}
		});
		Thread.sleep(500);
		waitUntil("shown rows of two lines after reinit", tworows);
	}

	/**
	 * Reads the text area at this index; the tests expect the sent queries, prefixed Q>, in area 0
	 * and the burst log in area 1.
	 */
	static String logText(Window w, int index) throws Exception {
		final JTextArea area = (JTextArea) findAll(w, JTextArea.class).get(index);
		return (String) onEDT(new Callable() {
			public Object call() {
				return area.getText();
			}
		});
	}

	static void waitForLog(final Window w, final String text, final int occurrences) throws Exception {
		waitUntil(text, new Callable() {
			public Object call() throws Exception {
				String log = logText(w, 1);
				int n = 0;
				// The search goes on one character past each match's start, so every occurrence is
				// counted, and the log keeps earlier runs.
				for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) n++;
				return Boolean.valueOf(n >= occurrences);
			}
		});
	}

	// the burst demo's buttons end a burst their ways
	@Test
	void syncBurstReceiverDemo() throws Exception {
		// The demo's main runs on its own thread so the test can go on to drive its window.
		new Thread() {
			public void run() {
				SyncBurstReceiverDemo.main(new String[0]);
			}
		}.start();
		Window w = waitForWindow(Frame.class, "SyncBurstReceiverDemo");
		click(find(w, "Start burst"));
		// A burst that runs to its end logs finishedCorrecly, and the log must show the first
		// values 0 1 and the value 14.
		waitForLog(w, "finishedCorrecly", 1);
		String log = logText(w, 1);
		assertTrue(log.indexOf("burster received: 0 1") >= 0, log);
		assertTrue(log.indexOf("burster received: 14") >= 0, log);
		assertTrue(logText(w, 0).indexOf("Q> ") >= 0, logText(w, 0));

		// Counts grow across the test because the log keeps earlier runs: the second burst's first
		// line is the second occurrence.
		click(find(w, "Start burst"));
		waitForLog(w, "burster received: 0 1", 2);
		click(find(w, "Send NOP"));
		// the connector stops the running burst before it sends another query
		waitForLog(w, "finishedByInterrupt", 1);
		// The NOP query shows in the query area.
		assertTrue(logText(w, 0).indexOf("Q> NOP") >= 0);

		click(find(w, "Start burst"));
		waitForLog(w, "burster received: 0 1", 3);
		// Stop burst also ends the running burst by interrupt, the second such end in the log.
		click(find(w, "Stop burst"));
		waitForLog(w, "finishedByInterrupt", 2);

		// Each Force button acts on the next started burst, which then ends with an error or a
		// throwable.
		click(find(w, "Force burst error"));
		click(find(w, "Start burst"));
		waitForLog(w, "finishedWithError", 1);

		click(find(w, "Force throwable"));
		click(find(w, "Start burst"));
		waitForLog(w, "finishedWithThrowable", 1);
	}
}
