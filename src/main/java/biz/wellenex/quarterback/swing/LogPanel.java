package biz.wellenex.quarterback.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;

/** Shows lines of text, scrolling to the newest; lines may come from any thread. */
public class LogPanel extends JPanel implements LoggingReceiver {

	private JTextArea area = new JTextArea(10, 60);

	public LogPanel() {
		super(new BorderLayout());
		area.setEditable(false);
		add(new JScrollPane(area), BorderLayout.CENTER);
	}

	/** Appends a line; never waits for the Swing thread. */
	public void appendLine(final String line) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				area.append(line + "\n");
				area.setCaretPosition(area.getDocument().getLength());
			}
		});
	}

	public void handleLogObject(Logger source, Object o) {
		appendLine(String.valueOf(o));
	}
}
