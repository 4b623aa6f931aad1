/*
 * Exercises assorted Swing components through real windows. These are the RegExpress application
 * window; a table backed by a list of maps with its sorter, column chooser, cell manager and CSV
 * export; the cell size adjustor; buttons and actions built from bundles; automatic mnemonics; and
 * a set of small widgets. Changes to showing components go through onEDT, and reads of text go
 * through the text helper. Results that arrive asynchronously are awaited with waitUntil or a
 * short sleep, and each test disposes the windows it opened.
 */
package biz.wellenex.quarterback.swing;

import static biz.wellenex.quarterback.swing.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.wellenex.qapp.regexpress.RegExpress;
import biz.wellenex.quarterback.util.Hotkeys;
import biz.wellenex.quarterback.util.MapComparator;

class SwingTest {

	static void setText(final JTextField f, final String text) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				f.setText(text);
			}
		});
	}

	/**
	 * Reads the text on the event dispatch thread. Anything that is not a JTextArea is cast to
	 * JTextField.
	 */
	static String text(final Object c) throws Exception {
		return (String) onEDT(new Callable() {
			public Object call() {
				return c instanceof JTextArea ? ((JTextArea) c).getText() : ((JTextField) c).getText();
			}
		});
	}

	// RegExpress evaluates, auto-evaluates, escapes and shows syntax errors
	@Test
	void regExpress() throws Exception {
		// Starts the application, which opens a frame titled "RegExpress". Its first three text
		// fields are taken as pattern, input and escaped.
		RegExpress.main(new String[0]);
		final Window w = waitForWindow(Frame.class, "RegExpress");
		List fields = findAll(w, JTextField.class);
		JTextField pattern = (JTextField) fields.get(0), input = (JTextField) fields.get(1), escaped = (JTextField) fields.get(2);
		JTextArea result = (JTextArea) findAll(w, JTextArea.class).get(0);
		setText(pattern, "(a)(b)?");
		setText(input, "a");
		click(find(w, "Evaluate"));
		Thread.sleep(300);
		// For "(a)(b)?" against "a", the optional second group does not take part in the match, so
		// group 2 is reported as null.
		assertEquals("The input matches the pattern.\nGroup 0: a\nGroup 1: a\nGroup 2: null\n", text(result));
		assertEquals("(a)(b)?", text(escaped));
		// Once auto-evaluate is on, each setText re-evaluates without a click on Evaluate.
		click(find(w, "Auto-evaluate"));
		Thread.sleep(300);
		setText(input, "ab");
		assertTrue(text(result).indexOf("Group 2: b") >= 0, text(result));
		setText(input, "c");
		assertEquals("The input does not match the pattern.\n", text(result));
		// The pattern text is (\d+"x". The escaped field adds a backslash before each backslash
		// and quote, and the missing closing bracket shows as an "Unclosed group" error.
		setText(pattern, "(\\d+\"x\"");
		assertEquals("(\\\\d+\\\"x\\\"", text(escaped));
		assertTrue(text(result).indexOf("Unclosed group") >= 0, text(result));
		onEDT(new Runnable() {
			public void run() {
				w.dispose();
			}
		});
	}

	/**
	 * Named by class in the bundle entry "h.AGE.editor". The test later checks that the Age
	 * column's editor is an instance of it.
	 */
	public static class AgeEditor extends DefaultCellEditor {
		public AgeEditor() {
			super(new JTextField());
		}
	}

	/**
	 * Converts model column 0 to its view index, so the names are still read from the NAME column
	 * after columns move.
	 */
	static List names(JTable jt) {
		List l = new ArrayList();
		for (int i = 0; i < jt.getRowCount(); i++)
			l.add(jt.getValueAt(i, jt.convertColumnIndexToView(0)));
		return l;
	}

	/**
	 * Aims at the centre of the header cell. A popup event carries no button mask, has the
	 * popup-trigger flag set and names button 3.
	 */
	static void mouse(final JTableHeader h, final int id, final int column, final boolean popup) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				java.awt.Rectangle r = h.getHeaderRect(column);
				h.dispatchEvent(new MouseEvent(h, id, System.currentTimeMillis(), popup ? 0 : InputEvent.BUTTON1_MASK,
					r.x + r.width / 2, r.y + r.height / 2, 1, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
			}
		});
	}

	// the map-list table sorts, chooses columns, renders by column and exports CSV
	@Test
	void mapListTable(@TempDir Path dir) throws Exception {
		ResourceBundle rb = bundle(new Object[][] {{"h.NAME", "Name"}, {"h.AGE", "Age"}, {"h.AGE.class", "java.lang.Integer"},
			{"h.AGE.renderer", "javax.swing.table.DefaultTableCellRenderer"}, {"h.AGE.editor", AgeEditor.class.getName()},
			{"h.AGE.edit", "true"}});
		final String[] headers = {"NAME", "AGE"};
		final MapListTableModel model = new MapListTableModel(rb, "h.", headers);
		// Adds n5 down to n1 with ages 10 - i, so n5 is 5 and n1 is 9. Sorting by NAME then shows
		// n1 through n5.
		for (int i = 5; i >= 1; i--) {
			Map m = new HashMap();
			m.put("NAME", "n" + i);
			m.put("AGE", new Integer(10 - i));
			model.add(m);
		}
		final JTable jt = new JTable(model);
		final JFrame f = new JFrame("map list");
		final DefaultTableCellRenderer namerenderer = new DefaultTableCellRenderer();
		onEDT(new Runnable() {
			public void run() {
				f.getContentPane().add(new JScrollPane(jt));
				MapListTableSorter.addTo(jt, "NAME");
				TableHeaderConfigurator.addTo(jt, new TableHeaderConfigurationModel(headers));
				MapListTableCellManager.addTo(jt, "NAME", namerenderer);
				f.pack();
				f.setVisible(true);
			}
		});
		Thread.sleep(300);
		assertSame(namerenderer, jt.getCellRenderer(0, 0));
		assertEquals("[n1, n2, n3, n4, n5]", names(jt).toString());
		assertEquals("Age", jt.getColumnName(1));
		// The first click on Age sorts ascending (ages 5 to 9 give n5 to n1), and the second click
		// reverses the order.
		mouse(jt.getTableHeader(), MouseEvent.MOUSE_CLICKED, 1, false);
		assertEquals("[n5, n4, n3, n2, n1]", names(jt).toString());
		mouse(jt.getTableHeader(), MouseEvent.MOUSE_CLICKED, 1, false);
		assertEquals("[n1, n2, n3, n4, n5]", names(jt).toString());
		assertTrue(jt.getColumnModel().getColumn(1).getCellEditor() instanceof AgeEditor);

		File csv = dir.resolve("out.csv").toFile();
		model.saveAsFile(csv.getPath());
		List lines = Files.readAllLines(csv.toPath());
		// The header row holds the lowercase column names in quotes, separated by semicolons.
		// Strings are quoted and numbers are not, so the first data row is n1 with age 9, in the
		// currently displayed order.
		assertEquals("\"name\";\"age\"", lines.get(0));
		assertEquals("\"n1\";9", lines.get(1));

		// A right-press on the header opens the column chooser. Its items are searched in the
		// showing windows and also in the frame's layered pane, where a popup drawn inside the
		// frame would sit.
		mouse(jt.getTableHeader(), MouseEvent.MOUSE_PRESSED, 0, true);
		final List items = new ArrayList();
		onEDT(new Runnable() {
			public void run() {
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++)
					if (ws[i].isShowing()) items.addAll(findAll(ws[i], JCheckBoxMenuItem.class));
				items.addAll(findAll(f.getLayeredPane(), JCheckBoxMenuItem.class));
			}
		});
		JCheckBoxMenuItem age = null;
		for (int i = 0; i < items.size(); i++)
			if ("Show column Age".equals(((JCheckBoxMenuItem) items.get(i)).getText())) age = (JCheckBoxMenuItem) items.get(i);
		assertNotNull(age, "no column chooser: " + items);
		assertTrue(age.isSelected());
		click(age);
		waitUntil("the age column hidden", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getColumnCount() == 1);
			}
		});

		// sorting through a MapComparator of the caller's
		final JTable plain = new JTable(new MapListTableModel(headers));
		((MapListTableModel) plain.getModel()).add(new ArrayList(model.getData()));
		onEDT(new Runnable() {
			public void run() {
				MapListTableSorter.addTo(new MapComparator(), plain);
				f.getContentPane().removeAll();
				f.getContentPane().add(new JScrollPane(plain));
				f.pack();
			}
		});
		mouse(plain.getTableHeader(), MouseEvent.MOUSE_CLICKED, 1, false);
		assertEquals("[n5, n4, n3, n2, n1]", names(plain).toString());

		// a new comparator, a new model and a new column model keep the sorting and the renderers
		final JTable other = new JTable(new MapListTableModel(headers));
		final List inserted = new ArrayList();
		final MapListTableModel om = new MapListTableModel(headers);
		om.add(new ArrayList(model.getData()));
		om.addTableModelListener(new javax.swing.event.TableModelListener() {
			public void tableChanged(javax.swing.event.TableModelEvent e) {
				inserted.add(e.getFirstRow() + "-" + e.getLastRow());
			}
		});
		// The listener is added after the first five rows, so adding a sixth reports rows 5-5, its
		// zero-based index.
		om.add(new HashMap((Map) model.getData().get(0)));
		assertEquals("[5-5]", inserted.toString());
		// The sorter and the cell manager are attached before the model and column model are
		// replaced. The assertions then show that both still apply.
		onEDT(new Runnable() {
			public void run() {
				MapListTableSorter.addTo(new MapComparator(), other);
				MapListTableCellManager.addTo(other, "NAME", namerenderer);
				other.setModel(om);
				other.setColumnModel(new javax.swing.table.DefaultTableColumnModel());
				other.createDefaultColumnsFromModel();
				f.getContentPane().removeAll();
				f.getContentPane().add(new JScrollPane(other));
				f.pack();
			}
		});
		assertSame(namerenderer, other.getCellRenderer(0, 0));
		new MapListTableCellManager(other).addTo(null); // detaches
		// Finds the sorter among the header's mouse listeners and gives it a fresh comparator.
		// Sorting by age puts the two n1 rows, both aged 9, last.
		java.awt.event.MouseListener[] ml = other.getTableHeader().getMouseListeners();
		for (int i = 0; i < ml.length; i++)
			if (ml[i] instanceof MapListTableSorter) ((MapListTableSorter) ml[i]).setMapComparator(new MapComparator());
		mouse(other.getTableHeader(), MouseEvent.MOUSE_CLICKED, 1, false);
		assertEquals("[n5, n4, n3, n2, n1, n1]", names(other).toString());

		// a bundle set after the rows keeps the learned classes and brings its edit flags
		MapListTableModel late = new MapListTableModel(headers);
		late.add(new HashMap((Map) model.getData().get(0)));
		// The bundle brings no class for AGE, yet the column class stays Integer, learned from the
		// row already added. The edit flag makes the Age cells editable.
		late.setResourceBundle(bundle(new Object[][] {{"h.NAME", "Name"}, {"h.AGE", "Age"}, {"h.AGE.edit", "true"}}), "h.");
		assertEquals(Integer.class, late.getColumnClass(1));
		assertTrue(late.isCellEditable(0, 1));

		TableHeaderConfigurationModel thcm = new TableHeaderConfigurationModel(headers);
		final List locked = new ArrayList();
		thcm.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("currentLockedWidth".equals(e.getPropertyName())) locked.add(e.getNewValue().toString());
			}
		});
		// Two locked widths and one reset to -1 each fire a "currentLockedWidth" event, giving
		// three.
		thcm.setInCurrentLockedWidth("NAME", 50);
		thcm.setInCurrentLockedWidth("AGE", 30);
		thcm.setInCurrentLockedWidth("NAME", -1);
		assertEquals(3, locked.size(), locked.toString());
		onEDT(new Runnable() {
			public void run() {
				f.dispose();
			}
		});
	}

	// the size adjustor measures an inserted row, in columns moved by the user
	@Test
	void sizeAdjustorMeasuresInsertedRowsInMovedColumns() throws Exception {
		final MapListTableModel model = new MapListTableModel(new String[] {"A", "B"});
		Map m = new HashMap();
		m.put("A", "a");
		m.put("B", "b");
		model.add(m);
		final JTable jt = new JTable(model);
		final JFrame f = new JFrame("adjusted");
		onEDT(new Runnable() {
			public void run() {
				f.getContentPane().add(new JScrollPane(jt));
				TableCellSizeAdjustor.adjustorForTable(jt, TableCellSizeAdjustor.ADJUST_WIDTH);
				f.pack();
				f.setVisible(true);
				// Moving the first column puts A at view index 1. The width of view column 1 is
				// therefore A's width before the long value arrives.
				jt.moveColumn(0, 1);
			}
		});
		Thread.sleep(500);
		final int narrow = jt.getColumnModel().getColumn(1).getWidth();
		m = new HashMap();
		m.put("A", "a value much longer than any before it");
		m.put("B", "b");
		model.add(m);
		// Only A's column must grow by more than 100 pixels, while B, now at view index 0, stays
		// below that bound.
		waitUntil("a wider A column", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getColumnModel().getColumn(1).getWidth() > narrow + 100);
			}
		});
		assertTrue(jt.getColumnModel().getColumn(0).getWidth() < narrow + 100, "B: " + jt.getColumnModel().getColumn(0).getWidth());
		onEDT(new Runnable() {
			public void run() {
				f.dispose();
			}
		});
	}

	// bundle-made buttons, hotkeys, the one-pixel icon for missing files
	@Test
	void bundleMadeComponents() throws Exception {
		ResourceBundle rb = bundle(new Object[][] {{"b.ok", "OK"}, {"b.ok.tip", "Press it"}, {"b.ok.mnem", "k"},
			{"b.img", "Image"}, {"b.img.iconfile", "no/such/icon.png"}});
		JButton ok = TOM.makeJButton(rb, "b.ok");
		assertEquals("OK", ok.getText());
		assertEquals("Press it", ok.getToolTipText());
		// The bundle's "k" becomes the uppercase key code 'K'. No accelerator entry exists, so the
		// action has none.
		assertEquals('K', ok.getMnemonic());
		javax.swing.Action a = TOM.makeAction(rb, "b.ok", new javax.swing.AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			}
		});
		assertEquals(new Integer('K'), a.getValue(javax.swing.Action.MNEMONIC_KEY));
		assertNull(a.getValue(javax.swing.Action.ACCELERATOR_KEY));
		JButton img = TOM.makeJButton(rb, "b.img");
		assertEquals("Image", img.getText());
		// A missing icon file still yields a button with its text. getImageIcon returns a
		// one-pixel icon, while getImageIconOrNull returns null.
		ImageIcon missing = ResourceLoader.getImageIcon("no/such/icon.png");
		assertEquals(1, missing.getIconWidth());
		assertNull(ResourceLoader.getImageIconOrNull("no/such/icon.png"));

		JPanel p = new JPanel();
		JButton alpha = new JButton("Alpha"), apple = new JButton("Apple");
		JToggleButton zebra = new JToggleButton("Zebra");
		p.add(alpha);
		p.add(apple);
		p.add(zebra);
		Hotkeys hk = new Hotkeys();
		// Alpha takes A, so Apple falls back to P, and Zebra takes Z.
		HotkeyMaker.forContainer(p, hk, "test", null, null);
		assertEquals('A', alpha.getMnemonic());
		assertEquals('P', apple.getMnemonic());
		assertEquals('Z', zebra.getMnemonic());
		JPanel q = new JPanel();
		JButton again = new JButton("Apple");
		q.add(again);
		// The same Hotkeys under "test" gives Apple P again, even though A is free in this
		// container.
		HotkeyMaker.forContainer(q, hk, "test", null, null);
		assertEquals('P', again.getMnemonic());
	}

	// each small widget shows what its class says
	@Test
	void smallWidgets() throws Exception {
		SwingClassLoader.loadClasses();
		final SimpleIndicator si = new SimpleIndicator();
		final JMultiColorLabel mcl = new JMultiColorLabel("RRRGGG");
		mcl.setColorRange(0, 2, Color.red);
		mcl.setColorRange(3, 5, Color.green);
		final JAdditionalColorsLabel acl = new JAdditionalColorsLabel("two colours");
		final JFrame f = new JFrame("widgets");
		onEDT(new Runnable() {
			public void run() {
				JPanel p = new JPanel();
				p.add(si);
				p.add(mcl);
				p.add(acl);
				// The indicator's preferred height of 3 pixels holds. Pixel (5,1) must change
				// colour when the indicator is enabled.
				si.setPreferredSize(new java.awt.Dimension(40, 3));
				f.setContentPane(p);
				f.pack();
				f.setVisible(true);
			}
		});
		Thread.sleep(200);
		assertEquals(3, si.getPreferredSize().height);
		int disabled = paint(si).getRGB(5, 1);
		onEDT(new Runnable() {
			public void run() {
				si.setEnabled(true);
			}
		});
		assertNotEquals(disabled, paint(si).getRGB(5, 1));

		assertTrue(mcl.getWidth() > 0 && mcl.getHeight() > 0);
		BufferedImage img = paint(mcl);
		// Scans every painted pixel for a strong red (red above 200, green below 60) and a strong
		// green. This shows that both colour ranges were drawn.
		boolean red = false, green = false;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				Color c = new Color(img.getRGB(x, y));
				red |= c.getRed() > 200 && c.getGreen() < 60;
				green |= c.getGreen() > 200 && c.getRed() < 60;
			}
		assertTrue(red && green, "the label is not painted in its colours");
		assertTrue(acl.getWidth() > 0);

		FileSelectionField fsf = new FileSelectionField(20, false, "txt", "Text files");
		final List changes = new ArrayList();
		fsf.addPropertyChangeListener("FILENAME", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				changes.add(e.getNewValue());
			}
		});
		// Setting a name and then an empty string fires a FILENAME event for each change.
		fsf.setFilename("/tmp/a.txt");
		fsf.setFilename("");
		assertEquals("[/tmp/a.txt, ]", changes.toString());

		// The true flag puts "(no time zone)" at index 0. Converting an ID to an index and back
		// returns the same ID.
		TimeZoneComboBoxModel tzm = new TimeZoneComboBoxModel(true);
		assertEquals("(no time zone)", tzm.getElementAt(0));
		assertEquals("Europe/Berlin", tzm.indexToTimeZoneID(tzm.timeZoneIDToIndex("Europe/Berlin")));

		RowResizingJTable rrt = new RowResizingJTable(3, 2);
		// The row height must be at least the preferred height of a text field minus 2.
		assertTrue(rrt.getRowHeight() >= new JTextField().getPreferredSize().height - 2, "" + rrt.getRowHeight());

		HTMLViewerFrame.setHelpPrefix("biz/wellenex/quarterback/swing/");
		// The help page loads asynchronously, and its title becomes "Test help" once it is read
		// from the prefix set above.
		final HTMLViewerFrame help = new HTMLViewerFrame("helppage.html");
		waitUntil("the help page", new Callable() {
			public Object call() {
				return Boolean.valueOf("Test help".equals(help.getTitle()));
			}
		});
		onEDT(new Runnable() {
			public void run() {
				help.dispose();
				f.dispose();
			}
		});
	}
}
