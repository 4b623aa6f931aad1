/*
 * Drives the admin client's Swing UI end to end: each test starts the client through its main
 * method, finds windows and components by title or text, clicks them, and polls with waitUntil
 * until the UI reaches the expected state. An ExitTrap is installed per test on the temporary home
 * and records the client's exit status in its status field, which tests poll after Quit or a
 * language change. tearDown removes the trap and stops a ServerProcess when a test started one.
 * The helpers build on each other: openLogin clicks the Login menu item and counts internal
 * frames, login fills and submits a login frame, and row and answer reach into the property editor
 * and its dialogs.
 */
package biz.wellenex.qapp.gjsaadminclient;

import static biz.wellenex.quarterback.swing.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.server.ServerProcess;
import biz.wellenex.quarterback.swing.SwingTestSupport.ExitTrap;

class AdminClientTest {

	/**
	 * A fresh directory per test, given to the ExitTrap; the client's settings file
	 * dings.properties is read from and written to it.
	 */
	@TempDir
	Path home;
	/**
	 * Set only by tests that need a live server, which is why tearDown checks it for null.
	 */
	ServerProcess server;
	ExitTrap trap;

	@BeforeEach
	void setUp() {
		// Installed before the client starts, so an exit from Quit or the language change shows up
		// in trap.status.
		trap = ExitTrap.install(home.toFile());
	}

	@AfterEach
	void tearDown() throws Exception {
		trap.uninstall();
		if (server != null) server.stop();
	}

	/**
	 * Starts the client through its real entry point with no arguments, then blocks until a JFrame
	 * with exactly this title appears; the title depends on the language, which is how
	 * languageAfterRestart sees the restart's locale.
	 */
	static JFrame startClient(String title) throws Exception {
		GJSAAdminClient.main(new String[0]);
		return (JFrame) waitForWindow(JFrame.class, title);
	}

	/**
	 * Linear search over every JMenuItem in the menu bar by exact text; when none matches the test
	 * fails, so callers never get the trailing null.
	 */
	static JMenuItem menuItem(JFrame f, String text) {
		List items = findAll(f.getJMenuBar(), JMenuItem.class);
		for (int i = 0; i < items.size(); i++)
			if (text.equals(((JMenuItem) items.get(i)).getText())) return (JMenuItem) items.get(i);
		fail("no menu item " + text);
		return null;
	}

	/**
	 * Reads the desktop pane's internal frames on the event dispatch thread, where Swing state is
	 * read.
	 */
	static JInternalFrame[] frames(final JFrame f) throws Exception {
		return (JInternalFrame[]) onEDT(new Callable() {
			public Object call() {
				return ((GJSAAdminClient) f).desktopPane.getAllFrames();
			}
		});
	}

	/**
	 * Waits for exactly count frames, so passing the running total 1, 2, 3 confirms that each
	 * click added one frame, not merely that some frame exists.
	 */
	static JInternalFrame openLogin(JFrame f, int count) throws Exception {
		click(menuItem(f, "Login"));
		final GJSAAdminClient client = (GJSAAdminClient) f;
		final int expected = count;
		waitUntil("login frames", new Callable() {
			public Object call() {
				return Boolean.valueOf(client.desktopPane.getAllFrames().length == expected);
			}
		});
		return frames(f)[0];
	}

	// the main window arranges its frames and quit writes dings.properties
	@Test
	void mainWindowArrangesFramesAndQuits() throws Exception {
		new File(home.toFile(), "dings.properties").createNewFile(); // an empty settings file gets the defaults
		final JFrame f = startClient("GJSA Admin Client 0.5.0");
		// With no frames open, Minimize all and the Window menu must not both be enabled; after
		// three logins the Window menu is enabled.
		assertFalse(menuItem(f, "Minimize all").isEnabled() && ((javax.swing.JMenu) find(f.getJMenuBar(), "Window")).isEnabled());
		openLogin(f, 1);
		openLogin(f, 2);
		openLogin(f, 3);
		assertTrue(((javax.swing.JMenu) find(f.getJMenuBar(), "Window")).isEnabled());
		// Overlapped cascades the frames: frame i sits at (40*i, 40*i) and is 200 wide, so the
		// third frame is at (80, 80).
		click(menuItem(f, "Overlapped"));
		waitUntil("overlapped frames", new Callable() {
			public Object call() throws Exception {
				JInternalFrame[] fr = frames(f);
				for (int i = 0; i < fr.length; i++)
					if (fr[i].getX() != 40 * i || fr[i].getY() != 40 * i || fr[i].getWidth() != 200) return Boolean.FALSE;
				return Boolean.TRUE;
			}
		});
		// Faceted gives the first two frames the full desktop width and places them at different
		// heights.
		click(menuItem(f, "Faceted"));
		waitUntil("faceted frames", new Callable() {
			public Object call() throws Exception {
				JInternalFrame[] fr = frames(f);
				int width = ((GJSAAdminClient) f).desktopPane.getWidth();
				return Boolean.valueOf(fr[0].getWidth() == width && fr[1].getWidth() == width && fr[0].getY() != fr[1].getY());
			}
		});
		// Shuffle is checked only through the first frame's width returning to 200.
		click(menuItem(f, "Shuffle"));
		waitUntil("shuffled frames", new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(frames(f)[0].getWidth() == 200);
			}
		});
		// Every frame must become an icon; the poll answers FALSE at the first one that is not.
		click(menuItem(f, "Minimize all"));
		waitUntil("minimized frames", new Callable() {
			public Object call() throws Exception {
				JInternalFrame[] fr = frames(f);
				for (int i = 0; i < fr.length; i++)
					if (!fr[i].isIcon()) return Boolean.FALSE;
				return Boolean.TRUE;
			}
		});
		// Deleting the file means it can exist after Quit only if Quit writes it.
		new File(home.toFile(), "dings.properties").delete();
		click(menuItem(f, "Quit"));
		waitUntil("the exit", new Callable() {
			public Object call() {
				return Boolean.valueOf(trap.status != null);
			}
		});
		// Quit ends the client with status 0, and the written file maps actual to en and DE to de.
		assertEquals(new Integer(0), trap.status);
		Properties dings = new Properties();
		dings.load(new FileInputStream(new File(home.toFile(), "dings.properties")));
		assertEquals("en", dings.getProperty("actual"));
		assertEquals("de", dings.getProperty("DE"));
	}

	/**
	 * Fills the fields by position: the first two JTextFields are host and port and the third, a
	 * JPasswordField, the password; they are set on the event dispatch thread before Login is
	 * clicked.
	 */
	static void login(final JInternalFrame login, final String host, final String port, final String password) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				List fields = findAll(login, JTextField.class);
				((JTextField) fields.get(0)).setText(host);
				((JTextField) fields.get(1)).setText(port);
				((JPasswordField) fields.get(2)).setText(password);
			}
		});
		click(find(login, "Login"));
	}

	/** The editor and send button in the row of the property. */
	static Component[] row(JInternalFrame editor, String name) {
		JLabel label = (JLabel) find(editor, name);
		// Relies on the label, its editor and its send button being consecutive children of the
		// same container.
		Component[] all = label.getParent().getComponents();
		for (int i = 0; i < all.length; i++)
			if (all[i] == label) return new Component[] {all[i + 1], all[i + 2]};
		return null;
	}

	/**
	 * Waits for the dialog by title and presses the named button; used to confirm Save and Exit
	 * server.
	 */
	static void answer(String title, String button) throws Exception {
		JDialog d = (JDialog) waitForWindow(JDialog.class, title);
		click(find(d, button));
	}

	// log in, edit and send a value, save, exit the server
	@Test
	void loginEditSaveAndExit() throws Exception {
		File savefile = new File(home.toFile(), "server.properties");
		// A separate server with an admin password for this run and its save file in the temporary
		// home.
		server = new ServerProcess(home.toFile(), "--adminpassword", "secret", "--propertyfile", savefile.getPath()).ready();
		final JFrame f = startClient("GJSA Admin Client");
		JInternalFrame login = openLogin(f, 1);
		// The login frame is prefilled with localhost and the main port 2990.
		assertEquals("localhost", ((JTextField) findAll(login, JTextField.class).get(0)).getText());
		assertEquals("2990", ((JTextField) findAll(login, JTextField.class).get(1)).getText());

		// An empty port gives a dialog asking for server and port rather than a connection
		// attempt.
		login(login, "localhost", "", "secret");
		JDialog empty = (JDialog) waitForWindow(JDialog.class, "Login");
		find(empty, "Please enter the server and the port.");
		click(find(empty, "OK"));

		// A free port has no listener and gives the no-connection message, the right port with a
		// wrong password gives the password message, and only the third attempt logs in.
		login(login, "localhost", Integer.toString(ServerProcess.freePort()), "secret");
		waitForLabel(login, "No connection to the server.");
		login(login, "localhost", Integer.toString(server.port), "wrong");
		waitForLabel(login, "Wrong password.");
		login(login, "localhost", Integer.toString(server.port), "secret");
		// A successful login leaves exactly one frame, the property editor, in place of the login
		// frame.
		waitUntil("the property editor", new Callable() {
			public Object call() throws Exception {
				JInternalFrame[] fr = frames(f);
				return Boolean.valueOf(fr.length == 1 && fr[0] instanceof IModifyingDialog);
			}
		});
		final JInternalFrame editor = frames(f)[0];
		assertEquals("Server localhost:" + server.port, editor.getTitle());
		// The editor of this property starts at 40; the button next to it sends the edited value
		// to the server.
		final Component[] timeout = row(editor, "CONNECTIONLESSNONAUTHTIMEOUT");
		assertEquals("40", ((JTextField) timeout[0]).getText());
		onEDT(new Runnable() {
			public void run() {
				((JTextField) timeout[0]).setText("77");
			}
		});
		click(timeout[1]);
		// A second connection logs in as admin and polls the server's properties until 77 arrives,
		// showing that the value reached the server and not only the editor.
		final ServerConnector check = ServerConnector.openLegacyServerConnector("localhost", server.port);
		check.query(BasicRequestSymbols.ADMINCONNECTIVE, "secret");
		waitUntil("the sent value", new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(new Integer(77).equals(((Map) check.query(BasicRequestSymbols.GETPROPERTIES).getResult()).get("CONNECTIONLESSNONAUTHTIMEOUT")));
			}
		});
		check.close();

		// Save all asks for confirmation, then reports success in a second dialog with the same
		// title.
		click(find(editor, "Save all"));
		answer("Save", "OK");
		JDialog saved = (JDialog) waitForWindow(JDialog.class, "Save");
		find(saved, "The settings have been saved.");
		click(find(saved, "OK"));
		// The server's save file must now hold the sent value.
		String text = new String(Files.readAllBytes(savefile.toPath()));
		assertTrue(text.indexOf("CONNECTIONLESSNONAUTHTIMEOUT=77") >= 0, text);

		// After confirming Exit server the server process must end within the given wait, and the
		// client then reports the broken connection.
		click(find(editor, "Exit server"));
		answer("Exit server", "OK");
		assertTrue(server.ended(20));
		JDialog broken = (JDialog) waitForWindow(JDialog.class, "Connection broken");
		find(broken, "The connection to the server is broken: the server was ended.");
	}

	// the chosen language shows after a restart
	@Test
	void languageAfterRestart() throws Exception {
		JFrame f = startClient("GJSA Admin Client");
		// The language change shows a JOptionPane inside the frame's layered pane, so it is looked
		// for there and not as a separate window.
		click(menuItem(f, "Deutsch"));
		final JFrame client = f;
		waitUntil("the language notice", new Callable() {
			public Object call() {
				return Boolean.valueOf(findAll(client.getLayeredPane(), JOptionPane.class).size() > 0);
			}
		});
		JOptionPane notice = (JOptionPane) findAll(f.getLayeredPane(), JOptionPane.class).get(0);
		click(find(notice, "OK"));
		// Confirming the notice makes the client exit; the old frame is then disposed on the event
		// dispatch thread before the second start.
		waitUntil("the exit", new Callable() {
			public Object call() {
				return Boolean.valueOf(trap.status != null);
			}
		});
		onEDT(new Runnable() {
			public void run() {
				client.dispose();
			}
		});
		// The second start picks up the saved choice, so title, menu, login frame and labels
		// appear in German.
		JFrame restarted = startClient("GJSA-Administrationsclient 0.5.0");
		assertNotNull(find(restarted.getJMenuBar(), "Datei"));
		click(menuItem(restarted, "Anmelden"));
		JInternalFrame login = (JInternalFrame) waitFrame(restarted);
		assertEquals("Anmeldung", login.getTitle());
		find(login, "Passwort");
	}

	/**
	 * Waits until exactly one internal frame exists and returns it.
	 */
	static Object waitFrame(final JFrame f) throws Exception {
		waitUntil("a frame", new Callable() {
			public Object call() throws Exception {
				return Boolean.valueOf(frames(f).length == 1);
			}
		});
		return frames(f)[0];
	}
}
