/*
 * Checks the server process through the legacy connector: start-up, argument handling,
 * administration, saved properties, object mode, bursts, session states, free-floating messages
 * and error replies. Each test starts its own ServerProcess with its home in a temporary folder.
 * connect opens a legacy connector and records it, so the after-test step closes every connector
 * and then stops the server. Tests that restart the server replace the field, and only the last
 * process is stopped there.
 */
package biz.wellenex.quarterback.gjsa.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.ConnectionDesasterListener;
import biz.wellenex.quarterback.gjsa.LegacyServerConnector;
import biz.wellenex.quarterback.gjsa.ServerConnector;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.SyncBurstReceiver;
import biz.wellenex.quarterback.util.ThreadInterface;

class ServerTest {

	@TempDir
	Path home;
	ServerProcess server;
	/**
	 * Connectors opened through connect are kept here until the after-test step closes them.
	 */
	List connectors = new ArrayList();

	@AfterEach
	void stop() {
		for (Iterator it = connectors.iterator(); it.hasNext();)
			((ServerConnector) it.next()).close();
		if (server != null) server.stop();
	}

	ServerConnector connect() throws Exception {
		ServerConnector sc = ServerConnector.openLegacyServerConnector("localhost", server.port);
		connectors.add(sc);
		return sc;
	}

	// the server boots; an unknown argument shows the help and ends it
	@Test
	void serverBootsAndRejectsUnknownArguments() throws Exception {
		server = new ServerProcess(home.toFile()).ready();
		assertTrue(server.output().indexOf("*** GJSA Server v1.0.0 booting. ***") >= 0);
		ServerProcess bogus = new ServerProcess(home.toFile(), "--bogus");
		// The unknown argument must end the process within 20 seconds. The output must then list
		// the real options, with "--adminpassword" among them, and not the generic help text.
		assertTrue(bogus.ended(20), "the server loops on an unknown argument");
		bogus.waitFor("--adminpassword");
		assertEquals(-1, bogus.output().indexOf("Generic help text."));
	}

	// the legacy connector in text mode administers the server
	@Test
	void legacyConnectorAdministersTheServer() throws Exception {
		File savefile = new File(home.toFile(), "server.properties");
		server = new ServerProcess(home.toFile(), "--adminpassword", "secret", "--propertyfile", savefile.getPath()).ready();
		ServerConnector sc = connect();
		// With an admin password given at start, a wrong one gets REJECT, not ERROR.
		assertEquals(BasicReplySymbols.REJECT, sc.query(BasicRequestSymbols.ADMINCONNECTIVE, "wrong").getReplyType());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.ADMINCONNECTIVE, "secret").getReplyType());
		List names = (List) sc.query(BasicRequestSymbols.GETPROPERTYNAMES).getResult();
		// The property names come back in a fixed order, starting with PORT and then I.
		assertEquals("PORT", names.get(0));
		assertEquals("I", names.get(1));
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.SETPROPERTY, "CONNECTIONLESSNONAUTHTIMEOUT", new Integer(55)).getReplyType());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.SETPROPERTY, "LOGGINGPASSWORD", "lpw").getReplyType());
		assertEquals(new Integer(55), ((Map) sc.query(BasicRequestSymbols.GETPROPERTIES).getResult()).get("CONNECTIONLESSNONAUTHTIMEOUT"));
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.SAVEPROPERTIES).getReplyType());
		String saved = new String(Files.readAllBytes(savefile.toPath()));
		assertTrue(saved.indexOf("CONNECTIONLESSNONAUTHTIMEOUT=55") >= 0, saved);
		// The saved logging password carries the "@E" marker instead of plain
		// "LOGGINGPASSWORD=lpw".
		assertTrue(saved.indexOf("LOGGINGPASSWORD@E") >= 0, saved);
		final CountDownLatch desaster = new CountDownLatch(1);
		sc.addConnectionDesasterListener(new ConnectionDesasterListener() {
			public void connectionDesaster() {
				desaster.countDown();
			}
		});
		// EXIT0 ends the server, so the process must end and the connector must report the lost
		// connection to the listener.
		sc.queryNE(BasicRequestSymbols.EXIT0);
		assertTrue(server.ended(20));
		assertTrue(desaster.await(10, TimeUnit.SECONDS));

		// the saved settings, with the encrypted password, are read at the next start
		server = new ServerProcess(home.toFile(), "--propertyfile", savefile.getPath()).ready();
		assertEquals(BasicReplySymbols.REJECT, connect().query(BasicRequestSymbols.LOGGINGCONNECTIVE, "wrong").getReplyType());
		assertEquals(BasicReplySymbols.OK, connect().query(BasicRequestSymbols.LOGGINGCONNECTIVE, "lpw").getReplyType());
	}

	// the legacy connector in object mode
	@Test
	void legacyConnectorInObjectMode() throws Exception {
		int addport = ServerProcess.freePort();
		File savefile = new File(home.toFile(), "object.properties");
		FileOutputStream fos = new FileOutputStream(savefile);
		// The file switches the server to object mode and gives it a range of 21 additional ports,
		// from addport to addport + 20.
		fos.write(("STARTOBJECTMODE=true\nMINADDPORT=" + addport + "\nMAXADDPORT=" + (addport + 20) + "\n").getBytes());
		fos.close();
		server = new ServerProcess(home.toFile(), "--propertyfile", savefile.getPath()).ready();
		// Besides the usual ready line, the object listener must be up before the connector tries
		// object mode.
		server.waitFor("JAVAOBJECT-Listener");
		LegacyServerConnector sc = new LegacyServerConnector("localhost", server.port, "BasicRequestSymbols",
			BasicRequestSymbols.instance.getSymbolSetVersionV());
		connectors.add(sc);
		assertTrue(sc.isObjectConnection());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.ADMINCONNECTIVE, "").getReplyType());
		assertTrue(sc.query(BasicRequestSymbols.GETPROPERTIES).getResult() instanceof Map);
		// a class that no request carries is not made from what the client sends
		final LegacyServerConnector objsc = sc;
		// The preemptive timeout turns a reply that never comes into a failure after 20 seconds
		// instead of a hung test.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				// A java.io.File is sent as the parameter of NOP; the reply must be anything but
				// OK.
				assertNotEquals(BasicReplySymbols.OK, objsc.queryNE(BasicRequestSymbols.NOP, new File("x")).getReplyType());
			}
		});
		// The server's output must name InvalidClassException, the java.io exception about the
		// class it was sent.
		server.waitFor("InvalidClassException");
	}

	// a synchronous burst over the legacy connector
	@Test
	void synchronousBurst() throws Exception {
		server = new ServerProcess(home.toFile()).ready();
		final ServerConnector sc = connect();
		sc.query(BasicRequestSymbols.ADMINCONNECTIVE, "");
		final List whole = (List) sc.query(BasicRequestSymbols.GETPROPERTYNAMES).getResult();
		// Part size 4 and BURSTNEXT are sent as separate queries before the burst, unlike the
		// single envelope in the session test; the GETPROPERTYNAMES in initBurst is then answered
		// in parts.
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.SETSYNCBURSTSIZE, new Integer(4)).getReplyType());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.BURSTNEXT).getReplyType());
		final List parts = new ArrayList(), collected = new ArrayList();
		final String[] end = new String[1];
		SyncBurstReceiver.runSynchronously(sc, new SyncBurstReceiver() {
			public ServerReply initBurst() throws java.io.IOException {
				return sc.query(BasicRequestSymbols.GETPROPERTYNAMES);
			}

			public void handleBurstPart(List l) {
				parts.add(new Integer(l.size()));
				collected.addAll(l);
			}

			public void finishedCorrectly() {
				end[0] = "correctly";
			}

			public void finishedWithError(ServerReply sr) {
				end[0] = "error " + sr;
			}
		});
		assertEquals("correctly", end[0]);
		assertEquals(whole, collected);
		assertEquals(new Integer(4), parts.get(0));
		// The part count is the size divided by 4, rounded up: 10 names give 10 / 4 + 1 = 3 parts
		// of 4, 4 and 2.
		assertEquals(whole.size() / 4 + (whole.size() % 4 > 0 ? 1 : 0), parts.size());
	}

	// sessions, states and the logging state
	@Test
	void sessionsStatesAndLogging() throws Exception {
		server = new ServerProcess(home.toFile()).ready();
		ServerConnector sc = connect();
		// OPENSESSION answers with the new session's number, 1, and the envelope carries that
		// session. The following LOGGINGCONNECTIVE applies to session 1.
		ServerEnvelope se = sc.query(new ServerEnvelope(new ServerRequest[] {new ServerRequest(BasicRequestSymbols.OPENSESSION), new ServerRequest(BasicRequestSymbols.LOGGINGCONNECTIVE, "")}));
		assertEquals(1, se.getSession());
		assertEquals(new Integer(1), se.getFirstReply().getResult());
		assertEquals(BasicReplySymbols.OK, se.getLastReply().getReplyType());
		ServerEnvelope count = new ServerEnvelope(new ServerRequest(BasicRequestSymbols.GETTHREADCOUNT));
		count.setSession(1);
		assertTrue(sc.query(count).getFirstReply().getResult() instanceof Integer);
		// Session 0 is not in the logging state yet, so the thread count is refused there.
		assertEquals(BasicReplySymbols.ERROR, sc.query(BasicRequestSymbols.GETTHREADCOUNT).getReplyType());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.LOGGINGCONNECTIVE, "").getReplyType());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.GETTHREADCOUNT).getReplyType());
		// Leaving the state takes session 0 back to where GETTHREADCOUNT is refused.
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.LEAVESTATE).getReplyType());
		assertEquals(BasicReplySymbols.ERROR, sc.query(BasicRequestSymbols.GETTHREADCOUNT).getReplyType());

		ThreadInterface ff = new ThreadInterface();
		sc.setFreeFloatingInterface(ff);
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.LOGGINGCONNECTIVE, "").getReplyType());
		// The second connection is opened before joining the logger, so the logger's state
		// messages are expected to include it.
		ServerConnector other = connect();
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.ADDTOCONNECTIONLOGGER).getReplyType());
		// Two connection-state messages are read. Their order is not fixed, so the checks accept
		// either order, as long as exactly one of them has LOGGEDIN set to TRUE.
		Map first = nextFreeFloating(ff, BasicReplySymbols.CONNECTIONSTATE), second = nextFreeFloating(ff, BasicReplySymbols.CONNECTIONSTATE);
		assertEquals(Boolean.TRUE, first.containsKey("LOGGEDIN") ? first.get("LOGGEDIN") : second.get("LOGGEDIN"));
		assertEquals(1, (first.containsKey("LOGGEDIN") ? 1 : 0) + (second.containsKey("LOGGEDIN") ? 1 : 0));
		// This third connection is recorded in connectors as well, so it is closed after the test
		// even though it is killed here.
		connect();
		Map opened = nextFreeFloating(ff, BasicReplySymbols.CONNECTIONOPENED);
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.KILLCONNECTION, opened.get("ID")).getReplyType());
		assertEquals(opened.get("ID"), nextFreeFloating(ff, BasicReplySymbols.CONNECTIONCLOSED).get("ID"));
		// An ID that matches no connection gets ERROR.
		assertEquals(BasicReplySymbols.ERROR, sc.query(BasicRequestSymbols.KILLCONNECTION, new Integer(999)).getReplyType());
		other.close();
	}

	static Map nextFreeFloating(ThreadInterface ff, int type) throws Exception {
		for (int i = 0; i < 50; i++) {
			// consume blocks for each message; messages of other types are read and dropped.
			ServerReply sr = ((ServerEnvelope) ff.consume()).getFirstReply();
			if (sr.getReplyType() == type) return (Map) sr.getResult();
		}
		// fail throws, so the return below is never reached; it is there only because the method
		// must return a value.
		fail("no free-floating " + type);
		return null;
	}

	// the error replies the clients rely on
	@Test
	void errorReplies() throws Exception {
		server = new ServerProcess(home.toFile(), "--adminpassword", "secret").ready();
		ServerConnector sc = connect();
		// Before the admin state, setting a property is refused with the error key shown.
		ServerReply sr = sc.query(BasicRequestSymbols.SETPROPERTY, "PORT", new Integer(1));
		assertEquals(BasicReplySymbols.ERROR, sr.getReplyType());
		assertEquals("error.commandcouldnotbehandled", sr.getResult());
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.ADMINCONNECTIVE, "secret").getReplyType());
		assertEquals(BasicReplySymbols.ERROR, sc.query(BasicRequestSymbols.SETPROPERTY, "NOSUCHPROPERTY", new Integer(1)).getReplyType());
		sr = sc.query(BasicRequestSymbols.SETPROPERTY, "PORT", "not a number");
		assertEquals(BasicReplySymbols.ERROR, sr.getReplyType());
		// A value of the wrong type for PORT gets ERROR, with a result that begins with "error.".
		assertTrue(String.valueOf(sr.getResult()).startsWith("error."), String.valueOf(sr.getResult()));
		assertEquals(BasicReplySymbols.ERROR, sc.query(BasicRequestSymbols.SETPROPERTY, "PORT").getReplyType());
		// After the refused requests the connection still answers normally.
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.NOP).getReplyType());
		// the password given at the start opens the logging state too
		assertEquals(BasicReplySymbols.OK, connect().query(BasicRequestSymbols.LOGGINGCONNECTIVE, "secret").getReplyType());
		// an admin message carries its parameters
		ThreadInterface ff = new ThreadInterface();
		sc.setFreeFloatingInterface(ff);
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.ADDTOADMINMESSAGELOGGER).getReplyType());
		Map params = new java.util.HashMap();
		params.put("A", "b");
		// The parameter map given with the message must come back unchanged in the ADMINMESSAGE
		// received by the logger.
		assertEquals(BasicReplySymbols.OK, sc.query(BasicRequestSymbols.SENDADMINMESSAGE, "NOTE", params).getReplyType());
		assertEquals("b", nextFreeFloating(ff, BasicReplySymbols.ADMINMESSAGE).get("A"));
	}
}
