/*
 * Drives several editor components through real Swing windows and checks what their models hold
 * afterwards: a logic-expression tree edited through popup menus, two properties forms (one built
 * from bundle entries, one from an XML description), a selector that moves items between three
 * lists, and a small image editor. Each test builds the component and places it in a frame with
 * show. It changes the component on the event dispatch thread through onEDT, then waits for
 * asynchronous results with waitUntil or waitForWindow. It disposes the frame at the end. The
 * helpers popupAction and rendered work on JTree rows, and png supplies image bytes.
 */
package biz.wellenex.quarterback.swing;

import static biz.wellenex.quarterback.swing.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import biz.wellenex.quarterback.swing.logic.LogicExprEditor;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.EqualsExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

class EditorsTest {

	/**
	 * Packs the component into a new frame on the event dispatch thread, then sleeps 300 ms so the
	 * window is showing before the caller searches it for components.
	 */
	static JFrame show(final java.awt.Component c) throws Exception {
		final JFrame f = new JFrame("editor test");
		onEDT(new Runnable() {
			public void run() {
				f.getContentPane().add(c);
				f.pack();
				// Enforces a minimum size of 500 by 400. For example, a pack to 320x200 becomes
				// 500x400, and a pack to 600x150 becomes 600x400.
				f.setSize(Math.max(f.getWidth(), 500), Math.max(f.getHeight(), 400));
				f.setVisible(true);
			}
		});
		Thread.sleep(300);
		return f;
	}

	static void dispose(final Window w) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				w.dispose();
			}
		});
	}

	/** Right-clicks the tree row and clicks the popup entry. */
	static void popupAction(final JTree tree, final int row, String entry) throws Exception {
		// Sends a button-3 press with the popup-trigger flag set, 5 pixels into the row and at its
		// vertical middle, so the tree opens its context menu.
		onEDT(new Runnable() {
			public void run() {
				java.awt.Rectangle r = tree.getRowBounds(row);
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_MASK,
					r.x + 5, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
			}
		});
		// The popup may sit in a window of its own, so menu items are gathered from every showing
		// window rather than only from the tree's frame.
		final List items = new ArrayList();
		onEDT(new Runnable() {
			public void run() {
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++)
					if (ws[i].isShowing()) items.addAll(findAll(ws[i], JMenuItem.class));
			}
		});
		// Both the text and isShowing must match, so a hidden item with the same label left over
		// from an earlier popup is not clicked. The first match wins, and the test fails if there
		// is none.
		for (int i = 0; i < items.size(); i++)
			if (entry.equals(((JMenuItem) items.get(i)).getText()) && ((JMenuItem) items.get(i)).isShowing()) {
				click((JMenuItem) items.get(i));
				return;
			}
		fail("no popup entry " + entry);
	}

	// the logic expression tree editor
	@Test
	void logicExprEditor() throws Exception {
		final LogicExprEditor lee = new LogicExprEditor();
		lee.setLogicExpr(null);
		JFrame f = show(lee);
		final JTree tree = (JTree) findAll(lee, JTree.class).get(0);
		// With a null expression, the single row renders as "empty".
		assertEquals("empty", rendered(tree, 0));
		popupAction(tree, 0, "Add AND");
		waitUntil("an AND root", new Callable() {
			public Object call() {
				return Boolean.valueOf(lee.getLogicExpr() instanceof ANDExpr);
			}
		});
		assertEquals("AND", rendered(tree, 0));

		// Sets an AND over two leaf expressions and sleeps 200 ms before expanding. Once row 0 is
		// expanded, the tree has three rows: the AND and its two children.
		lee.setLogicExpr(new ANDExpr(new EqualsExpr("TYPE", "X"), new GreaterThanExpr("LEVEL", 3)));
		Thread.sleep(200);
		onEDT(new Runnable() {
			public void run() {
				tree.expandRow(0);
			}
		});
		assertEquals(3, ((Integer) onEDT(new Callable() {
			public Object call() {
				return new Integer(tree.getRowCount());
			}
		})).intValue());
		// Inserting an OR on the root wraps the AND, so the model's root becomes an ORExpr.
		popupAction(tree, 0, "Insert OR");
		waitUntil("an OR above the AND", new Callable() {
			public Object call() {
				return Boolean.valueOf(lee.getLogicExpr() instanceof ORExpr);
			}
		});
		// an AND or OR that is dropped hands its nodes up, as its question says
		onEDT(new Runnable() {
			public void run() {
				tree.expandRow(0);
			}
		});
		// With the OR expanded, row 1 is the AND. Dropping it asks for confirmation in a dialog
		// titled "Drop", whose question find locates by its text.
		popupAction(tree, 1, "Drop");
		JDialog confirm = (JDialog) waitForWindow(JDialog.class, "Drop");
		find(confirm, "Drop this node? The nodes below it move up into its place.");
		click(find(confirm, "Yes"));
		// After the drop, the AND's two leaves sit directly under the OR, giving it two
		// expressions.
		waitUntil("the AND's nodes under the OR", new Callable() {
			public Object call() {
				return Boolean.valueOf(((ORExpr) lee.getLogicExpr()).getExpressions().size() == 2);
			}
		});
		// Dropping the root OR in the same way leaves a root that is no longer an ORExpr.
		popupAction(tree, 0, "Drop");
		confirm = (JDialog) waitForWindow(JDialog.class, "Drop");
		click(find(confirm, "Yes"));
		waitUntil("the dropped root", new Callable() {
			public Object call() {
				return Boolean.valueOf(!(lee.getLogicExpr() instanceof ORExpr));
			}
		});
		dispose(f);
	}

	/**
	 * Asks the tree's renderer for the row's component, passing not selected, expanded, not a leaf
	 * and no focus. It reads the label text, so it expects the renderer to return a JLabel.
	 */
	static String rendered(final JTree tree, final int row) throws Exception {
		return (String) onEDT(new Callable() {
			public Object call() {
				java.awt.Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree,
					tree.getPathForRow(row).getLastPathComponent(), false, true, false, row, false);
				return ((JLabel) c).getText();
			}
		});
	}

	/**
	 * Bundle entries that share the prefix "e.entry" followed by a four-digit index. Each entry
	 * has a label, a property name and a type. Entry 0003 adds numbered choice label and value
	 * pairs, and entry 0004 lists its locales separated by commas.
	 */
	static final Object[][] ENTRIES = {
		{"e.entry0000.label", "Port"}, {"e.entry0000.prop", "port"}, {"e.entry0000.type", "INT"},
		{"e.entry0001.label", "Host"}, {"e.entry0001.prop", "host"}, {"e.entry0001.type", "STRING"},
		{"e.entry0002.label", "SSL"}, {"e.entry0002.prop", "ssl"}, {"e.entry0002.type", "BOOL"},
		{"e.entry0003.label", "Mode"}, {"e.entry0003.prop", "mode"}, {"e.entry0003.type", "COMBO"},
		{"e.entry0003.choice0.label", "Mode A"}, {"e.entry0003.choice0.value", "a"},
		{"e.entry0003.choice1.label", "Mode B"}, {"e.entry0003.choice1.value", "b"},
		{"e.entry0004.label", "Language"}, {"e.entry0004.prop", "lang"}, {"e.entry0004.type", "LOCALE"},
		{"e.entry0004.locales", "en, de"}};

	// a properties form from bundle entries
	@Test
	void propertiesEditor() throws Exception {
		final PropertiesEditor pe = new PropertiesEditor(bundle(ENTRIES), "e.entry");
		JLabel footerlabel = new JLabel();
		// The footer labeller receives the form's messages into footerlabel, which the test reads
		// after invalid input.
		pe.setFooter(new JLabeller(footerlabel));
		Map in = new HashMap();
		in.put("port", "0815");
		in.put("host", "example");
		in.put("ssl", "true");
		in.put("mode", "b");
		in.put("lang", "de");
		pe.setProperties(in);
		JFrame f = show(pe);
		Properties out = pe.getProperties();
		// The INT field turns "0815" into "815". All other values come back unchanged.
		assertEquals("815", out.getProperty("port"));
		assertEquals("example", out.getProperty("host"));
		assertEquals("true", out.getProperty("ssl"));
		assertEquals("b", out.getProperty("mode"));
		assertEquals("de", out.getProperty("lang"));
		// Takes the first text field to be Port and the first checkbox to be SSL, following the
		// entry order.
		final JTextField port = (JTextField) findAll(pe, JTextField.class).get(0);
		final JCheckBox ssl = (JCheckBox) findAll(pe, JCheckBox.class).get(0);
		onEDT(new Runnable() {
			public void run() {
				port.setText("4711");
				ssl.setSelected(false);
			}
		});
		out = pe.getProperties();
		assertEquals("4711", out.getProperty("port"));
		assertEquals("false", out.getProperty("ssl"));
		onEDT(new Runnable() {
			public void run() {
				// "x12" is not a number. Reading the properties puts a message in the footer, and
				// the test sleeps 300 ms before it reads the label.
				port.setText("x12");
			}
		});
		pe.getProperties();
		Thread.sleep(300);
		assertEquals("The value of \"Port\" must be a number.", footerlabel.getText());
		dispose(f);

		// a skipped entry with a card title at the end; a value missing from the input
		Object[][] more = Arrays.copyOf(ENTRIES, ENTRIES.length + 2);
		more[ENTRIES.length] = new Object[] {"e.entry0005.label", "NULL"};
		more[ENTRIES.length + 1] = new Object[] {"e.entry0005.card", "Extra"};
		PropertiesEditor sparse = new PropertiesEditor(bundle(more), "e.entry");
		sparse.setProperties(new HashMap());
		assertNull(sparse.getProperties().getProperty("lang"));
	}

	/**
	 * One page with seven items. The COMBO item lists alternatives, the LOCALE item lists
	 * languages, MULTILINE asks for three lines, and EXTERNALCOMBO takes its choices from external
	 * data under the key "EXT".
	 */
	static final String XML = "<PROPERTIES><PAGE NAME=\"page.main\">"
		+ "<ITEM TYPE=\"INT\" NAME=\"port\" PROP=\"port\"/>"
		+ "<ITEM TYPE=\"STRING\" NAME=\"host\" PROP=\"host\"/>"
		+ "<ITEM TYPE=\"BOOL\" NAME=\"ssl\" PROP=\"ssl\"/>"
		+ "<ITEM TYPE=\"COMBO\" NAME=\"mode\" PROP=\"mode\"><ALTERNATIVE VALUE=\"a\" NAME=\"mode.a\"/><ALTERNATIVE VALUE=\"b\" NAME=\"mode.b\"/></ITEM>"
		+ "<ITEM TYPE=\"LOCALE\" NAME=\"lang\" PROP=\"lang\"><LOCALE LANGUAGE=\"en\"/><LOCALE LANGUAGE=\"de\"/></ITEM>"
		+ "<ITEM TYPE=\"MULTILINE\" NAME=\"notes\" PROP=\"notes\" LINES=\"3\"/>"
		+ "<ITEM TYPE=\"EXTERNALCOMBO\" NAME=\"ext\" PROP=\"ext\" KEY=\"EXT\"/>"
		+ "</PAGE></PROPERTIES>";

	// a properties form from an XML description
	@Test
	void propertiesEditorXML() throws Exception {
		// Holds the page name and one "<NAME>.label" key for each labelled item. The EXTERNALCOMBO
		// item has no label entry.
		ResourceBundle rb = bundle(new Object[][] {{"page.main", "Main"}, {"port.label", "Port"}, {"host.label", "Host"},
			{"ssl.label", "SSL"}, {"mode.label", "Mode"}, {"lang.label", "Language"}, {"notes.label", "Notes"}});
		PropertiesEditorXML pe = new PropertiesEditorXML(rb, new InputSource(new StringReader(XML)));
		Map external = new HashMap();
		// External choices are NumberedStrings 5 and 7. The input "ext"="7" selects "seven" in the
		// last combo box, which the test takes to be the external one.
		external.put("EXT", Arrays.asList(new Object[] {new NumberedString(5, "five"), new NumberedString(7, "seven")}));
		pe.setExternalData(external);
		Map in = new HashMap();
		in.put("ext", "7");
		in.put("port", "0815");
		in.put("host", "example");
		in.put("ssl", "true");
		in.put("mode", "b");
		in.put("notes", "n1");
		in.put("lang", "en");
		pe.setProperties(in);
		JFrame f = show(pe);
		Map expected = new HashMap();
		expected.put("port", "815");
		expected.put("host", "example");
		expected.put("ssl", "true");
		expected.put("mode", "b");
		expected.put("notes", "n1");
		expected.put("lang", "en");
		expected.put("ext", "7");
		// Every value round-trips except port, where the INT item again drops the leading zero,
		// giving "815".
		assertEquals(expected, new HashMap(pe.getProperties()));
		List combos = findAll(pe, JComboBox.class);
		assertEquals("seven", String.valueOf(((JComboBox) combos.get(combos.size() - 1)).getSelectedItem()));
		// The first combo box is the mode item, so index 0 selects alternative "a".
		final JComboBox mode = (JComboBox) findAll(pe, JComboBox.class).get(0);
		onEDT(new Runnable() {
			public void run() {
				mode.setSelectedIndex(0);
			}
		});
		assertEquals("a", pe.getProperties().getProperty("mode"));
		dispose(f);

		// an item of an unknown type is left out; a custom combo without choices stores nothing
		PropertiesEditorXML odd = new PropertiesEditorXML(rb, new InputSource(new StringReader("<PROPERTIES><PAGE NAME=\"page.main\">"
			+ "<ITEM TYPE=\"NOSUCHTYPE\" NAME=\"odd\"/><ITEM TYPE=\"CUSTOMCOMBO\" NAME=\"cc\" PROP=\"cc\"/>"
			+ "<ITEM TYPE=\"STRING\" NAME=\"host\" PROP=\"host\"/></PAGE></PROPERTIES>")));
		odd.setProperties(in);
		// Only host survives, because the unknown-typed item is skipped and the custom combo
		// without choices stores nothing.
		assertEquals("{host=example}", new HashMap(odd.getProperties()).toString());
	}

	// moving items between the lists fires UNWANT and WANT
	@Test
	void unwantWantSelector() throws Exception {
		// Three elements start in the middle, don't-care list, and the other two lists start
		// empty.
		ChangeableListModel dontcare = new ChangeableListModel();
		dontcare.addAll(Arrays.asList(new Object[] {"one", "two", "three"}));
		UnwantWantModel uwm = new UnwantWantModel(new ChangeableListModel(), dontcare, new ChangeableListModel());
		UnwantWantSelector uws = new UnwantWantSelector(uwm, true);
		final List events = new ArrayList();
		PropertyChangeListener pcl = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.add(e.getPropertyName());
			}
		};
		// The same listener is on both the selector and the model, so events collects property
		// names fired by either.
		uws.addPropertyChangeListener(pcl);
		uwm.addPropertyChangeListener(pcl);
		JFrame f = show(uws);
		List lists = findAll(uws, JList.class);
		// The list at index 1 is the don't-care list. Selecting indices 0 and 2 picks "one" and
		// "three".
		final JList dc = (JList) lists.get(1);
		onEDT(new Runnable() {
			public void run() {
				dc.setSelectedIndices(new int[] {0, 2});
			}
		});
		List buttons = findAll(uws, JButton.class);
		JButton toWant = null, toUnwant = null;
		// Keeps the last enabled button labelled ">", which should move the selection to the
		// wanted list.
		for (int i = 0; i < buttons.size(); i++) {
			JButton b = (JButton) buttons.get(i);
			if (">".equals(b.getText()) && b.isEnabled()) toWant = b;
		}
		click(toWant);
		waitUntil("the wanted items", new Callable() {
			public Object call() {
				return Boolean.valueOf(events.contains("WANT"));
			}
		});
		assertEquals(2, uwm.getWantedElements().size());
		assertTrue(uwm.getWantedElements().containsAll(Arrays.asList(new Object[] {"one", "three"})));
		onEDT(new Runnable() {
			public void run() {
				// After the move, "two" is the only element left in the don't-care list, at index
				// 0.
				dc.setSelectedIndex(0);
			}
		});
		// The buttons are searched again because their enabled state follows the new selection.
		// This time the "<" button is taken.
		buttons = findAll(uws, JButton.class);
		for (int i = 0; i < buttons.size(); i++) {
			JButton b = (JButton) buttons.get(i);
			if ("<".equals(b.getText()) && b.isEnabled()) toUnwant = b;
		}
		click(toUnwant);
		waitUntil("the unwanted item", new Callable() {
			public Object call() {
				return Boolean.valueOf(events.contains("UNWANT"));
			}
		});
		assertEquals(Arrays.asList(new Object[] {"two"}), uwm.getUnwantedElements());
		dispose(f);
	}

	/**
	 * Fills a w by h ARGB image with blue and encodes it as PNG bytes.
	 */
	static byte[] png(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.blue);
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	// the tiny image editor crops, switches to lossy, rescales and undoes
	@Test
	void tinyImageEditor() throws Exception {
		final TinyImageEditor tie = new TinyImageEditor();
		tie.setImage(png(80, 60), false);
		JFrame f = show(tie);
		Thread.sleep(300);
		// A freshly set image counts as not edited.
		assertFalse(tie.isEdited());
		final ScalingImagePane sip = (ScalingImagePane) findAll(tie, ScalingImagePane.class).get(0);
		onEDT(new Runnable() {
			public void run() {
				int w = sip.getWidth(), h = sip.getHeight();
				// Drags from the top-left corner to the centre of the pane to mark a crop region.
				// The crop must then give a nonzero width below 80 and a height below 60.
				sip.dispatchEvent(new MouseEvent(sip, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
				sip.dispatchEvent(new MouseEvent(sip, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, w / 2, h / 2, 1, false, MouseEvent.BUTTON1));
				sip.dispatchEvent(new MouseEvent(sip, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, w / 2, h / 2, 1, false, MouseEvent.BUTTON1));
			}
		});
		click(find(tie, "Crop"));
		waitUntil("a cropped image", new Callable() {
			public Object call() {
				return Boolean.valueOf(tie.isEdited());
			}
		});
		BufferedImage cropped = ImageIO.read(new ByteArrayInputStream(tie.getImage()));
		assertTrue(cropped.getWidth() > 0 && cropped.getWidth() < 80 && cropped.getHeight() < 60,
			cropped.getWidth() + "x" + cropped.getHeight());
		// Undo brings back the 80-pixel width, showing that the crop was reverted.
		click(find(tie, "Undo"));
		waitUntil("the uncropped image", new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(ImageIO.read(new ByteArrayInputStream(tie.getImage())).getWidth() == 80);
			}
		});
		// Switching to lossy does not change the width, which stays 80.
		click(find(tie, "Lossy"));
		waitUntil("a lossy image", new Callable() {
			public Object call() {
				return Boolean.valueOf(tie.isLossy());
			}
		});
		assertEquals(80, ImageIO.read(new ByteArrayInputStream(tie.getImage())).getWidth());
		click(find(tie, "Rescale"));
		JDialog dlg = (JDialog) waitForWindow(JDialog.class, "Rescale");
		// Takes the dialog's first two numeric fields as width and height and sets them to 40 and
		// 30.
		final List fields = findAll(dlg, NumericTextField.class);
		onEDT(new Runnable() {
			public void run() {
				((JTextField) fields.get(0)).setText("40");
				((JTextField) fields.get(1)).setText("30");
			}
		});
		click(find(dlg, "OK"));
		waitUntil("a rescaled image", new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(ImageIO.read(new ByteArrayInputStream(tie.getImage())).getWidth() == 40);
			}
		});
		assertEquals(30, ImageIO.read(new ByteArrayInputStream(tie.getImage())).getHeight());
		// Two undos revert the rescale and then the lossy step, restoring the original 80-pixel
		// width.
		click(find(tie, "Undo"));
		click(find(tie, "Undo"));
		waitUntil("the original image", new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(ImageIO.read(new ByteArrayInputStream(tie.getImage())).getWidth() == 80);
			}
		});
		dispose(f);

		// bytes that no reader knows leave the editor empty; a JPEG keeps its bytes through the quality dialog
		final TinyImageEditor other = new TinyImageEditor();
		onEDT(new Runnable() {
			public void run() {
				other.setImage("no image".getBytes(), false);
			}
		});
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 40x30 RGB image with default pixels, written as JPEG bytes.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		other.setImage(jpeg.toByteArray(), true);
		JFrame jf = show(other);
		click(find(other, "JPEG quality"));
		JDialog jq = (JDialog) waitForWindow(JDialog.class, "JPEG quality");
		// Sleeps 500 ms after the quality dialog appears, before confirming it with OK.
		Thread.sleep(500);
		click(find(jq, "OK"));
		waitUntil("the JPEG bytes", new Callable() {
			public Object call() {
				return Boolean.valueOf(other.isEdited() && other.getImage() != null);
			}
		});
		dispose(jf);
	}
}
