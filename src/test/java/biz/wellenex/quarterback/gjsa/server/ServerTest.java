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
		assertEquals(40, sc.query(340, "wrong").getReplyType());
		assertEquals(20, sc.query(340, "secret").getReplyType());
		List names = (List) sc.query(500).getResult();
		assertEquals("PORT", names.get(0));
		assertEquals("I", names.get(1));
		assertEquals(20, sc.query(530, "CONNECTIONLESSNONAUTHTIMEOUT", new Integer(55)).getReplyType());
		assertEquals(20, sc.query(530, "LOGGINGPASSWORD", "lpw").getReplyType());
		assertEquals(new Integer(55), ((Map) sc.query(510).getResult()).get("CONNECTIONLESSNONAUTHTIMEOUT"));
		assertEquals(20, sc.query(540).getReplyType());
		String saved = new String(Files.readAllBytes(savefile.toPath()));
		assertTrue(saved.indexOf("CONNECTIONLESSNONAUTHTIMEOUT=55") >= 0, saved);
		assertTrue(saved.indexOf("LOGGINGPASSWORD@E") >= 0, saved);
		final CountDownLatch desaster = new CountDownLatch(1);
		sc.addConnectionDesasterListener(new ConnectionDesasterListener() {
			public void connectionDesaster() {
				desaster.countDown();
			}
		});
		sc.queryNE(550);
		assertTrue(server.ended(20));
		assertTrue(desaster.await(10, TimeUnit.SECONDS));

		// the saved settings, with the encrypted password, are read at the next start
		server = new ServerProcess(home.toFile(), "--propertyfile", savefile.getPath()).ready();
		assertEquals(40, connect().query(350, "wrong").getReplyType());
		assertEquals(20, connect().query(350, "lpw").getReplyType());
	}

	// the legacy connector in object mode
	@Test
	void legacyConnectorInObjectMode() throws Exception {
		int addport = ServerProcess.freePort();
		File savefile = new File(home.toFile(), "object.properties");
		FileOutputStream fos = new FileOutputStream(savefile);
		fos.write(("STARTOBJECTMODE=true\nMINADDPORT=" + addport + "\nMAXADDPORT=" + (addport + 20) + "\n").getBytes());
		fos.close();
		server = new ServerProcess(home.toFile(), "--propertyfile", savefile.getPath()).ready();
		server.waitFor("JAVAOBJECT-Listener");
		LegacyServerConnector sc = new LegacyServerConnector("localhost", server.port, "BasicRequestSymbols",
			BasicRequestSymbols.instance.getSymbolSetVersionV());
		connectors.add(sc);
		assertTrue(sc.isObjectConnection());
		assertEquals(20, sc.query(340, "").getReplyType());
		assertTrue(sc.query(510).getResult() instanceof Map);
		// a class that no request carries is not made from what the client sends
		final LegacyServerConnector objsc = sc;
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(20), new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				assertNotEquals(20, objsc.queryNE(100, new File("x")).getReplyType());
			}
		});
		server.waitFor("InvalidClassException");
	}

	// a synchronous burst over the legacy connector
	@Test
	void synchronousBurst() throws Exception {
		server = new ServerProcess(home.toFile()).ready();
		final ServerConnector sc = connect();
		sc.query(340, "");
		final List whole = (List) sc.query(500).getResult();
		assertEquals(20, sc.query(235, new Integer(4)).getReplyType());
		assertEquals(20, sc.query(260).getReplyType());
		final List parts = new ArrayList(), collected = new ArrayList();
		final String[] end = new String[1];
		SyncBurstReceiver.runSynchronously(sc, new SyncBurstReceiver() {
			public ServerReply initBurst() throws java.io.IOException {
				return sc.query(500);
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
		assertEquals(whole.size() / 4 + (whole.size() % 4 > 0 ? 1 : 0), parts.size());
	}

	// sessions, states and the logging state
	@Test
	void sessionsStatesAndLogging() throws Exception {
		server = new ServerProcess(home.toFile()).ready();
		ServerConnector sc = connect();
		ServerEnvelope se = sc.query(new ServerEnvelope(new ServerRequest[] {new ServerRequest(80), new ServerRequest(350, "")}));
		assertEquals(1, se.getSession());
		assertEquals(new Integer(1), se.getFirstReply().getResult());
		assertEquals(20, se.getLastReply().getReplyType());
		ServerEnvelope count = new ServerEnvelope(new ServerRequest(470));
		count.setSession(1);
		assertTrue(sc.query(count).getFirstReply().getResult() instanceof Integer);
		assertEquals(70, sc.query(470).getReplyType());
		assertEquals(20, sc.query(350, "").getReplyType());
		assertEquals(20, sc.query(470).getReplyType());
		assertEquals(20, sc.query(20).getReplyType());
		assertEquals(70, sc.query(470).getReplyType());

		ThreadInterface ff = new ThreadInterface();
		sc.setFreeFloatingInterface(ff);
		assertEquals(20, sc.query(350, "").getReplyType());
		ServerConnector other = connect();
		assertEquals(20, sc.query(420).getReplyType());
		Map first = nextFreeFloating(ff, 230), second = nextFreeFloating(ff, 230);
		assertEquals(Boolean.TRUE, first.containsKey("LOGGEDIN") ? first.get("LOGGEDIN") : second.get("LOGGEDIN"));
		assertEquals(1, (first.containsKey("LOGGEDIN") ? 1 : 0) + (second.containsKey("LOGGEDIN") ? 1 : 0));
		connect();
		Map opened = nextFreeFloating(ff, 200);
		assertEquals(20, sc.query(480, opened.get("ID")).getReplyType());
		assertEquals(opened.get("ID"), nextFreeFloating(ff, 210).get("ID"));
		assertEquals(70, sc.query(480, new Integer(999)).getReplyType());
		other.close();
	}

	static Map nextFreeFloating(ThreadInterface ff, int type) throws Exception {
		for (int i = 0; i < 50; i++) {
			ServerReply sr = ((ServerEnvelope) ff.consume()).getFirstReply();
			if (sr.getReplyType() == type) return (Map) sr.getResult();
		}
		fail("no free-floating " + type);
		return null;
	}

	// the error replies the clients rely on
	@Test
	void errorReplies() throws Exception {
		server = new ServerProcess(home.toFile(), "--adminpassword", "secret").ready();
		ServerConnector sc = connect();
		ServerReply sr = sc.query(530, "PORT", new Integer(1));
		assertEquals(70, sr.getReplyType());
		assertEquals("error.commandcouldnotbehandled", sr.getResult());
		assertEquals(20, sc.query(340, "secret").getReplyType());
		assertEquals(70, sc.query(530, "NOSUCHPROPERTY", new Integer(1)).getReplyType());
		sr = sc.query(530, "PORT", "not a number");
		assertEquals(70, sr.getReplyType());
		assertTrue(String.valueOf(sr.getResult()).startsWith("error."), String.valueOf(sr.getResult()));
		assertEquals(70, sc.query(530, "PORT").getReplyType());
		assertEquals(20, sc.query(100).getReplyType());
		// the password given at the start opens the logging state too
		assertEquals(20, connect().query(350, "secret").getReplyType());
		// an admin message carries its parameters
		ThreadInterface ff = new ThreadInterface();
		sc.setFreeFloatingInterface(ff);
		assertEquals(20, sc.query(432).getReplyType());
		Map params = new java.util.HashMap();
		params.put("A", "b");
		assertEquals(20, sc.query(482, "NOTE", params).getReplyType());
		assertEquals("b", nextFreeFloating(ff, 191).get("A"));
	}
}
