/*
 * Checks the text encoding of objects and envelopes, the symbol sets and the symboltojava
 * converter, without a server. roundTrip writes an object as text with Obj2StrParser, requires
 * that text to be printable ASCII, and reads it back with Str2ObjParser. runJava starts a main
 * class in a child JVM, feeds it stdin, and returns its merged output. The class-wide setup
 * registers the parsers and the basic request and reply symbol holders once. Most tests depend on
 * that setup to turn names such as OK or NOP into numbers.
 */
package biz.wellenex.quarterback.gjsa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.MapResourceBundle;
import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.QuickIntArray;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.EqualsExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanExpr;

class GjsaTextTest {

	@BeforeAll
	static void load() {
		// The symbol holders are static, process-wide registrations, so they stay in force for
		// every test in this JVM.
		ClassParsers.load();
		ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
		ServerReply.addChatSymbolHolder(new BasicReplySymbols());
	}

	static Object roundTrip(Object o) {
		// Any character outside 0x20..0x7e fails the test, so newlines, tabs and non-ASCII letters
		// must come out escaped.
		String s = Obj2StrParser.parseObject(o);
		for (int i = 0; i < s.length(); i++)
			assertTrue(s.charAt(i) >= 0x20 && s.charAt(i) < 0x7f, "not ASCII: " + s);
		return Str2ObjParser.createObject(s);
	}

	/** Runs a class's main in a new JVM with the test's class path. */
	static String runJava(String input, String... args) throws Exception {
		// The child JVM is the one running the tests, with the same class path, so it finds the
		// test classes and the main classes under test; args supply the main class and its
		// arguments.
		List cmd = new ArrayList(Arrays.asList(new String[] {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")}));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream os = p.getOutputStream();
		os.write(input.getBytes("ISO-8859-1"));
		// Closing stdin gives the child end of input after the single chunk, so a program that
		// reads until EOF can finish.
		os.close();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream is = p.getInputStream();
		byte[] buf = new byte[4096];
		// All output is drained before waitFor, so a child that writes more than the pipe buffer
		// holds is never left blocked while the test waits for it.
		for (int n; (n = is.read(buf)) > 0;)
			bos.write(buf, 0, n);
		// A non-zero exit status fails the test, and the merged output it printed is lost with it.
		assertEquals(0, p.waitFor());
		return bos.toString("ISO-8859-1");
	}

	// the demo as the README starts it
	@Test
	void parserDemo() throws Exception {
		// The one stdin line holds a list of 1, 2, "x" and 3L, the same elements as the expected
		// "[1, 2, x, 3]" below.
		String out = runJava("l(1 2 \"x\" 3L)\n", "biz.wellenex.qdemo.gjsa.GJSAParserDemo");
		assertTrue(out.indexOf("\"Hi, this is a test\\nThis is line 2\"") >= 0, out);
		assertTrue(out.indexOf("\"Hi, this is another test.\\\\nLeft of") >= 0, out);
		assertTrue(out.indexOf("s1 == s5: true") >= 0 && out.indexOf("s2 == s6: true") >= 0, out);
		assertTrue(out.indexOf("[1, 2, x, 3]") >= 0, out);
		assertTrue(out.indexOf("Strings are equal: true") >= 0 && out.indexOf("Objects are equal: true") >= 0, out);
	}

	// every built-in form and every ClassParsers form comes back equal
	@Test
	void objectsRoundTrip() {
		Map hm = new HashMap();
		hm.put("k", new Integer(1));
		hm.put(new Integer(2), Arrays.asList(new Object[] {"v", null, Boolean.TRUE}));
		TreeMap tm = new TreeMap();
		tm.put("a", new Double(-2.5));
		Properties p = new Properties();
		p.setProperty("x", "y");
		// Each entry must come back equal to itself and of exactly its own class. A HashMap that
		// came back as a TreeMap, or a Long that came back as an Integer, would fail.
		Object[] objects = {"plain", "quote \" backslash \\ newline \n tab \t umlaut \u00e4 euro \u20ac", "",
			new Integer(-42), new Long(1234567890123L), new Double(3.25), Boolean.FALSE, new Null(), hm, tm, p,
			new HashSet(Arrays.asList(new Object[] {"s1", "s2"})), new LinkedList(Arrays.asList(new Object[] {"l"})),
			new ArrayList(), new ServerRequest(340, "pw"), new ServerReply(20, "res", false),
			new EDate(2020, 2, 29, 13, 14, 15), new NumberedString(3, "abc"), Locale.GERMANY,
			TimeZone.getTimeZone("Europe/Berlin")};
		for (int i = 0; i < objects.length; i++) {
			Object back = roundTrip(objects[i]);
			// The message is the encoded text, so a failure shows what the writer produced.
			assertEquals(objects[i], back, Obj2StrParser.parseObject(objects[i]));
			assertEquals(objects[i].getClass(), back.getClass());
		}
		// Arrays do not override equals, so they are checked element by element outside the loop.
		assertArrayEquals(new int[] {1, 2, 3}, (int[]) roundTrip(new int[] {1, 2, 3}));
		assertArrayEquals(new byte[] {0, -1, 100}, (byte[]) roundTrip(new byte[] {0, -1, 100}));
		assertArrayEquals(new Object[] {"a", new Integer(1)}, (Object[]) roundTrip(new Object[] {"a", new Integer(1)}));
		assertNull(roundTrip(null));
		// Throwable keeps identity equality, so only the class and the message are compared.
		Throwable t = (Throwable) roundTrip(new ParserException("bad"));
		assertEquals(ParserException.class, t.getClass());
		assertEquals("bad", t.getMessage());
		Map rbmap = new HashMap();
		rbmap.put("key", "value");
		// The bundle is checked by its locale and one lookup, not by equals.
		MapResourceBundle rb = (MapResourceBundle) roundTrip(new MapResourceBundle(Locale.FRENCH, rbmap));
		assertEquals(Locale.FRENCH, rb.getLocale());
		assertEquals("value", rb.getString("key"));
		assertArrayEquals(new int[] {1, 5}, ((QuickIntArray) roundTrip(new QuickIntArray(new int[] {1, 5}))).getContent());
		Object expr = roundTrip(new ANDExpr(new EqualsExpr("TYPE", "X"), new GreaterThanExpr("LEVEL", 3)));
		assertEquals(new ANDExpr(new EqualsExpr("TYPE", "X"), new GreaterThanExpr("LEVEL", 3)), expr);
	}

	// envelopes with target, sequence, session and the free-floating mark
	@Test
	void envelopesRoundTrip() {
		ServerEnvelope se = new ServerEnvelope(new ServerRequest[] {new ServerRequest(340, "secret"), new ServerRequest(100)});
		se.setTarget(7);
		se.setSequence(3);
		se.setSession(2);
		// With target 7, sequence 3 and session 2 the line becomes "7 3 [2]" followed by the
		// requests, separated by "; ", with command names in place of 340 and 100.
		String line = Obj2StrParser.parseRequest(se, true);
		assertEquals("7 3 [2] ADMINCONNECTIVE \"secret\"; NOP", line);
		ServerEnvelope back = Str2ObjParser.createRequestEnvelope(line);
		assertEquals(7, back.getTarget());
		assertEquals(3, back.getSequence());
		assertEquals(2, back.getSession());
		assertEquals(se.getRequests(), back.getRequests());
		// This registers parameter index 0 of command 340 as hidden, from the one-element array
		// holding 0. With false, parseRequest then prints *** for it. The registration is static
		// and stays for the rest of the JVM.
		Obj2StrParser.addNoShowParameters(340, new int[1]);
		assertEquals("7 3 [2] ADMINCONNECTIVE ***; NOP", Obj2StrParser.parseRequest(se, false));

		// The envelope has type 30 and sequence 5. The line below begins with "&" instead of a
		// target, and reading it back restores type 30. The ";" inside the quoted string is not
		// taken as a request separator.
		ServerEnvelope re = new ServerEnvelope(30, 5, new ServerReply(180, "log; msg"));
		re.setSession(4);
		line = Obj2StrParser.parseReply(re, true);
		assertEquals("& 5 [4] LOGMESSAGE \"log; msg\"", line);
		back = Str2ObjParser.createReplyEnvelope(line);
		assertEquals(30, back.type);
		assertEquals(5, back.getSequence());
		assertEquals(4, back.getSession());
		assertEquals(re.getReplies(), back.getReplies());
		// commands and replies without a symbol are not read as a sequence
		ServerEnvelope nosymbol = new ServerEnvelope(new ServerRequest(9998));
		nosymbol.setTarget(4);
		// No target or sequence is set besides 4, and command 9998 has no registered name; the
		// sequence read back must stay -1.
		back = Str2ObjParser.createRequestEnvelope(Obj2StrParser.parseRequest(nosymbol, true));
		assertEquals(4, back.getTarget());
		assertEquals(-1, back.getSequence());
		assertEquals(nosymbol.getRequests(), back.getRequests());
		re = new ServerEnvelope(30, new ServerReply(9997, new Integer(1)));
		back = Str2ObjParser.createReplyEnvelope(Obj2StrParser.parseReply(re, true));
		assertEquals(-1, back.getSequence());
		assertEquals(re.getReplies(), back.getReplies());
		ServerEnvelope ok = new ServerEnvelope(10, new ServerReply(20));
		// A type-10 envelope with a single OK reply and no sequence or session prints as the bare
		// name, with no prefix.
		assertEquals("OK", Obj2StrParser.parseReply(ok, true));
		assertTrue(Str2ObjParser.createReplyEnvelope("BYE").isClosingReply());
	}

	@Test
	void malformedLinesGiveErrorEnvelopes() {
		// An unknown command does not throw. The first request comes back with command -1, and its
		// first parameter is a string that contains the bad text.
		ServerEnvelope se = Str2ObjParser.createRequestEnvelope("NOSUCHCOMMAND 1");
		assertEquals(-1, se.getFirstRequest().command);
		assertTrue(((String) se.getFirstRequest().getParam(0)).indexOf("NOSUCHCOMMAND") >= 0);
		// The unclosed list makes the reply unreadable, so the first reply gets type -1 instead of
		// an exception.
		se = Str2ObjParser.createReplyEnvelope("OK l(1 2");
		assertEquals(-1, se.getFirstReply().type);
		assertThrows(IllegalStateException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() {
				// Plain object parsing throws on bad text, unlike the envelope readers.
				Str2ObjParser.createObject("bogus");
			}
		});
	}

	// symbol sets translate names and numbers both ways
	@Test
	void symbolSets() {
		assertEquals(20, BasicReplySymbols.instance.symbolToNumeric("OK"));
		assertEquals("OK", new ServerReply(20).replyTypeName());
		assertEquals(340, ServerRequest.getCommandNum("ADMINCONNECTIVE"));
		assertEquals("NOP", new ServerRequest(100).getCommandName());
		assertEquals(-1, ServerRequest.getCommandNum("NOSUCHCOMMAND"));
		assertEquals(3, EncryptionStrategySymbols.instance.symbolToNumeric("onwanted"));
		assertEquals(4, EncryptionRulesSymbols.instance.symbolToNumeric("FORBIDDEN"));
		// The version is returned as a list of Integer, here 1, 0, 0.
		assertEquals(Arrays.asList(new Integer[] {new Integer(1), new Integer(0), new Integer(0)}),
			BasicStateSymbols.instance.getSymbolSetVersionV());
		DynamicChatSymbolHolder d = new DynamicChatSymbolHolder("Dyn");
		d.addSymbol(10400, "GETINTS");
		assertEquals(10400, d.symbolToNumeric("GETINTS"));
		assertEquals("GETINTS", d.numericToSymbol(10400));
		// The block passes on the first CommandException anywhere inside it. The sequence ends by
		// giving numeric 1 a second symbol in the same holder.
		assertThrows(CommandException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() {
				new DynamicChatSymbolHolder("Dyn2").addSymbol(1, "A");
				DynamicChatSymbolHolder dd = new DynamicChatSymbolHolder("Dyn3");
				dd.addSymbol(1, "A");
				dd.addSymbol(1, "B");
			}
		});
		// The setup has already registered a BasicRequestSymbols, so adding another must leave the
		// count unchanged.
		int before = ServerRequest.cshv.size();
		ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
		assertEquals(before, ServerRequest.cshv.size());
	}

	// symboltojava turns .symbol files into ChatSymbolHolders that compile
	@Test
	void symbolToJava(@TempDir Path root) throws Exception {
		File sub = root.resolve("com/example").toFile();
		sub.mkdirs();
		// The input mixes a comment line, bracketed options, both "NAME = n" and "NAME n" forms, a
		// negative value and an unparsable line. The run must still succeed and write the valid
		// symbols.
		String symbols = "// demo symbols\n[version = 1.2.3]\n[keylist=true]\nHELLO = 10\nWORLD 20\nNEG=-5\nbad line here\n";
		Files.write(new File(sub, "DemoSymbols.symbol").toPath(), symbols.getBytes());
		Files.write(root.resolve("RootSymbols.symbol"), "[international = true]\nONE = 1\n".getBytes());
		// symboltojava walks the given root; the package of each generated class follows the
		// subdirectory of its .symbol file.
		String out = runJava("", "symboltojava", root.toString());
		assertTrue(out.indexOf("Converting com.example.DemoSymbols") >= 0, out);
		String demo = new String(Files.readAllBytes(new File(sub, "DemoSymbols.java").toPath()));
		assertTrue(demo.indexOf("package com.example;") >= 0);
		assertTrue(demo.indexOf("public final static int NEG = -5;") >= 0);
		assertTrue(demo.indexOf("public int symbolToNumeric(String symbol)") >= 0);
		assertTrue(demo.indexOf("public String numericToSymbol(int numeric)") >= 0);
		String rootjava = new String(Files.readAllBytes(root.resolve("RootSymbols.java")));
		// A .symbol file directly in the root gives a class in the default package, with no
		// package line.
		assertFalse(rootjava.indexOf("package") >= 0, rootjava);
		// The timestamp is kept to show later that a second run leaves the file alone.
		long modified = new File(sub, "DemoSymbols.java").lastModified();

		File classes = root.resolve("classes").toFile();
		classes.mkdirs();
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
			System.getProperty("java.class.path"), new File(sub, "DemoSymbols.java").getPath(), root.resolve("RootSymbols.java").toString());
		assertEquals(0, rc);
		// The test's own loader is the parent, so ChatSymbolHolder in the compiled classes is the
		// same class the cast below uses.
		ClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
		ChatSymbolHolder csh = (ChatSymbolHolder) cl.loadClass("com.example.DemoSymbols").newInstance();
		assertEquals(20, csh.symbolToNumeric("WORLD"));
		assertEquals("NEG", csh.numericToSymbol(-5));
		// "[version = 1.2.3]" becomes the version array {1, 2, 3}.
		assertArrayEquals(new int[] {1, 2, 3}, csh.getSymbolSetVersion());
		assertEquals("ONE", ((ChatSymbolHolder) cl.loadClass("RootSymbols").newInstance()).numericToSymbol(1));

		// With the .java files already present, the second run converts nothing, prints no
		// "Converting", and leaves the modification time as it was.
		out = runJava("", "symboltojava", root.toString());
		assertEquals(-1, out.indexOf("Converting"), out);
		assertEquals(modified, new File(sub, "DemoSymbols.java").lastModified());
	}
}
