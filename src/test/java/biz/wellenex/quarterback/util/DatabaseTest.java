/*
 * Integration tests for the database utilities, run against a live MariaDB reached through the URL
 * in the environment and skipped when that URL is unset. connect and close open and release one
 * connection and statement per test. The tests use them to exercise sequences, stored properties,
 * row locks, the dialect helpers, the idle-connection toggler and the transaction logger. One test
 * starts the logger demo as a child JVM, drives it through its standard input and then checks the
 * status lines it printed.
 */
package biz.wellenex.quarterback.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import biz.wellenex.quarterback.gjsa.TransactionLogger;

/** Runs against the MariaDB named by QUARTERBACK_JDBC_URL, with the schema of schema.sql loaded. */
class DatabaseTest {

	/**
	 * Read once when the class loads; a null value makes every test skip in connect instead of
	 * failing.
	 */
	static final String URL = System.getenv("QUARTERBACK_JDBC_URL");
	Connection conn;
	Statement stmt;

	@BeforeEach
	void connect() throws Exception {
		// An assumption failure marks the test as skipped, so conn stays null and close must check
		// for that.
		Assumptions.assumeTrue(URL != null, "QUARTERBACK_JDBC_URL is not set");
		conn = DriverManager.getConnection(URL);
		stmt = conn.createStatement();
	}

	@AfterEach
	void close() throws Exception {
		// Null when the assumption above aborted the test before a connection was opened.
		if (conn != null) conn.close();
	}

	// the demo's receivers follow the producer, a re-added one catches up, q quits
	@Test
	void transactionLoggerDemo() throws Exception {
		// Runs the demo in its own JVM with this test's classpath, and merges stderr into stdout
		// so that one reader sees every line.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"biz.wellenex.qdemo.gjsa.TransactionLoggerDemo", "org.mariadb.jdbc.Driver", URL, "--init").redirectErrorStream(true).start();
		final StringBuffer out = new StringBuffer();
		final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Drains the child's output on its own thread while the test writes commands, so the child
		// never blocks on a full pipe.
		Thread reader = new Thread() {
			public void run() {
				try {
					for (int c; (c = br.read()) >= 0;)
						synchronized (out) {
							out.append((char) c);
						}
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		OutputStream os = p.getOutputStream();
		// The pauses let the producer run between commands: first r3, then a3, then q, which must
		// end the process with exit status 0.
		Thread.sleep(2000);
		os.write("r3\n".getBytes());
		os.flush();
		Thread.sleep(2000);
		os.write("a3\n".getBytes());
		os.flush();
		Thread.sleep(2500);
		os.write("q\n".getBytes());
		os.flush();
		assertEquals(0, p.waitFor());
		// Bounded so that a reader stuck after the child exits cannot hang the test.
		reader.join(5000);
		String[] lines = out.toString().split("[\r\n]+");
		boolean removed = false;
		String last = null;
		for (int i = 0; i < lines.length; i++) {
			// Only status lines starting with P: count; removed becomes true once any of them
			// shows a star, and last keeps the final one.
			if (!lines[i].startsWith("P:")) continue;
			removed |= lines[i].indexOf("*") > 0;
			last = lines[i];
		}
		assertTrue(removed, out.toString());
		assertNotNull(last, out.toString());
		// After the markers are stripped, splitting on non-digits leaves the produced count
		// followed by ten receiver counts; an empty leading part is skipped below.
		String[] parts = last.replace("*", "").replace(">", "").split("[^0-9]+");
		List numbers = new ArrayList();
		for (int i = 0; i < parts.length; i++)
			if (parts[i].length() > 0) numbers.add(new Integer(parts[i]));
		int produced = ((Integer) numbers.get(0)).intValue();
		assertTrue(produced > 5, last);
		assertEquals(11, numbers.size(), last);
		// Each receiver may trail by at most 3; with 40 produced, every count must be at least 37.
		for (int i = 1; i < numbers.size(); i++)
			assertTrue(((Integer) numbers.get(i)).intValue() >= produced - 3, "receiver " + (i - 1) + " lags: " + last);
	}

	// a late receiver first gets the stored rows, then the live ones, in order
	@Test
	void transactionLoggerReplaysStoredRows() throws Exception {
		// The table is emptied and its sequence recreated, so the expected maximum nr below does
		// not depend on earlier runs.
		stmt.executeUpdate("create table if not exists transltest (nr int not null primary key, content text not null)");
		stmt.executeUpdate("delete from transltest");
		Sequencer.drop(stmt, "transltest");
		Sequencer.checkIntegrity(stmt);
		Sequencer.create(stmt, "transltest");
		// Creating the sequence a second time must not disturb numbering; the four logged rows
		// still end at nr 4.
		Sequencer.create(stmt, "transltest");
		TransactionLogger tl = new TransactionLogger(conn, "transltest");
		tl.logObject("one");
		// Quote and backslash check that the stored row is escaped and read back unchanged.
		tl.logObject("two 'quoted' \\ back");
		tl.logObject("three");
		// Waits up to 5 s for the logger's queue to drain, so all three rows are stored before the
		// late receiver joins.
		for (int i = 0; i < 50 && !tl.nothingToHandle(); i++) Thread.sleep(100);
		Thread.sleep(300);
		final List got = new CopyOnWriteArrayList();
		// Added with 1 while rows 1 to 3 exist, the receiver is expected to get rows 2 and 3 from
		// storage and then the live four.
		tl.addReceiver(new LoggingReceiver() {
			public void handleLogObject(Logger source, Object o) {
				got.add(o);
			}
		}, 1);
		for (int i = 0; i < 50 && got.size() < 2; i++) Thread.sleep(100);
		tl.logObject("four");
		for (int i = 0; i < 50 && got.size() < 3; i++) Thread.sleep(100);
		assertEquals(Arrays.asList(new Object[] {"two 'quoted' \\ back", "three", "four"}), got);
		ResultSet rs = stmt.executeQuery("select max(nr) from transltest");
		rs.next();
		assertEquals(4, rs.getInt(1));

		// without its sequence the logger still hands the objects on
		TransactionLogger nosequence = new TransactionLogger(conn, "nosequence");
		final List direct = new CopyOnWriteArrayList();
		nosequence.addReceiver(new LoggingReceiver() {
			public void handleLogObject(Logger source, Object o) {
				direct.add(o);
			}
		}, -1);
		nosequence.logObject("five");
		for (int i = 0; i < 50 && direct.isEmpty(); i++) Thread.sleep(100);
		assertEquals("[five]", direct.toString());
	}

	@Test
	void sequencesCountFromOneAndPersist() throws Exception {
		// Dropped first so numbering starts at 1 whatever an earlier run left behind.
		Sequencer.drop(stmt, "seqtest");
		Sequencer.create(stmt, "seqtest");
		assertEquals(1, Sequencer.getNext(stmt, "seqtest"));
		assertEquals(2, Sequencer.getNext(stmt, "seqtest"));
		// Create on an existing sequence keeps its counter, so the next value is 3 and not 1.
		Sequencer.create(stmt, "seqtest");
		assertEquals(3, Sequencer.getNext(stmt, "seqtest"));
		Sequencer.drop(stmt, "seqtest");
		// Once the sequence is dropped, asking for its next value must raise an SQLException.
		assertThrows(java.sql.SQLException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				Sequencer.getNext(stmt, "seqtest");
			}
		});
	}

	// properties stored in the database
	@Test
	void propertiesStorer() throws Exception {
		Properties p = new Properties();
		p.setProperty("a", "1");
		p.setProperty("b", "it's");
		// The apostrophe checks quoting; the second store must also remove the deleted key a, not
		// merely add keys.
		PropertiesStorer.storeProperties(stmt, "test", null, p);
		assertEquals(p, PropertiesStorer.loadProperties(stmt, "test", null));
		p.remove("a");
		PropertiesStorer.storeProperties(stmt, "test", null, p);
		assertEquals(p, PropertiesStorer.loadProperties(stmt, "test", null));
		PropertiesStorer.dropProperties(stmt, "test");
		assertTrue(PropertiesStorer.loadProperties(stmt, "test", null).isEmpty());
	}

	// a held row lock blocks a second one; the dialect after init; the wakeup toggler
	@Test
	void rowLockDialectAndWakeup() throws Exception {
		RowLock.checkIntegrity(stmt);
		// conn holds row 1, so the other connection's non-waiting attempt on row 1 fails at once,
		// while row 2 is free.
		RowLock.lock(stmt, "locktest", 1);
		Connection other = DriverManager.getConnection(URL);
		final Statement otherstmt = other.createStatement();
		assertThrows(ConcurrentModificationException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				RowLock.lock(otherstmt, "locktest", 1, false);
			}
		});
		RowLock.lock(otherstmt, "locktest", 2, false);
		RowLock.unlock(stmt, "locktest", 1);
		RowLock.lock(otherstmt, "locktest", 1, false);
		RowLock.unlock(otherstmt, "locktest", 1);
		RowLock.unlock(otherstmt, "locktest", 2);
		// another error than a held lock is thrown, not waited on
		final Statement closed = DriverManager.getConnection(URL).createStatement();
		closed.getConnection().close();
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), new org.junit.jupiter.api.function.Executable() {
			public void execute() throws Throwable {
				assertThrows(java.sql.SQLException.class, new org.junit.jupiter.api.function.Executable() {
					public void execute() throws Throwable {
						RowLock.lock(closed, "locktest", 3);
					}
				});
			}
		});

		// With this driver name the helpers must use now() and backslash-escape both the quote and
		// the backslash.
		DBAbstractor.init("com.mysql.jdbc.Driver");
		assertEquals("now()", DBAbstractor.nowLiteral());
		EDate now = DBAbstractor.getNow(stmt);
		// The database clock may differ from the local one by at most two minutes.
		assertTrue(Math.abs(now.toEpoch() - System.currentTimeMillis()) < 120000, now.toString());
		assertEquals("it\\'s \\\\", DBAbstractor.escBinary("it's \\"));

		// the toggler touches the idle connection every 10 s
		ResultSet rs = other.createStatement().executeQuery("select connection_id()");
		rs.next();
		long id = rs.getLong(1);
		DBWakeupToggler.attach(other, 10000);
		// Without the toggler the connection would be idle about 13 s here; below 10 shows that it
		// was touched.
		Thread.sleep(13000);
		java.sql.PreparedStatement idle = conn.prepareStatement("select time from information_schema.processlist where id=?");
		idle.setLong(1, id);
		rs = idle.executeQuery();
		assertTrue(rs.next());
		assertTrue(rs.getInt(1) < 10, "idle for " + rs.getInt(1) + " s");
		// Detached before closing so that the toggler does not touch a closed connection.
		DBWakeupToggler.remove(other);
		other.close();
	}
}
