/*
 * Runs a GJSA server and a Swing client in one process to watch a synchronous burst. The
 * constructor starts SyncBurstDemoServer, retries the client connection and then opens DemoClient.
 * The start button attaches a SyncBurstReceiver whose initBurst sends a request envelope ending in
 * GETINTS. The server's IntCountExecutor answers it with a burstable reply fed by
 * IntegerBurstMaker, whose integers arrive part by part in handleBurstPart. Every finished
 * callback clears the shared sbr field, which is what lets the next burst start, while the other
 * buttons send command 100 or stop the burst from the client side.
 */
package biz.wellenex.qdemo.gjsa;

import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.DynamicChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SessionConnector;
import biz.wellenex.quarterback.gjsa.SessionedServerConnector;
import biz.wellenex.quarterback.gjsa.SyncBurstReceiver;
import biz.wellenex.quarterback.gjsa.server.BurstMaker;
import biz.wellenex.quarterback.gjsa.server.CommandExecutor;
import biz.wellenex.quarterback.gjsa.server.GJSAServer;
import biz.wellenex.quarterback.gjsa.server.InitialExecutorAdder;
import biz.wellenex.quarterback.gjsa.server.ServerThreadBase;
import biz.wellenex.quarterback.swing.LogPanel;
import biz.wellenex.quarterback.util.AsyncEventDispatcher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Demonstrates the class SyncBurstReceiver by watching the behaviour of the
 * 'burst system' when a lengthy burst operation is carried out.
 */
public class SyncBurstReceiverDemo {

	// the port the demo server listens on
	private static final int PORT = 56123;

	// our chatsymbols
	private static final int GETINTS = 10400;
	/**
	 * IntCountExecutor has no case for this command, so query returns null for it; the force-error
	 * toggle selects it in place of GETINTS.
	 */
	private static final int UNIMPLEMENTEDCMD = 10410;
	private static final DynamicChatSymbolHolder chatsymbols
			= new DynamicChatSymbolHolder("DemoSymbols");
	static {
		// Names are registered once at class load; main then adds the holder to ServerRequest
		// before any request is built.
		chatsymbols.addSymbol(GETINTS, "GETINTS");
		chatsymbols.addSymbol(UNIMPLEMENTEDCMD, "UNIMPLEMENTEDCMD");
	}

	

	public SyncBurstReceiverDemo(String[] args) {

		System.out.println("Starting server");
		SyncBurstDemoServer server = new SyncBurstDemoServer(
				new String[] { "--port", Integer.toString(PORT) });

		// connect a client to the server
		System.out.println("Trying to connect to the server...");

		// Up to 15 attempts with 1.5 seconds between them, so about 22.5 seconds pass before
		// giving up.
		int loopdowncount = 15;
		
		SessionedServerConnector ssc = null;
		SessionConnector sc = null;
		
		// The post-decrement compares the old value, so the body runs at most 15 times; a
		// successful openConnection sets sc and ends the loop.
		while ((sc == null) && (loopdowncount-- > 0)) {
			try {
				// PORT resolves to 56123 (65123 - 9000), the same port the server was started on.
				ssc = SessionedServerConnector.getSessionedServerConnector(
						"localhost", PORT);
				sc = ssc.openConnection();
			} catch (IOException ioe) {
				System.out.println("Connection attempt...");

				// Wait 1.5 seconds
				synchronized (this) {
					try {
						// wait needs the monitor of this, hence the synchronized block; an
						// interrupt just ends the pause early.
						wait(1500);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		if (sc == null) {
			System.out.println(
					"Client connection attempts not successful. Exiting!");
			System.exit(0);
		}

		System.out.println("Client connected. Launching interface...");

		// let's start the stuff
		JFrame jf = new DemoClient(sc);
		server.getLogger("MESS").addReceiver(((DemoClient) jf).servlog);
		jf.setSize(800, 500);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.show();
	}

	private class SyncBurstDemoServer extends GJSAServer {

		private class IntCountExecutor extends CommandExecutor {

			public IntCountExecutor(ServerThreadBase stb) {
				super(stb);
			}

			@Override
			public ServerReply query(ServerRequest sq) {
				// Both GETINTS parameters must be Integers, read as start inclusive and end
				// exclusive; the reply is handed to the thread base as a burst driven by a new
				// IntegerBurstMaker.
				switch (sq.command) {
				case GETINTS:
					return mythreadbase.initBurstableReply(
							new IntegerBurstMaker(((Integer) sq.getParam(0))
									.intValue(), ((Integer) sq.getParam(1))
											.intValue()));

				// Command 310 only sleeps 1.5 seconds and then falls through to the null return.
				case BasicRequestSymbols.CONTINUEBURST:

					// now wait for 1.5 seconds
					// do this the clean interruptible waiting way

					try {
						Thread.sleep(1500);
					} catch (InterruptedException ie) {
					}
					break;

				}

				// Every other command, UNIMPLEMENTEDCMD included, gets null from this executor.
				return null;
			}
		}

		public SyncBurstDemoServer(String[] args) {
			super(PORT);

			// The boot sequence runs first, the executor adder is set next and start() comes last,
			// so the adder is in place when the server starts.
			runBootSequence(args);

			setInitialExecutorAdder(new InitialExecutorAdder() {

				@Override
				public List getThisStateExecutors(ServerThreadBase stb) {
					// Each ServerThreadBase gets its own IntCountExecutor bound to it.
					List vec = new ArrayList();
					vec.add(new IntCountExecutor(stb));
					return vec;
				}

				@Override
				public List getAllStateExecutors(ServerThreadBase stb) {
					return null;
				}

			});

			start();
		}

		/**
		 * A very simple method that your server implementation must override to
		 * provide server name info
		 * 
		 * @return A String with the server's name
		 */
		@Override
		public String getServerName() {
			return "SyncBurstDemoServer";
		}

		/**
		 * Mandatory because abstract version method from parent class.
		 * 
		 * @return The server's version.
		 */
		@Override
		public int getVersion() {
			return 1;
		}

		/**
		 * Mandatory because abstract subversion method from parent class.
		 * 
		 * @return The command sets subversion.
		 */
		@Override
		public int getSubVersion() {
			return 0;
		}

		/**
		 * Mandatory because abstract patchlevel method from parent class.
		 * 
		 * @return The command sets patchlevel.
		 */
		@Override
		public int getPatchLevel() {
			return 0;
		}

		/**
		 * An optional addon to the version number set
		 * 
		 * @return The command sets addon or <i>null</i>
		 */
		@Override
		public String getAddon() {
			return null;
		}

		/**
		 * We are memory only. So we need no save file
		 * 
		 * @return null
		 */
		@Override
		protected String getSaveFileName() {
			return null;
		}
	}

	private class DemoClient extends JFrame {

		private LogPanel servlog, clilog;
		private JButton startbutt, serversidestopbutt, clientsidestopbutt;
		private JToggleButton forceerrorbutt, forcethrowbutt;

		private SessionConnector sc;
		/**
		 * Set when a burst is started and cleared by every finished callback; the start button
		 * does nothing while it is non-null.
		 */
		private SyncBurstReceiver sbr;
		/**
		 * Mirrors the force-throwable toggle and is read by handleBurstPart for every part
		 * received.
		 */
		private boolean doforcethrow;

		public DemoClient(SessionConnector scx) {
			super("SyncBurstReceiverDemo");

			sc = scx;

			// generate the fromparts

			servlog = new LogPanel();
			servlog.setBorder(new TitledBorder(new EtchedBorder(),
					"Server and standard output"));
			clilog = new LogPanel();
			clilog.setBorder(new TitledBorder(new EtchedBorder(),
					"Client side output"));
			// let's create the buttons
			startbutt = new JButton("Start burst");
			serversidestopbutt = new JButton("Send NOP");
			clientsidestopbutt = new JButton("Stop burst");

			forceerrorbutt = new JToggleButton("Force burst error");
			forcethrowbutt = new JToggleButton("Force throwable");
			forceerrorbutt.setSelected(false);
			forcethrowbutt.setSelected(false);

			Box buttonbox = Box.createHorizontalBox();
			buttonbox.add(Box.createHorizontalGlue());
			buttonbox.add(startbutt);
			buttonbox.add(serversidestopbutt);
			buttonbox.add(clientsidestopbutt);
			buttonbox.add(forceerrorbutt);
			buttonbox.add(forcethrowbutt);
			buttonbox.add(Box.createHorizontalGlue());

			// now add everything to the mainpanel
			JPanel p = (JPanel) getContentPane();
			p.setLayout(new BorderLayout());

			p.add("Center", new JSplitPane(JSplitPane.VERTICAL_SPLIT, servlog,
					clilog));
			p.add("South", buttonbox);

			// Let's set the actionlisteners

			startbutt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (sbr != null)
						return; // no action while in burst

					// now create burstmanager
					// lock the forceerrorbutton
					final boolean doforceerror = forceerrorbutt.isSelected(); 
					// The error choice was copied into a final local above, and resetting the
					// toggle makes it apply to this one burst only.
					forceerrorbutt.setSelected(false);
					sbr = new SyncBurstReceiver() {
						@Override
						public ServerReply initBurst() throws IOException{
							// Sends three requests in one envelope: ENABLEBURST with 2, then BURSTNEXT, and last
							// GETINTS with 0 and 15, or UNIMPLEMENTEDCMD when forcing an error.
							// Only the last reply is returned to start the burst, and GETINTS(0,
							// 15) yields the integers 0 to 14.
							return sc.query(new ServerEnvelope(new ServerRequest[] {
									new ServerRequest(BasicRequestSymbols.ENABLEBURST,
											new Integer(2)),
									new ServerRequest(BasicRequestSymbols.BURSTNEXT),
									new ServerRequest(doforceerror
											? UNIMPLEMENTEDCMD
											: GETINTS, new Integer(0),
											new Integer(15)) }))
									.getLastReply();

						}

						@Override
						public void handleBurstPart(List v) {

							// Joins a part into one line, e.g. [0, 1, 2] becomes "burster
							// received: 0 1 2"; an empty part logs an empty line.
							StringBuffer sb = new StringBuffer();

							Iterator it = v.iterator();

							if (it.hasNext())
								sb.append("burster received: " + it.next());
							while (it.hasNext())
								sb.append(" " + it.next());

							// The exception is thrown before the part is logged, so that part
							// never appears in the client log.
							if (doforcethrow) {
								clilog.appendLine(
										"DoForceThrow detected. Throwing...");
								throw new CommandException(
										"Explicitly thrown client side exception");
							}
							clilog.appendLine(sb.toString());

						}

						@Override
						public void finishedCorrectly() {
							clilog.appendLine(
									"BurstReceiver ended in finishedCorrecly");
							sbr = null;
						}

						@Override
						public void finishedByInterrupt() {
							clilog.appendLine(
									"BurstReceiver ended in finishedByInterrupt");
							sbr = null;
						}

						@Override
						public void finishedWithError(ServerReply sr) {
							clilog.appendLine(
									"BurstReceiver ended in finishedWithError, ServerReply: "
											+ sr);
							sbr = null;
						}

						@Override
						public void finishedWithThrowable(Throwable t) {
							clilog.appendLine(
									"BurstReceiver ended in finishedWithThrowable, Throwable: "
											+ t);
							sbr = null;
							// The flag and toggle are reset through invokeLater, which puts the
							// Swing change on the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									doforcethrow = false;
									forcethrowbutt.setSelected(false);
								}
							});
						}

					};
					// sbr is set before attaching, so the start-button guard already holds once
					// the burst is running.
					sc.attachSyncBurstReceiver(sbr);

				}
			});

			serversidestopbutt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clilog.appendLine("NOP button pressed");
					// The query runs through AsyncEventDispatcher rather than on the Swing event
					// thread, so the window stays responsive while it waits.
					AsyncEventDispatcher.invokeLater(new Runnable() {
						@Override
						public void run() {
							sc.queryNE(BasicRequestSymbols.NOP);
						}
					});
				}
			});

			clientsidestopbutt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clilog.appendLine("clientside stop button pressed");
					// Called directly on the event thread; the following log line shows when it
					// returns.
					sc.stopSyncBurstReceiver();
					clilog.appendLine("sc.stopSyncBurstReceiver returned");
				}
			});

			forcethrowbutt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doforcethrow = forcethrowbutt.isSelected();
				}
			});
		}
	}

	private class IntegerBurstMaker extends BurstMaker {

		/**
		 * globalstart is inclusive and globalend exclusive; part offsets count from globalstart.
		 */
		int globalstart;
		int globalend;
		/**
		 * Set by each getReplyPart call and reported by linearContinueable.
		 */
		boolean islinearcontinuable;

		/**
		 * @param startx
		 *            inclusive
		 * @param endx
		 *            exclusive
		 */
		public IntegerBurstMaker(int startx, int endx) {

			globalstart = startx;
			globalend = endx;
		}

		@Override
		@SuppressWarnings("unchecked")
		public List getReplyPart(final int start, final int num)
				throws SQLException {
			List v = new ArrayList();

			// Example with start 0 and end 15: getReplyPart(10, 10) gives upperout min(20, 15) =
			// 15, returns 10 to 14 and sets the flag false, while getReplyPart(0, 10) returns 0 to
			// 9 and sets it true.
			final int upperout = Math.min(globalstart + start + num, globalend);
			islinearcontinuable = upperout < globalend;

			for (int counter = globalstart + start; counter < upperout;) {
				v.add(new Integer(counter++));
			}

			return v;
		}

		@Override
		public boolean linearContinueable() {
			return islinearcontinuable;
		}
	}

	/**
	 * Starts the SyncBurstReceiverDemo GUI demonstration
	 */
	public static void main(String[] args) {

		// The demo symbols are registered with ServerRequest and the parsers are loaded before the
		// server or the client is created.
		ServerRequest.addChatSymbolHolder(chatsymbols);

		ClassParsers.load();
		new SyncBurstReceiverDemo(args);
	}
}
