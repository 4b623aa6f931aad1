/*
 * Checks the logging client against a real server that setUp starts per test with only a logging
 * password in its property file, written into the temporary home next to an installed ExitTrap;
 * tearDown removes the trap and stops the server. The client's main runs on its own daemon thread
 * with every throwable dropped, and the tests then drive its Login dialog and main window. Rows
 * are found by connection id in model column 0 and cells by column header name, and the tests poll
 * the table until row counts or cell values match, since the table changes as the server reports
 * connections.
 */
package biz.wellenex.qapp.gjsaloggingclient;

import static biz.wellenex.quarterback.swing.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.server.ServerProcess;
import biz.wellenex.quarterback.swing.SwingTestSupport.ExitTrap;

class LoggingClientTest {

	@TempDir
	Path home;
	ServerProcess server;
	ExitTrap trap;

	@BeforeEach
	void setUp() throws Exception {
		trap = ExitTrap.install(home.toFile());
		File savefile = new File(home.toFile(), "server.properties");
		FileOutputStream fos = new FileOutputStream(savefile);
		// The server reads LOGGINGPASSWORD from this file; its quoted value lpw is the password of
		// the successful login.
		fos.write("LOGGINGPASSWORD=\"lpw\"\n".getBytes());
		fos.close();
		server = new ServerProcess(home.toFile(), "--propertyfile", savefile.getPath()).ready();
	}

	@AfterEach
	void tearDown() throws Exception {
		trap.uninstall();
		if (server != null) server.stop();
	}

	static JDialog startClient() throws Exception {
		Thread t = new Thread() {
			public void run() {
				try {
					GJSALoggingClient.main(new String[0]);
				} catch (Throwable th) {
				}
			}
		};
		// A daemon thread does not keep the JVM running after the tests.
		t.setDaemon(true);
		t.start();
		return (JDialog) waitForWindow(JDialog.class, "Login");
	}

	/**
	 * Sets both the combo box's editor text and its selected item, so the server is present
	 * whichever of the two the dialog reads on OK.
	 */
	static void enter(final JDialog d, final String server, final String password) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				JComboBox cb = (JComboBox) findAll(d, JComboBox.class).get(0);
				cb.getEditor().setItem(server);
				cb.setSelectedItem(server);
				((JPasswordField) findAll(d, JPasswordField.class).get(0)).setText(password);
			}
		});
		click(find(d, "OK"));
	}

	/**
	 * Converts model column 0 to its current view index, so the lookup follows moved columns;
	 * gives -1 when no row holds the id.
	 */
	static int rowOf(JTable jt, Object id) {
		int idcol = jt.convertColumnIndexToView(0);
		for (int r = 0; r < jt.getRowCount(); r++)
			if (id.equals(jt.getValueAt(r, idcol))) return r;
		return -1;
	}

	/**
	 * Matches by header name in view order; null when no shown column has that name.
	 */
	static Object cell(JTable jt, int row, String column) {
		for (int c = 0; c < jt.getColumnCount(); c++)
			if (column.equals(jt.getColumnName(c))) return jt.getValueAt(row, c);
		return null;
	}

	static void waitForRows(final JTable jt, final int rows) throws Exception {
		waitUntil(rows + " rows", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getRowCount() == rows);
			}
		});
	}

	// log in, watch the connections live, stop, start and kill; the settings are kept
	@Test
	void loginWatchAndKill() throws Exception {
		JDialog d = startClient();
		waitForLabel(d, "Enter the server (host:port) and the password.");
		JLabel info = (JLabel) find(d, "Enter the server (host:port) and the password.");
		// The info label must be at least as wide as its preferred size, so its text is not cut.
		assertTrue(info.getWidth() >= info.getPreferredSize().width, "the info line is cut");
		enter(d, "localhost:" + server.port, "wrong");
		waitForLabel(d, "Wrong login data. Please try again.");
		enter(d, "localhost:" + server.port, "lpw");
		final JFrame f = (JFrame) waitForWindow(JFrame.class, "GJSA Logging Client 1.2.0");
		final JTable jt = (JTable) findAll(f, JTable.class).get(0);
		// At first the only row is the client's own connection, with its provider string and
		// logged-in flag.
		waitForRows(jt, 1);
		waitUntil("the own connection's data", new Callable() {
			public Object call() {
				return Boolean.valueOf("LoggingClient-1.2.0.".equals(cell(jt, 0, "Provider")) && Boolean.TRUE.equals(cell(jt, 0, "Logged in")));
			}
		});
		// The date reads as weekday, day.month.four-digit year and hours:minutes.
		assertTrue(String.valueOf(cell(jt, 0, "Connected since")).matches("\\w+, \\d+\\.\\d+\\.\\d{4} \\d\\d:\\d\\d"));

		// Two more plain connections appear as ids 2 and 3; the client's own is 1, as the refill
		// check later shows.
		ServerConnector other = ServerConnector.openLegacyServerConnector("localhost", server.port);
		ServerConnector third = ServerConnector.openLegacyServerConnector("localhost", server.port);
		waitUntil("rows for the new connections", new Callable() {
			public Object call() {
				return Boolean.valueOf(rowOf(jt, new Integer(2)) >= 0 && rowOf(jt, new Integer(3)) >= 0);
			}
		});
		// A left click on the id column's header sorts by it; the first row then holding 3, the
		// highest id, shows the order is descending.
		onEDT(new Runnable() {
			public void run() {
				JTableHeader h = jt.getTableHeader();
				java.awt.Rectangle r = h.getHeaderRect(jt.convertColumnIndexToView(0));
				h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, r.x + 3, r.y + 3, 1, false, MouseEvent.BUTTON1));
			}
		});
		waitUntil("descending ids", new Callable() {
			public Object call() {
				return Boolean.valueOf(((Integer) jt.getValueAt(0, jt.convertColumnIndexToView(0))).intValue() == 3);
			}
		});
		// Closing connection 2 first marks its row deleted in the Idle column, then the row is
		// removed.
		other.close();
		waitUntil("the closed connection marked", new Callable() {
			public Object call() {
				int r = rowOf(jt, new Integer(2));
				return Boolean.valueOf(r >= 0 && "deleted".equals(cell(jt, r, "Idle")));
			}
		});

		waitUntil("the closed connection's row removed", new Callable() {
			public Object call() {
				return Boolean.valueOf(rowOf(jt, new Integer(2)) < 0);
			}
		});

		// Stop empties the table; Start refills it from the server with connections 1 and 3.
		click(find(f, "Stop"));
		waitForRows(jt, 0);
		click(find(f, "Start"));
		waitUntil("the refilled table", new Callable() {
			public Object call() {
				return Boolean.valueOf(rowOf(jt, new Integer(1)) >= 0 && rowOf(jt, new Integer(3)) >= 0);
			}
		});
		// Connection 3 is selected so that Kill acts on it; the server's output must show "3 C: "
		// before its row is checked for the deleted mark.
		onEDT(new Runnable() {
			public void run() {
				int r = rowOf(jt, new Integer(3));
				jt.setRowSelectionInterval(r, r);
			}
		});
		click(find(f, "Kill"));
		server.waitFor("3 C: ");
		waitUntil("the killed connection marked", new Callable() {
			public Object call() {
				int r = rowOf(jt, new Integer(3));
				return Boolean.valueOf(r >= 0 && "deleted".equals(cell(jt, r, "Idle")));
			}
		});

		// A right-button press on the header opens a popup of column items; it may live in its own
		// window, so every window is searched for Show column Host.
		onEDT(new Runnable() {
			public void run() {
				JTableHeader h = jt.getTableHeader();
				h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
			}
		});
		JCheckBoxMenuItem hostitem = null;
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++) {
			List items = findAll(ws[i], JCheckBoxMenuItem.class);
			for (int j = 0; j < items.size(); j++)
				if ("Show column Host".equals(((JCheckBoxMenuItem) items.get(j)).getText())) hostitem = (JCheckBoxMenuItem) items.get(j);
		}
		assertNotNull(hostitem);
		// Clicking the item hides the Host column, leaving one column fewer.
		final int columns = jt.getColumnCount();
		click(hostitem);
		waitUntil("a hidden column", new Callable() {
			public Object call() {
				return Boolean.valueOf(jt.getColumnCount() == columns - 1);
			}
		});

		// Posting WINDOW_CLOSING runs the client's close handling: it exits and saves the last
		// server as servername.0 and the window bounds to .gjsaloggingclient in the home.
		java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.WindowEvent(f, java.awt.event.WindowEvent.WINDOW_CLOSING));
		waitUntil("the exit", new Callable() {
			public Object call() {
				return Boolean.valueOf(trap.status != null);
			}
		});
		Properties saved = new Properties();
		saved.load(new FileInputStream(new File(home.toFile(), ".gjsaloggingclient")));
		assertEquals("localhost:" + server.port, saved.getProperty("servername.0"));
		assertNotNull(saved.getProperty("bounds"));
		// third is closed on this side only now, after the server killed it.
		third.close();
	}

	// Cancel closes the login
	@Test
	void cancelClosesTheLogin() throws Exception {
		// The same width check on the info line as in the login test, then Cancel must hide the
		// dialog.
		final JDialog d = startClient();
		waitForLabel(d, "Enter the server (host:port) and the password.");
		JLabel info = (JLabel) find(d, "Enter the server (host:port) and the password.");
		assertTrue(info.getWidth() >= info.getPreferredSize().width, "the info line is cut");
		click(find(d, "Cancel"));
		waitUntil("the closed login", new Callable() {
			public Object call() {
				return Boolean.valueOf(!d.isShowing());
			}
		});
	}
}
