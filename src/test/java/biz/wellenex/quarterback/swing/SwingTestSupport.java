package biz.wellenex.quarterback.swing;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/** Finds, clicks and waits for Swing components in the tests. */
public class SwingTestSupport {

	/** Runs on the Swing thread and waits for it. */
	public static void onEDT(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeAndWait(r);
	}

	/** Computes on the Swing thread. */
	public static Object onEDT(final Callable c) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		onEDT(new Runnable() {
			public void run() {
				try {
					result[0] = c.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) throw failure[0];
		return result[0];
	}

	/** Waits up to 30 seconds until the condition holds on the Swing thread. */
	public static void waitUntil(String what, Callable condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (Boolean.TRUE.equals(onEDT(condition))) return;
			Thread.sleep(100);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until a label below c shows the text. */
	public static void waitForLabel(final Container c, final String text) throws Exception {
		waitUntil(text, new Callable() {
			public Object call() {
				List labels = findAll(c, JLabel.class);
				for (int i = 0; i < labels.size(); i++)
					if (text.equals(((JLabel) labels.get(i)).getText())) return Boolean.TRUE;
				return Boolean.FALSE;
			}
		});
	}

	/** All components of the type below root, menus included, in order. */
	public static List findAll(Component root, Class type) {
		List result = new ArrayList();
		collect(root, type, result);
		return result;
	}

	private static void collect(Component c, Class type, List result) {
		if (type.isInstance(c)) result.add(c);
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
			: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (int i = 0; i < children.length; i++)
			collect(children[i], type, result);
	}

	/** The first button or label below root with that text. */
	public static Component find(Component root, String text) {
		List all = findAll(root, JComponent.class);
		for (int i = 0; i < all.size(); i++) {
			Object c = all.get(i);
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (Component) c;
			if (c instanceof JLabel && text.equals(((JLabel) c).getText())) return (Component) c;
		}
		fail("no component with text <" + text + ">");
		return null;
	}

	/** Clicks later on the Swing thread, so a modal dialog it opens does not block the test. */
	public static void click(final Component button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((AbstractButton) button).doClick();
			}
		});
	}

	/** The showing window whose title contains the text (null for any title), or null. */
	public static Window showingWindow(final Class type, final String title) throws Exception {
		return (Window) onEDT(new Callable() {
			public Object call() {
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++) {
					String t = ws[i] instanceof java.awt.Frame ? ((java.awt.Frame) ws[i]).getTitle()
						: ws[i] instanceof java.awt.Dialog ? ((java.awt.Dialog) ws[i]).getTitle() : "";
					if (ws[i].isShowing() && type.isInstance(ws[i]) && (title == null || (t != null && t.indexOf(title) >= 0)))
						return ws[i];
				}
				return null;
			}
		});
	}

	public static Window waitForWindow(final Class type, final String title) throws Exception {
		for (int i = 0; i < 300; i++) {
			Window w = showingWindow(type, title);
			if (w != null) return w;
			Thread.sleep(100);
		}
		fail("no window " + type.getName() + " <" + title + ">");
		return null;
	}

	/** Paints a component into an image. */
	public static BufferedImage paint(final JComponent c) throws Exception {
		return (BufferedImage) onEDT(new Callable() {
			public Object call() {
				BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
				c.paint(img.getGraphics());
				return img;
			}
		});
	}

	/**
	 * A client's surroundings in a test: its home folder, English as the default locale,
	 * and System.exit turned into a SecurityException that remembers the status.
	 */
	public static class ExitTrap extends SecurityManager {
		public volatile Integer status;
		private String oldhome;
		private Locale oldlocale;

		public static ExitTrap install(File home) {
			ExitTrap trap = new ExitTrap();
			trap.oldhome = System.getProperty("user.home");
			trap.oldlocale = Locale.getDefault();
			System.setProperty("user.home", home.getPath());
			Locale.setDefault(Locale.ENGLISH);
			System.setSecurityManager(trap);
			return trap;
		}

		public void checkExit(int s) {
			status = new Integer(s);
			throw new SecurityException("exit " + s);
		}

		public void checkPermission(Permission perm) {
		}

		public void checkPermission(Permission perm, Object context) {
		}

		/** Restores the surroundings and closes all windows. */
		public void uninstall() throws Exception {
			System.setSecurityManager(null);
			System.setProperty("user.home", oldhome);
			Locale.setDefault(oldlocale);
			onEDT(new Runnable() {
				public void run() {
					Window[] ws = Window.getWindows();
					for (int i = 0; i < ws.length; i++)
						ws[i].dispose();
				}
			});
		}
	}

	public static ResourceBundle bundle(final Object[][] contents) {
		return new ListResourceBundle() {
			protected Object[][] getContents() {
				return contents;
			}
		};
	}
}
