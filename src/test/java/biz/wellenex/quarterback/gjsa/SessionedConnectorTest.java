/*
 * Checks SessionedServerConnector and its session connectors against a real server. Each test gets
 * its own server process, with its home in a temporary folder, plus one unopened connector to it,
 * and both are shut down afterwards. Some tests open a connection directly, others in the
 * background through the "SESSION0" event. They go on to branch sessions, receive free-floating
 * messages and quit. Other tests watch the "DESASTER" and "BGCEXCEPTION" property events and drive
 * burst transfers. burstReceiverHandlerDispatches feeds BurstReceiverHandler envelopes by hand,
 * without any network.
 */
package biz.wellenex.quarterback.gjsa;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.wellenex.quarterback.gjsa.server.ServerProcess;
import biz.wellenex.quarterback.util.ThreadInterface;

class SessionedConnectorTest {

	@TempDir
	Path home;
	ServerProcess server;
	SessionedServerConnector ssc;

	@BeforeEach
	void start() throws Exception {
		server = new ServerProcess(home.toFile()).ready();
		// The factory only creates the connector; each test opens the connection in its own way.
		ssc = SessionedServerConnector.getSessionedServerConnector("localhost", server.port);
	}

	@AfterEach
	void stop() {
		ssc.closeConnection();
		server.stop();
	}

	SessionConnector openAsynchronously() throws Exception {
		final BlockingQueue events = new LinkedBlockingQueue();
		// The listener is attached before the background open starts, so the "SESSION0" event
		// cannot fire unseen; its new value is the session-0 connector.
		ssc.addPropertyChangeListener("SESSION0", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.add(e.getNewValue());
			}
		});
		ssc.openConnectionAsynchronously();
		// poll returns null after 20 seconds without an event, and the assertion below turns that
		// into a failure.
		SessionConnector s0 = (SessionConnector) events.poll(20, TimeUnit.SECONDS);
		assertNotNull(s0, "no SESSION0");
		return s0;
	}

	// session 0, a branched session, free-floating messages while idle, quit
	@Test
	void sessionsBranchAndQuit() throws Exception {
		SessionConnector s0 = openAsynchronously();
		assertEquals(0, s0.getSessionID());
		assertEquals(BasicReplySymbols.OK, s0.queryNE(BasicRequestSymbols.NOP).getReplyType());
		// Both requests travel in one envelope. The logging state lands on the newly opened
		// session: s1 may ask for the thread count below, while s0 still gets ERROR.
		ServerEnvelope se = s0.query(new ServerEnvelope(new ServerRequest[] {new ServerRequest(BasicRequestSymbols.OPENSESSION), new ServerRequest(BasicRequestSymbols.LOGGINGCONNECTIVE, "")}));
		assertEquals(BasicReplySymbols.OK, se.getLastReply().getReplyType());
		SessionConnector s1 = s0.getNewSessionConnector();
		assertNotNull(s1);
		assertEquals(1, s1.getSessionID());
		assertTrue(s1.queryNE(BasicRequestSymbols.GETTHREADCOUNT).getResult() instanceof Integer);
		assertEquals(BasicReplySymbols.ERROR, s0.queryNE(BasicRequestSymbols.GETTHREADCOUNT).getReplyType());

		ThreadInterface ff = new ThreadInterface();
		s1.setFreeFloatingInterface(ff);
		assertEquals(BasicReplySymbols.OK, s1.queryNE(BasicRequestSymbols.ADDTOCONNECTIONLOGGER).getReplyType());
		// consume blocks until a message arrives; the first one is expected to be the connection
		// state with the free-floating type 30.
		ServerEnvelope free = (ServerEnvelope) ff.consume();
		assertEquals(30, free.type);
		assertEquals(BasicReplySymbols.CONNECTIONSTATE, free.getFirstReply().getReplyType());
		SessionedServerConnector other = SessionedServerConnector.getSessionedServerConnector("localhost", server.port);
		other.openConnection();
		ServerReply opened;
		// Other free-floating messages may come first, so they are skipped until the
		// CONNECTIONOPENED for the second connection.
		do {
			opened = ((ServerEnvelope) ff.consume()).getFirstReply();
		} while (opened.getReplyType() != BasicReplySymbols.CONNECTIONOPENED);
		assertTrue(((Map) opened.getResult()).get("INITTIME") instanceof Long);
		other.closeConnection();

		// Quitting session 0 ends the whole connection. The loop waits at most 50 × 100 ms = 5 s
		// for the connector to notice.
		s0.quit();
		for (int i = 0; i < 50 && ssc.isConnected(); i++) Thread.sleep(100);
		assertFalse(ssc.isConnected());
		// queryNE on the dead connection returns a CONNECTIONERROR reply rather than throwing.
		assertEquals(BasicReplySymbols.CONNECTIONERROR, s1.queryNE(BasicRequestSymbols.NOP).getReplyType());

		// a normal quit never ends as a broken connection
		final List desasters = new CopyOnWriteArrayList();
		// Each round opens, enters the logging state, joins the connection logger and quits; any
		// "DESASTER" event from these 100 quits fails the test.
		for (int i = 0; i < 100; i++) {
			SessionedServerConnector c = SessionedServerConnector.getSessionedServerConnector("localhost", server.port);
			c.addPropertyChangeListener("DESASTER", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					desasters.add(e);
				}
			});
			SessionConnector s = c.openConnection();
			s.queryNE(BasicRequestSymbols.LOGGINGCONNECTIVE, "");
			s.queryNE(BasicRequestSymbols.ADDTOCONNECTIONLOGGER);
			s.quit();
		}
		// The pause gives late events from the last quits time to arrive before the count is
		// checked.
		Thread.sleep(500);
		assertEquals(0, desasters.size(), "quits ending in desaster");
	}

	// without a server the background opener reports its failures
	@Test
	void backgroundOpenerReportsFailures() throws Exception {
		// The port was free a moment ago and no server is started on it, so every background
		// attempt fails.
		SessionedServerConnector nowhere = SessionedServerConnector.getSessionedServerConnector("localhost", ServerProcess.freePort());
		final CountDownLatch failed = new CountDownLatch(1);
		nowhere.addPropertyChangeListener("BGCEXCEPTION", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				failed.countDown();
			}
		});
		nowhere.openConnectionAsynchronously();
		assertTrue(failed.await(10, TimeUnit.SECONDS));
		// Stops the background opener so it does not keep retrying after the test.
		nowhere.stopOpenConnectionAsynchronously(true);
	}

	// a connection that breaks fires DESASTER
	@Test
	void brokenConnectionFiresDesaster() throws Exception {
		SessionConnector s0 = ssc.openConnection();
		final CountDownLatch desaster = new CountDownLatch(1);
		ssc.addPropertyChangeListener("DESASTER", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				desaster.countDown();
			}
		});
		// The admin state comes first; the test then expects EXIT0 to end the server, breaking the
		// connection instead of closing it normally.
		assertEquals(BasicReplySymbols.OK, s0.queryNE(BasicRequestSymbols.ADMINCONNECTIVE, "").getReplyType());
		s0.queryNE(BasicRequestSymbols.EXIT0);
		assertTrue(desaster.await(20, TimeUnit.SECONDS));
		assertFalse(ssc.isConnected());
	}

	// a synchronous burst over a session connector
	@Test
	void synchronousBurstOverASession() throws Exception {
		final SessionConnector s0 = ssc.openConnection();
		s0.query(BasicRequestSymbols.ADMINCONNECTIVE, "");
		final List whole = (List) s0.query(BasicRequestSymbols.GETPROPERTYNAMES).getResult();
		final List collected = new ArrayList();
		final String[] end = new String[1];
		SyncBurstReceiver.runSynchronously(s0, new SyncBurstReceiver() {
			public ServerReply initBurst() throws java.io.IOException {
				// The three requests go in one round: part size 5, BURSTNEXT, then the request to
				// be answered as a burst. The third reply, index 2, is the one that starts the
				// burst.
				return s0.query(new ServerRequest[] {new ServerRequest(BasicRequestSymbols.SETSYNCBURSTSIZE, new Integer(5)), new ServerRequest(BasicRequestSymbols.BURSTNEXT), new ServerRequest(BasicRequestSymbols.GETPROPERTYNAMES)})[2];
			}

			public void handleBurstPart(List l) {
				assertTrue(l.size() <= 5);
				collected.addAll(l);
			}

			public void finishedCorrectly() {
				end[0] = "correctly";
			}
		});
		assertEquals("correctly", end[0]);
		// The parts joined in order must equal the list fetched in one piece beforehand.
		assertEquals(whole, collected);
	}

	// asynchronous burst replies are grouped by their sequence
	@Test
	void burstReceiverHandlerDispatches() throws Exception {
		BurstReceiverHandler brh = new BurstReceiverHandler();
		final List parts = new CopyOnWriteArrayList();
		// Three endings are awaited: the end of sequence 7, the error of 8 and the end of 9.
		final CountDownLatch ended = new CountDownLatch(3);
		BurstReceiver br = new BurstReceiver() {
			public void handleResultPart(int seq, List l) {
				parts.add(seq + ":" + l);
			}

			public void burstEnd(int seq) {
				parts.add(seq + ":end");
				ended.countDown();
			}

			public void burstError(int seq, Object error) {
				parts.add(seq + ":error " + error);
				ended.countDown();
			}
		};
		brh.setBurstReceiver(7, br);
		brh.setBurstReceiver(8, br);
		ThreadInterface ti = brh.getProducerInterface();
		// Envelopes are produced by hand with type 30 and a sequence number, standing in for what
		// a connector would deliver.
		ti.produce(new ServerEnvelope(30, 7, new ServerReply(BasicReplySymbols.BURSTPART, new ArrayList(Arrays.asList(new Object[] {"a", "b"})))));
		ti.produce(new ServerEnvelope(30, 8, new ServerReply(BasicReplySymbols.BURSTERROR, "error.sql")));
		ti.produce(new ServerEnvelope(30, 7, new ServerReply(BasicReplySymbols.BURSTEND)));
		// another reply first, then a whole burst before its receiver is set
		ti.produce(new ServerEnvelope(30, 9, new ServerReply(BasicReplySymbols.OK)));
		ti.produce(new ServerEnvelope(30, 9, new ServerReply(BasicReplySymbols.BURSTPART, new ArrayList(Arrays.asList(new Object[] {"c"})))));
		ti.produce(new ServerEnvelope(30, 9, new ServerReply(BasicReplySymbols.BURSTEND)));
		// The pause lets the handler take in all of sequence 9 before its receiver exists. The
		// parts of 9 are still expected, in order, once the receiver is set.
		Thread.sleep(300);
		brh.setBurstReceiver(9, br);
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		assertTrue(parts.indexOf("9:[c]") >= 0 && parts.indexOf("9:[c]") < parts.indexOf("9:end"), parts.toString());
		assertTrue(parts.contains("8:error error.sql"), parts.toString());
		assertTrue(parts.indexOf("7:[a, b]") < parts.indexOf("7:end"), parts.toString());
	}

	// free-floating replies reach the receivers of their type
	@Test
	void freeFloatingHandlerDispatches() throws Exception {
		SessionConnector s0 = ssc.openConnection();
		DefaultFreeFloatingHandler dffh = new DefaultFreeFloatingHandler();
		dffh.start();
		// The handler is started before it is attached, so it is running when messages come in
		// from s0.
		dffh.attachToServerConnector(s0);
		final BlockingQueue got = new LinkedBlockingQueue();
		dffh.addFreeFloatingReceiver(BasicReplySymbols.CONNECTIONSTATE, new FreeFloatingReceiver() {
			public void handleFreeFloatingMessage(int message, Object data) {
				// Each message is recorded as its number and the map's ID, which gives a single
				// string to compare.
				got.add(message + " " + ((Map) data).get("ID"));
			}
		});
		assertEquals(BasicReplySymbols.OK, s0.queryNE(BasicRequestSymbols.LOGGINGCONNECTIVE, "").getReplyType());
		assertEquals(BasicReplySymbols.OK, s0.queryNE(BasicRequestSymbols.ADDTOCONNECTIONLOGGER).getReplyType());
		assertEquals("230 1", got.poll(10, TimeUnit.SECONDS));
	}
}
