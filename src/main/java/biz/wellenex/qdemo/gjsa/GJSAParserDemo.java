/*
 * Round-trips strings and objects through the GJSA text form: Obj2StrParser.parseObject turns an
 * object into a GJSA string and Str2ObjParser.createObject turns one back. main first converts two
 * fixed strings and checks that they come back unchanged. It then loops, reading one GJSA line per
 * prompt from standard input and parsing, re-serializing and re-parsing it.
 */
package biz.wellenex.qdemo.gjsa;

import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Demonstrates a very simple use of the Obj2StrParser and Str2ObjParser.
 * 
 */
public final class GJSAParserDemo {
	
	/**
	 * Main method that does all the work
	 */
	public static void main(String[] args) throws Throwable {
		String s1, s2, s3, s4, s5, s6;

		// Runs once, before any conversion below.
		ClassParsers.load();

		System.out.println("\n=== FIRST TEST: Line breaks ===\n");

		s1 = "Hi, this is a test\nThis is line 2";
		// The doubled backslash puts a literal backslash and the letter n into s2, not a line
		// break, so the encoder must keep it distinct from the real line break in s1.
		s2 = "Hi, this is another test.\\nLeft of this should be a backslash.";
		System.out.println(
				"---String 1: ---\n" + s1 + "\n---String 2: ---\n" + s2 + "\n---");

		// now let's make GJSA-strings from them
		s3 = Obj2StrParser.parseObject(s1);
		s4 = Obj2StrParser.parseObject(s2);

		// print them out
		System.out.println(
				"---String 3: ---\n" + s3 + "\n---String 4: ---\n" + s4 + "\n---");

		// we can see in s3 that the linebreak is encoded as \n (A), in s4 the
		// "linebreak" backslash ("Hi, this is another test.\\n") was encoded as
		// \\ (B)
		// we do not need linebreaks on runtime in GJSA Strings, therefore we
		// use the \n-sequence for linebreaks in GJSA Strings

		// and from the GJSA strings let's create objects again
		s5 = (String) Str2ObjParser.createObject(s3);
		s6 = (String) Str2ObjParser.createObject(s4);

		System.out.println(
				"---String 5: ---\n" + s5 + "\n---String 6: ---\n" + s6 + "\n---");

		// and compare them to the source
		System.out.println("s1 == s5: " + s1.equals(s5));
		// equals compares content, not identity; true means the round trip reproduced the text.
		System.out.println("s2 == s6: " + s2.equals(s6));

		System.out.println(
				"\n=== SECOND TEST: Interactive object creation ===\n"
						+ "Type in a GJSA object representation and see it being converted\n");

		BufferedReader linereader = new BufferedReader(
				new InputStreamReader(System.in));
		Object tmpobj;
		
		while (true) {
			// nun zum nächsten Test
			System.out.print("> ");
			String gjsaobject;
			try {
				try {
					gjsaobject = linereader.readLine();
				} catch (EOFException eofe) {
					// An EOFException is treated as an empty line rather than ending the loop.
					gjsaobject = "";
				}
				// readLine returns null at end of input, which ends the program.
				if (gjsaobject == null)
					System.exit(0);
				tmpobj = Str2ObjParser.createObject(gjsaobject);

				System.out.println("--- Object representation: ---\n"
						+ tmpobj.toString() + "\n---");
				s2 = Obj2StrParser.parseObject(tmpobj);
				System.out.println("--- Reconverted string representation: ---\n"
						+ s2.toString() + "\n---");
				Object tmpobj2 = Str2ObjParser.createObject(s2);
				System.out.println("--- Again as object: ---\n"
						+ tmpobj2.toString() + "\n---");
				// The typed line and the regenerated string can differ in layout while both parse
				// to equal objects, so both comparisons are printed.
				System.out.println("Strings are equal: "
						+ gjsaobject.equals(s2));
				System.out
						.println("Objects are equal: " + tmpobj.equals(tmpobj2)
								+ "\n");
			} catch (IOException ioe) {
				// Only IOException is caught here; the loop then prompts again.
				System.out.println(ioe);
			}
		}
	}
}
