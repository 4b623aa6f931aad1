/*
 * Unit tests for the utility package, each building small inputs and asserting the observable
 * results. Loggers, the async dispatcher and the updatable logger deliver on other threads, so
 * those tests wait on latches or poll with short sleeps before asserting. The date, range and
 * value-history tests use fixed dates around the 2020 leap day, and the two helpers at the top and
 * middle build maps and January ranges. The remaining tests make round trips through CSV,
 * properties, XML, Base64, recoding streams and custom charsets, and check the logic expressions
 * both by evaluation and by their SQL text.
 */
package biz.wellenex.quarterback.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import biz.wellenex.quarterback.swing.TableHeaderConfigurator;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.EqualsExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanExpr;
import biz.wellenex.quarterback.util.logic.InExpr;
import biz.wellenex.quarterback.util.logic.LessThanOrEqualsExpr;
import biz.wellenex.quarterback.util.logic.LikeExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

class UtilTest {

	/**
	 * Takes alternating keys and values; LinkedHashMap keeps insertion order, and an odd count
	 * runs past the array end.
	 */
	static Map map(Object... kv) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static void await(CountDownLatch l) throws InterruptedException {
		// Fails the test after 10 s instead of letting a lost delivery hang it.
		assertTrue(l.await(10, TimeUnit.SECONDS), "timed out");
	}

	// a logger hands each object to the receivers whose filter holds
	@Test
	void loggerFansOutThroughFilters() throws Exception {
		Logger logger = new Logger();
		final List all = new CopyOnWriteArrayList(), big = new CopyOnWriteArrayList();
		// Only the unfiltered receiver counts down, so the sleep after the await gives the
		// filtered one time to finish.
		final CountDownLatch done = new CountDownLatch(3);
		logger.addReceiver(new LoggingReceiver() {
			public void handleLogObject(Logger source, Object o) {
				all.add(o);
				done.countDown();
			}
		}, ConstantExpr.TRUE);
		logger.addReceiver(new LoggingReceiver() {
			public void handleLogObject(Logger source, Object o) {
				big.add(o);
			}
		}, new GreaterThanExpr("LEVEL", 3));
		// Long 5 and Integer 7 pass the greater-than-3 filter while Integer 1 does not, so big
		// ends with 2 of the 3 objects.
		logger.logObject(map("LEVEL", new Integer(1)));
		logger.logObject(map("LEVEL", new Long(5)));
		logger.logObject(map("LEVEL", new Integer(7)));
		await(done);
		Thread.sleep(200);
		assertEquals(3, all.size());
		assertEquals(2, big.size());
	}

	// the log file writer appends stamped lines to its file
	@Test
	void logFileWriterWritesTheFile(@TempDir Path dir) throws Exception {
		File f = dir.resolve("test.log").toFile();
		LogFileWriter lfw = new LogFileWriter();
		// File logging only, so everything the test checks comes from the file.
		lfw.setConsoleOut(false);
		lfw.setFilename(f.getPath());
		lfw.setFileLogging(true);
		Logger logger = new Logger();
		logger.addReceiver(lfw);
		logger.logObject("first line");
		logger.logObject("second line");
		// Waits for the logger's queue to drain, then closes the writer so the lines are on disk
		// before the file is read.
		for (int i = 0; i < 50 && !logger.nothingToHandle(); i++) Thread.sleep(100);
		Thread.sleep(200);
		lfw.close();
		String text = new String(Files.readAllBytes(f.toPath()));
		assertTrue(text.indexOf("first line") >= 0 && text.indexOf("second line") > text.indexOf("first line"), text);
	}

	// a receiver added with update gets the snapshot before the live objects
	@Test
	void updateableLoggerSendsSnapshotFirst() throws Exception {
		final CountDownLatch snapshotstarted = new CountDownLatch(1), release = new CountDownLatch(1);
		UpdateableLogger logger = new UpdateableLogger(new LoggingReceiverUpdaterFactory() {
			public LoggingReceiverUpdater getLoggingReceiverUpdater(UpdateableLogger l, LoggingReceiver r) {
				return new LoggingReceiverUpdater(l, r) {
					// Blocks the snapshot until release opens, which holds the live object back in
					// the meantime.
					public void runUpdate() {
						snapshotstarted.countDown();
						try {
							release.await();
						} catch (InterruptedException ie) {
						}
						sendToReceiver("snapshot");
					}
				};
			}
		});
		final List got = new CopyOnWriteArrayList();
		final CountDownLatch two = new CountDownLatch(2);
		LoggingReceiver lr = new LoggingReceiver() {
			public void handleLogObject(Logger source, Object o) {
				got.add(o);
				two.countDown();
			}
		};
		logger.addReceiver(lr);
		logger.updateReceiver(lr);
		await(snapshotstarted);
		// Logged while the snapshot is still pending; the empty list after 300 ms shows that the
		// live object waits behind it.
		logger.logObject("live");
		Thread.sleep(300);
		assertTrue(got.isEmpty());
		release.countDown();
		await(two);
		assertEquals(java.util.Arrays.asList("snapshot", "live"), got);
	}

	// runnables and handlers run in order on the dispatcher's thread
	@Test
	void asyncEventDispatcherRunsInOrder() throws Exception {
		final List order = new CopyOnWriteArrayList();
		final CountDownLatch done = new CountDownLatch(1);
		AsyncEventDispatcher.invokeLater(new Runnable() {
			public void run() {
				// Records whether the runnable runs on the dispatcher's own thread; the expected
				// list requires that it does.
				order.add("r1 " + AsyncEventDispatcher.isAsyncDispatchThread());
			}
		});
		// Handlers and runnables share one queue, so the handler runs between the two runnables.
		AsyncEventDispatcher.sendEvent(new EventObject("src"), new AsyncEventHandler() {
			public void handleAsyncEvent(EventObject e) {
				order.add("h " + e.getSource());
			}
		});
		AsyncEventDispatcher.invokeLater(new Runnable() {
			public void run() {
				order.add("r2");
				done.countDown();
			}
		});
		await(done);
		assertEquals(java.util.Arrays.asList("r1 true", "h src", "r2"), order);
	}

	// date arithmetic over a leap day, a localised format from EDate_p
	@Test
	void edateArithmeticAndLocalisedFormat() {
		EDate d = new EDate(2020, 2, 28, 23, 0, 0);
		// 2020 is a leap year, so one day after 28 February 23:00 is 29 February 23:00, printed as
		// year, month, day, hour, minute and second.
		d.add(EDate.oneday);
		assertEquals("20200229230000", d.toString());
		assertEquals("Sa, 29.2.2020 23:00", d.getI18NDate(true, Locale.ENGLISH));
		assertEquals("Thursday", new EDate(1970, 1, 1, 0, 0, 0).dayOfWeek(false));
		assertEquals("1 day, 2 hours", new EDate(1, 2, 0, 0).getI18NDuration(Locale.ENGLISH));
	}

	@Test
	void normalizeCanonicalMovesHour24ToTheNextDay() {
		// Hour 24 of 31 March rolls over to 1 April at 00:00.
		EDate d = new EDate(2020, 3, 31, 24, 0, 0);
		assertEquals("20200401000000", d.normalizeCanonical(1000).toString());
		// a year that starts in July of the year before
		assertEquals("20190701000000", new EDate(2020, 3, 15, 0, 0, 0).normalizeTo(new EDate(2018, 7, 1, 0, 0, 0), 1080).toString());
	}

	// multi ranges unite and subtract
	@Test
	void multiRangeUniteAndRemainder() {
		// Day numbers are January 2020 days, via the range helper below.
		EDateRange first = range(3, 5), late = range(8, 9);
		EDateMultiRange mr = new EDateMultiRange(first);
		// 3 to 5 united with the overlapping 4 to 6 merges into the single chunk 3 to 6.
		mr.unite(range(4, 6));
		assertEquals(1, mr.getChunkCount());
		assertEquals(range(3, 6), mr.getChunks().get(0));
		// Cutting 4 to 5 out of 3 to 6 leaves two chunks, 3 to 4 and 5 to 6.
		mr.remainder(range(4, 5));
		assertEquals(java.util.Arrays.asList(range(3, 4), range(5, 6)), mr.getChunks());
		mr.unite(late);
		// After adding 8 to 9 and removing 3 to 4, the chunks 5 to 6 and 8 to 9 give the envelope
		// 5 to 9.
		mr.remainder(range(3, 4));
		assertEquals(range(5, 9), mr.getEnvelope());
		// A range covering every chunk leaves the multi range empty.
		mr.remainder(range(1, 10));
		assertTrue(mr.isEmpty());
		// the ranges given stay the caller's
		assertEquals(range(3, 5), first);
		assertEquals(range(8, 9), late);
		EDateMultiRange a = new EDateMultiRange(range(3, 5)), b = new EDateMultiRange(range(4, 6));
		// Uniting with another multi range must leave that other one at 3 to 5.
		b.unite(a);
		assertEquals(range(3, 6), b.getEnvelope());
		assertEquals(range(3, 5), a.getEnvelope());
	}

	@Test
	void multiRangeNormalizeSkipsALeadingEmptyChunk() {
		// The empty range 2 to 2 must not survive as a chunk once real ranges are united in.
		EDateMultiRange mr = new EDateMultiRange(range(2, 2));
		mr.unite(range(3, 5));
		mr.unite(range(4, 6));
		assertEquals(java.util.Arrays.asList(range(3, 6)), mr.getChunks());
		assertTrue(mr.isSingular());
	}

	static EDateRange range(int from, int to) {
		// Midnight on the given days of January 2020.
		return new EDateRange(new EDate(2020, 1, from, 0, 0, 0), new EDate(2020, 1, to, 0, 0, 0));
	}

	// time-weighted averages per day
	@Test
	void valueHistoryQuantifiedAverages() {
		ValueHistoryStorage vhs = new ValueHistoryStorage();
		// The value is 10 from 1 January, 15 from noon on 2 January and 0 from 3 January.
		vhs.setAbsolute(new EDate(2020, 1, 1, 0, 0, 0), 10);
		vhs.cumulateRelative(new EDate(2020, 1, 2, 12, 0, 0), 5);
		vhs.cumulateRelative(new EDate(2020, 1, 3, 0, 0, 0), -15);
		// Per day from 1 to 5 January: 10; half a day at 10 and half at 15 gives 12.5; then 0 and
		// 0.
		Map m = vhs.getQuantifiedMap(new EDate(2020, 1, 1, 0, 0, 0), new EDate(2020, 1, 5, 0, 0, 0), EDate.oneday);
		List values = new ArrayList();
		for (Iterator it = m.values().iterator(); it.hasNext();)
			values.add(String.valueOf(it.next()));
		assertEquals("[10.0, 12.5, 0.0, 0.0]", values.toString());
		// an empty storage takes the absolute values of another
		ValueHistoryStorage empty = new ValueHistoryStorage(), abs = new ValueHistoryStorage();
		abs.setAbsolute(new EDate(2020, 1, 1, 0, 0, 0), 10);
		// The empty storage takes the absolute 10, so adding 5 on 2 January and absolutifying
		// gives 15.
		empty.mergeWith(abs);
		empty.cumulateRelative(new EDate(2020, 1, 2, 0, 0, 0), 5);
		empty.absolutify();
		assertEquals(15, empty.get(new EDate(2020, 1, 2, 0, 0, 0)));
	}

	// typed CSV round trip with a quoted separator and quote
	@Test
	void csvWriteThenReadBack() throws Exception {
		CSVWriter w = new CSVWriter();
		w.setKeyValues("NAME", CSVHandler.STRING);
		w.setKeyValues("NR", CSVHandler.INT);
		w.setKeyValues("WHEN", CSVHandler.DATE);
		// NOTE is declared with extra arguments on both sides; the Null written in the second row
		// must come back as a Null.
		w.setKeyValues("NOTE", CSVHandler.STRING, null, true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		w.setOutputStream(bos);
		// The name contains a quote and a semicolon, which the writer must quote so that they read
		// back unchanged.
		w.putNextLine(map("NAME", "Hello \"x\"; y", "NR", new Integer(5), "WHEN", new EDate(2020, 2, 29, 13, 14, 15), "NOTE", "n"));
		w.putNextLine(map("NAME", "second", "NR", new Integer(-3), "WHEN", new EDate(2021, 1, 2, 3, 4, 5), "NOTE", new Null()));
		w.close();
		CSVReader r = new CSVReader();
		r.setKeyValues("NAME", CSVHandler.STRING);
		r.setKeyValues("NR", CSVHandler.INT);
		r.setKeyValues("WHEN", CSVHandler.DATE);
		r.setKeyValues("NOTE", CSVHandler.STRING, null, true);
		r.setInputStream(new ByteArrayInputStream(bos.toByteArray()));
		Map first = r.getNextLine();
		assertEquals("Hello \"x\"; y", first.get("NAME"));
		assertEquals(new Integer(5), first.get("NR"));
		assertEquals("20200229131415", first.get("WHEN").toString());
		Map second = r.getNextLine();
		assertEquals(new Integer(-3), second.get("NR"));
		assertTrue(second.get("NOTE") instanceof Null);
		assertFalse(r.hasMoreLines());
	}

	@Test
	void csvDateForms() {
		// Day-first with dots, month-first with slashes and ISO order must all give 29 February
		// 2020 at midnight.
		assertEquals("20200229000000", CSVReader.makeDate("29.2.2020").toString());
		assertEquals("20200229000000", CSVReader.makeDate("2/29/2020").toString());
		assertEquals("20200229000000", CSVReader.makeDate("2020-02-29").toString());
	}

	// logic expressions evaluate maps, give result sets and SQL
	@Test
	void logicExpressions() {
		LogicExpr e = new ANDExpr(new EqualsExpr("TYPE", "X"), new GreaterThanExpr("LEVEL", 3));
		assertTrue(e.evaluate(map("TYPE", "X", "LEVEL", new Integer(5))));
		assertFalse(e.evaluate(map("TYPE", "X", "LEVEL", new Integer(2))));
		assertFalse(e.evaluate(map("TYPE", "Y", "LEVEL", new Integer(5))));
		// The map turns keys into column expressions; the number is written as the quoted literal
		// '3'.
		assertEquals("((t.type='X') and (t.lvl>'3'))", e.sqlString(map("TYPE", "t.type", "LEVEL", "t.lvl")));
		// The like match ignores case and tests containment, so ell matches HELLO; NR 2 is in the
		// list, so the NOT fails and the whole OR is false.
		LogicExpr o = new ORExpr(new LikeExpr("NAME", "ell"), new NOTExpr(new InExpr("NR", java.util.Arrays.asList(new Object[] {"1", "2"}))));
		assertTrue(o.evaluate(map("NAME", "HELLO", "NR", "1")));
		assertFalse(o.evaluate(map("NAME", "x", "NR", "2")));
		assertTrue(o.evaluate(map("NAME", "x", "NR", "3")));
		// The result set is the members of the given universe that the expression accepts, here 1
		// to 3 of 1 to 5.
		int[] rs = new LessThanOrEqualsExpr("NR", 3).getResultSet(new LogicExpr.UniverseGenerator() {
			public int[] generateUniverse() {
				return new int[] {1, 2, 3, 4, 5};
			}
		});
		assertArrayEquals(new int[] {1, 2, 3}, rs);
		// the SQL selects what evaluate accepts: null values, case
		assertEquals("t.type is null", new EqualsExpr("TYPE", null).sqlString(map("TYPE", "t.type")));
		assertEquals("upper(t.name) like '%ELL%'", new LikeExpr("NAME", "ell").sqlString(map("NAME", "t.name")));
		// With true as third argument the IN also accepts a null value, and the SQL adds the
		// matching is null branch.
		assertEquals("(t.nr in ('1') or t.nr is null)", new InExpr("NR", java.util.Arrays.asList(new Object[] {"1"}), true).sqlString(map("NR", "t.nr")));
		assertFalse(new InExpr("NR", new ArrayList()).evaluate(map("X", "1")));
		// An empty list accepts nothing, which evaluate shows even for a missing key and the SQL
		// shows with the always-false 1=0.
		assertEquals("t.nr is null and 1=0", new InExpr("NR", new ArrayList()).sqlString(map("NR", "t.nr")));
	}

	@Test
	void arithmeticComparesNumbersOfMixedTypes() {
		// Long against int and Integer against a double bound must compare by numeric value.
		assertTrue(new GreaterThanExpr("V", 3).evaluate(map("V", new Long(4))));
		assertTrue(new LessThanOrEqualsExpr("V", 2.5).evaluate(map("V", new Integer(2))));
	}

	// RB chains a class's _p bundles; MF formats; MapResourceBundle
	@Test
	void resourceBundlesAndFormats() {
		ResourceBundle rb = RB.getBundle(new TableHeaderConfigurator());
		assertEquals("Show column {0}", RB.getString(rb, "showcolumn.tmpl"));
		// A missing key comes back as the key itself rather than an exception.
		assertEquals("no.such.key", RB.getString(rb, "no.such.key"));
		assertEquals("Show column Name", MF.format(RB.getString(rb, "showcolumn.tmpl"), "Name"));
		MapResourceBundle mrb = new MapResourceBundle(Locale.GERMAN, map("a", "1", "b", "2"));
		List keys = Collections.list(mrb.getKeys());
		// Sorted because the order of the enumerated keys is not fixed.
		Collections.sort(keys);
		assertEquals("[a, b]", keys.toString());
		assertEquals("2", mrb.getString("b"));
		assertThrows(java.util.MissingResourceException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() {
				// Unlike getBundle above, this variant must throw for a class that does not exist.
				RB.getBundleWithException("no.such.Class");
			}
		});
	}

	// properties stored sorted, consolidated by prefix, and as XML
	@Test
	void propertiesPersistence() throws Exception {
		Properties p = new Properties();
		p.setProperty("b", "2");
		p.setProperty("a", "1 = one");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Keys are written sorted, so a comes before b; the value with spaces and an equals sign
		// must survive Properties.load.
		OrderedPropertyStorer.storeDefault(p, bos, "header");
		String text = bos.toString("ISO-8859-1");
		assertTrue(text.indexOf("a=") < text.indexOf("b="), text);
		Properties back = new Properties();
		back.load(new ByteArrayInputStream(bos.toByteArray()));
		assertEquals(p, back);

		Properties q = new Properties();
		q.setProperty("x", "9");
		// Each set's keys get its name as a prefix, so x of the second set becomes two.x, and
		// extracting one gives back the first set.
		Properties merged = PropertiesConsolidator.merge(new String[] {"one", "two"}, new Properties[] {p, q});
		assertEquals("9", merged.getProperty("two.x"));
		assertEquals(p, PropertiesConsolidator.extract("one", merged));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		p.setProperty("pw", "");
		StringWriter xml = new StringWriter();
		// Serialises the element and parses it again so that the round trip goes through real XML
		// text.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(DOMHelp.propertiesToXML(doc, "props", p)), new StreamResult(xml));
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
		assertEquals(p, DOMHelp.xmlToProperties(e));
	}

	// the small utilities
	@Test
	void smallUtilities() {
		// Byte 250 is negative as a Java byte, which the round trip must keep.
		byte[] data = {0, 1, 2, (byte) 250, 100};
		String b64 = Base64.toBase64(data);
		byte[] back = new byte[data.length];
		Base64.toBinary(b64, back);
		assertArrayEquals(data, back);
		QuickIntArray qia = new QuickIntArray(true, true);
		qia.insert(5);
		qia.insert(1);
		qia.insert(3);
		// 5, 1 and 3 inserted in that order come back sorted.
		assertArrayEquals(new int[] {1, 3, 5}, qia.getContent());
		// Parts compare as numbers, so 9 is below 10.
		assertTrue(VersionUtilities.compareVersions("0.9.6", "0.10.0") < 0);
		List l = new ArrayList();
		l.add(new NumberedString(2, "b"));
		l.add(new NumberedString(1, "c"));
		Collections.sort(l, new NumberedStringComparator(NumberedStringComparator.BYNR));
		assertEquals(1, ((NumberedString) l.get(0)).getNr());
		java.util.TreeSet names = new java.util.TreeSet(new NumberedStringComparator(NumberedStringComparator.BYNAMEASNUMBER));
		// The three names differ as numbers, so the set keeps all three.
		names.addAll(java.util.Arrays.asList(new Object[] {new NumberedString(1, "Foo"), new NumberedString(2, "Bar"), new NumberedString(3, "10. Foo")}));
		assertEquals(3, names.size());
		// Equality and hashing must let an equal new instance be found in a HashSet.
		assertTrue(new java.util.HashSet(l).contains(new NumberedString(2, "b")));
		// Integer 2 against Double 2.5 compares by value.
		assertTrue(new NumberComparator().compare(new Integer(2), new Double(2.5)) < 0);
		assertEquals("\u00e4", Recode.From(1, Recode.To(1, "\u00e4")));
		assertEquals("Doe, John", NameUtilities.combineNameAndPrename(NameUtilities.ORDEREDBYNAME, "Doe", "John"));
		assertEquals("John Doe", NameUtilities.combineNameAndPrename(NameUtilities.ORDEREDBYPRENAME, "Doe", "John"));
		// Two bytes give two space-separated tokens.
		assertEquals(2, ByteArrayFormatter.format(new byte[] {10, (byte) 255}).split(" ").length);
		Controllable father = new Controllable(), son = new Controllable();
		// The son reads values through its father, and the father's notification reaches the son's
		// observer.
		son.setFather(father);
		final List seen = new ArrayList();
		son.addObserver(new java.util.Observer() {
			public void update(java.util.Observable o, Object arg) {
				seen.add(son.get("k"));
			}
		});
		father.put("k", "v");
		assertEquals("v", son.get("k"));
		father.notifyObservers();
		father.remove("k");
		father.notifyObservers();
		// The first notification sees v and the second, after the remove, sees null.
		assertEquals("[v, null]", seen.toString());
	}

	// jar manifests and DOS recoding streams
	@Test
	void manifestAndRecodingStreams(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("t.jar").toFile();
		java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(jar));
		zos.putNextEntry(new java.util.zip.ZipEntry("META-INF/MANIFEST.MF"));
		// A minimal jar holding only a manifest with a Timestamp attribute, which getTimestamp
		// must parse.
		zos.write("Manifest-Version: 1.0\nTimestamp: 20200229131415\n".getBytes());
		zos.close();
		assertEquals("20200229131415", ManifestReader.getTimestamp(jar.getPath()).toString());
		// An MD5 digest is 128 bits, that is 16 bytes.
		assertEquals(16, ManifestReader.getMD5Digest(jar.getPath()).length);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteRecodingFilterOutputStream out = new ByteRecodingFilterOutputStream(1, bos);
		out.write("\u00e4\u00f6".getBytes("ISO-8859-1"));
		out.close();
		// The recoded first byte must differ from its ISO-8859-1 value, and the input stream must
		// map it back.
		assertEquals((byte) 0x84, bos.toByteArray()[0]);
		byte[] back = new byte[2];
		new ByteRecodingFilterInputStream(1, new ByteArrayInputStream(bos.toByteArray())).read(back, 0, 2);
		assertEquals("\u00e4\u00f6", new String(back, "ISO-8859-1"));
	}

	// console input and progress
	@Test
	void consoleWrapperReadsInput() throws Exception {
		InputStream oldin = System.in;
		PrintStream oldout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The first line answers readInput; the empty second line makes setValue return its
			// default.
			System.setIn(new ByteArrayInputStream("typed\n\n".getBytes()));
			System.setOut(new PrintStream(out, true));
			ConsoleWrapper cw = new ConsoleWrapper();
			assertEquals("typed", cw.readInput("prompt"));
			assertEquals("dflt", cw.setValue("value", "dflt"));
			ProgressIndicator pi = cw;
			for (int i = 0; i < 100; i++)
				pi.showProgressStep();
			pi.showMessage("message shown");
		} finally {
			// Restored in finally so that a failed assertion cannot leave the JVM's streams
			// redirected.
			System.setIn(oldin);
			System.setOut(oldout);
		}
		assertTrue(out.toString().indexOf("prompt") >= 0);
		String dots = new String(new char[100]).replace('\0', '.');
		// 100 progress dots are expected as 81 after the setValue prompt, a line break, then the
		// other 19, then the message.
		assertTrue(out.toString().endsWith("]: " + dots.substring(19) + "\n" + dots.substring(81) + "\nmessage shown\n"), out.toString());
		// at the end of the input a menu ends instead of asking for ever
		try {
			// Input that is already at its end must make selectMenu throw within 5 s instead of
			// prompting again.
			System.setIn(new ByteArrayInputStream(new byte[0]));
			System.setOut(new PrintStream(new ByteArrayOutputStream()));
			final ConsoleWrapper eof = new ConsoleWrapper();
			assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), new org.junit.jupiter.api.function.Executable() {
				public void execute() throws Throwable {
					assertThrows(IllegalStateException.class, new org.junit.jupiter.api.function.Executable() {
						public void execute() throws Throwable {
							eof.selectMenu("menu", java.util.Arrays.asList(new Object[] {"a"}));
						}
					});
				}
			});
		} finally {
			System.setIn(oldin);
			System.setOut(oldout);
		}
	}

	// the custom charsets through Charset.forName
	@Test
	void customCharsets() {
		Charset gsm = Charset.forName("GSM");
		String text = "@Hello {x} \u20ac \u00e4";
		byte[] enc = text.getBytes(gsm);
		// The at sign encodes as 0, and index 7, where the brace starts, must hold the 0x1b prefix
		// byte.
		assertEquals(0, enc[0]);
		assertEquals(0x1b, enc[7]);
		assertEquals(text, new String(enc, gsm));
		Charset hex = Charset.forName("X-HexNibble");
		// Decoding writes each byte as two uppercase hex digits; encoding also accepts lowercase
		// digits.
		assertEquals("00FF41", new String(new byte[] {0, (byte) 255, 65}, hex));
		assertArrayEquals(new byte[] {0, (byte) 255, 65}, "00ff41".getBytes(hex));
	}
}
