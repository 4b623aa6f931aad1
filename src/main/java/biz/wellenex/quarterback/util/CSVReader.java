/*
 * Reads delimited text with a header row into one map per data line, keyed by the upper-cased
 * header names and holding values converted by a per-column type. setInputStream or setHeader must
 * be called first. setInputStream reads the header and buffers one data line ahead, so
 * hasMoreLines only tests that buffer, and getNextLine converts it before reading the next line.
 * splitLine cuts a line at the separator but keeps quoted sections whole, and interpret turns the
 * pieces into typed values with the static make* converters, falling back to a column's default. A
 * blank line or the end of the stream ends the data.
 */
package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * CSVReader Klasse
 */
public class CSVReader extends CSVHandler {


    /** Typbeschreibungen der Spalten */
    protected Map valuetype;
    /** Der Reader*/
    private BufferedReader br;

    /**
     * Header names after unescaping and upper-casing, one per header cell up to the last non-empty
     * cell; an entry is null when its cell was empty, and interpret skips such columns.
     */
    protected String[] column;
    /**
     * Lookahead: the next non-blank data line, already trimmed, or null once a blank line or the
     * end of the stream was reached.
     */
    private String nextline;
    /**
     * Column type used when a column has no entry in valuetype; -1 matches no type case, so such a
     * column converts to null and is left out of the row map.
     */
    private int defaulttype = -1;

    public CSVReader(char xsep) {
	this.columnseparator = xsep;
	valuetype = (Map)(new HashMap());
    }
    /**Setzt den Defaulttype von Spalten
     * @param typex Default Type
     */
    public void setDefaultType(Integer typex) {
	this.defaulttype = typex.intValue();
    }

    protected void putInValueType(String key, Map h) {
	// interpret looks entries up by the upper-cased header name, so h is found only under an
	// upper-case key; it is read for TYPE (Integer), DEFAULT and FORCETONULL (Boolean).
	valuetype.put(key, h);
    }

    protected void removeValueType(String key) {
	valuetype.remove(key);
    }


    public void removeKeyValues() {
	this.valuetype.clear();
    }

    public CSVReader() {
	this(';');
    }

    /**setzt Stream aus der eingelesen werden soll
     * @param is Stream, dessen erste Zeile den Header enthält
     */
    public void setInputStream(InputStream is) throws IOException {
	if (coding > 0) {
	    this.br = new BufferedReader(new InputStreamReader(
	        new ByteRecodingFilterInputStream(coding, is)));
	}
	else {
	    this.br = new BufferedReader(new InputStreamReader(is));
	}

	// The header is read first, then one data line is buffered, so hasMoreLines gives a real
	// answer right after this call; an empty stream makes readLine throw NullPointerException out
	// of here.
	this.interpretHeader(readLine());
	readNextLine();
    }

    /**setzt Headerzeile
     * @param headerx String der den Header enthält
     */
    public void setHeader(String headerx) {
	// Without a reader, hasMoreLines and getNextLine throw, and only interpret can be used, on
	// lines the caller supplies.
	br = null;
	interpretHeader(headerx);
    }

    private void interpretHeader(String headerx) {
	List header = null;
	int i;
	try {
	    header = splitLine(headerx);
	    // Trailing empty header cells are dropped, so a header ending in separators gives fewer
	    // columns: a;b;; splits into a, b, "", "" and yields two columns.
	    String last = (String) header.get(header.size() - 1);
	    while (last == null || last.length() == 0) {
		header.remove(header.size() - 1);
		last = (String) header.get(header.size() - 1);
	    }
	    column = new String[(header.size())];
	}
	catch (NullPointerException e) {
	    // A null header, as from setHeader(null), ends up here because splitLine throws on it.
	    throw new IllegalStateException(
	        "Table source seems to be empty");
	}
	try {
	    for (i = 0; i < column.length; i++) {
		try {
		    // makeString returns null for an empty cell, so toUpperCase throws and the column
		    // stays null.
		    column[i] = makeString((String) header.get(i)).
		        toUpperCase();
		}
		catch (NullPointerException e) {
		    column[i] = null;
		}
	    }
	}
	catch (ClassCastException e) {
	    throw new IllegalStateException(
	        "Table seems to have no header row.");
	}
    }


    public List getColumnList() {
	return Arrays.asList(column);
    }

    /**
     *
     * @return true wenn es noch weitere Zeilen gibt
     */
    public boolean hasMoreLines() {
	if (br == null) {
	    throw new IllegalStateException("calledonemptystream");
	}
	if (nextline != null) {
	    return true;
	}
	return false;
    }

    /**
     * Lines made only of separators, such as ;;;, count as empty rows, and readNextLine skips
     * them.
     */
    private boolean lineHasOnlySeparators() {
	if (nextline == null || nextline.length() == 0) {
	    return false;
	}
	for (int i = 0; i < nextline.length(); i++) {
	    if (nextline.charAt(i) != columnseparator) {
		return false;
	    }
	}
	return true;
    }

    private void readNextLine()
    throws IOException {
	try {
	    // readLine reports both the end of the stream and a blank line with NullPointerException,
	    // which the catch turns into the end of the data; lines after a blank line are never read.
	    nextline = readLine();
	    while (lineHasOnlySeparators()) {
		nextline = readLine();
	    }
	}
	catch (NullPointerException e) {
	    nextline = null;
	}
    }

    /**
     *
     * @return zur Zeile gehörende Map mit Spaltennamen und Inhalt
     * @throws IOException falls Lesefehler auftreten
     */
    public Map getNextLine()
    throws IOException {
	if (br == null) {
	    throw new IllegalStateException("calledonemptystream");
	}
	// The buffered line is converted before advancing, so once nextline is null this returns null
	// instead of throwing.
	Map retval = interpret(nextline);
	readNextLine();
	return retval;
    }

    /**
     * Fields are matched to columns by position; surplus fields are ignored, and a line with fewer
     * fields than columns returns the map built so far.
     */
    public Map interpret(String nextline) {
	if (nextline == null) {
	    return null;
	}
	Map retval = new HashMap();
	List elem = splitLine(nextline);

	for (int i = 0; i < column.length; i++) {
	    String key = column[i];
	    if (key != null) {
		try {
		    String value = (String) elem.get(i);
		    Map h = (Map) valuetype.get(key);
		    try {
			// A type map without a TYPE entry throws NullPointerException here, and the catch
			// below drops just that column.
			int coltype =
			    (h == null ? defaulttype :
			     ((Integer) h.get("TYPE")).intValue());
			Object defaultvalue =
			    (h == null ? null : h.get("DEFAULT"));
			Boolean ftn = (h == null ? null :
			    (Boolean) h.get("FORCETONULL"));
			boolean forcetonull = (ftn != null) ?
			    ftn.booleanValue() : false;
			Object puto = null;
			if (value != null) {
			switch (coltype) {
			case iINT: // Integer
			    puto = makeInteger(value);
			    break;
			case iFLOAT: // Gleitkomma
			    puto = makeFloat(value);
			    break;
			case iSTRING: // String
			    puto = makeString(value);
			    break;
			case iDATE: // Datum
			    puto = makeDate(value);
			    break;
			case iSTRINT: // Integer oder String
			    puto = makeStrint(value);
			    break;
			case iBOOL: // Boolean
			    puto = makeBool(value);
			    break;
			default:
			    break;
			}
                        }
			// Order matters: an empty or failed conversion first takes DEFAULT, and only when that
			// is also absent does FORCETONULL store a Null marker, so the key is present but holds
			// no value.
			if (puto == null) {
			    puto = defaultvalue;
			}
			if (puto == null && forcetonull) {
			    puto = new Null();
			} 
			// Columns that are still null are left out, so callers must expect missing keys.
			if (puto != null) {
			    retval.put(key, puto);
			}
		    }
		    catch (NullPointerException e) {
			;
		    }
		}
		catch (IndexOutOfBoundsException ee) {
		    // The header has more columns than the line has fields.
		    return retval;
		}
	    }
	}
	return retval;
    }

    /**
     *
     * @return Zeile die aus dem InputStream gelesen wurde
     * @throws IOException falls Lesefehler auftreten
     */
    private String readLine()
    throws IOException {
	// Trimming makes a line of only spaces count as blank.
	String retval = br.readLine();
	if (retval != null) {
	    retval = retval.trim();
	}
	if (retval == null || retval.length() == 0) {
	    throw new NullPointerException("Line length was zero");
	}
	return retval;
    }
    
    /**
     *  Methode zum Zerlegen einer gelesenen Zeile in die Token
     * auch mit Berücksichtigung von " und '
     * @param line die komplette Zeile
     * @return Liste mit den Token
     */
    protected List splitLine(String line) {
	List elements = new ArrayList();
	int lasti = 0;
	boolean elemstart = true;

	// With separator ';', a;"x;y";b gives a, x;y and b: a quote at the start of a field skips
	// ahead to the matching quote, and a backslash inside skips the next character, so an escaped
	// quote does not close the section.
	for (int i = 0; i < line.length(); i++) {
	    if (line.charAt(i) == this.columnseparator) {
		elements.add(cropQuotes(line.substring(lasti,i).trim()));
		elemstart = true;
		lasti = i + 1;
	    } else if (elemstart && ((line.charAt(i) == '"') ||
	        (line.charAt(i) == '\''))) {
		char striend = line.charAt(i);
		for (i++; i < line.length() && line.charAt(i) != striend; i++)
		    if (line.charAt(i) == '\\') i++;
	    }
	    else {
		// Once a field has started with other text, later quotes are plain characters.
		elemstart = false;
	    }
	}
	// The last field is always added, so a line with n separators gives n+1 fields, and a trailing
	// separator gives an empty last field.
	elements.add(cropQuotes(line.substring(lasti).trim()));
	return elements;
    }

    private String cropQuotes(String s) {
	// Strips one pair of matching outer quotes; backslash escapes inside are left for makeString
	// to resolve.
	if (s == null || s.length() <= 1 || (s.charAt(0) != '"' && s.charAt(0) != '\'') || s.charAt(s.length() - 1) != s.charAt(0)) {
	    return s;
	}
	return s.substring(1,s.length() - 1);
    }

    /**
     *  Methode zum Konvertieren eines Strings
     * @param elem zu konvertierender String
     * @return konvertierter String
     */
    public static String makeString(String elem) {
	StringBuffer sb = new StringBuffer();
	char c;
	if (elem != null) {
	    for (int i = 0; i < elem.length(); i++) {
		c = elem.charAt(i);
		// A backslash drops itself and maps the next character; a character not listed in the
		// switch is dropped along with it, so \q yields nothing.
		if (c == '\\') {
		    i++;
		    if (i < elem.length()) {
			c = elem.charAt(i);
			switch (c) {
			case 'n':
			    sb.append('\n');
			    break;
			case 't':
			    sb.append('\t');
			    break;
			case '\"':
			    sb.append('\"');
			    break;
			case '\'':
			    sb.append('\'');
			    break;
			case '\\':
			    sb.append('\\');
			    break;
			}
		    }
		}
		else {
		    sb.append(c);
		}
	    }
	}
	// An empty result, including one from null or empty input, returns null.
	return (sb.length() > 0 ? sb.toString() : null);
    }

    /**
     *  Methode zum Konvertieren eines Strings
     * @param elem zu konvertierender String
     * @return konvertierter Integer
     */
    public static Integer makeInteger(String elem) {
	try {
	    return (elem == null || elem.length() <= 0) ? null : new Integer(
	        Integer.parseInt(elem));
	}
	catch (NumberFormatException e) {

	    // Text that is not an integer is parsed as a decimal with a comma or a point and
	    // truncated, so 3,7 becomes 3; text that is not a number at all throws
	    // NumberFormatException from here.
	    return new Integer((Double.valueOf(elem.replace(',', '.'))).intValue());
	}
    }

    /**
     *  Methode zum Konvertieren eines Strings
     * @param elem zu konvertierender String
     * @return konvertierter Double
     */
    public static Double makeFloat(String elem) {
	// Accepts a comma as decimal separator: 2,5 gives 2.5.
	return (elem == null || elem.length() <= 0) ? null : Double.valueOf(elem.replace(',', '.'));
    }

    public static Object makeStrint(String elem) {
	try {
	    // makeInteger throws NumberFormatException for non-numeric text, which selects the string
	    // form; numeric text such as 4.9 becomes the Integer 4.
	    return makeInteger(elem);
	}
	catch (NumberFormatException e) {
	    return makeString(elem);
	}
    }

    /**
     *  Methode zum Konvertieren eines Strings
     * @param elem zu konvertierender String
     * @return konvertierter Boolean, null wenn keine Logikoperation
     */
    public static Boolean makeBool(String elem) {
	// Matching ignores case; any text other than true, false, 1 or 0 returns null, which interpret
	// then replaces with the column default.
	elem = elem.trim().toUpperCase();
	if (elem.equals("FALSE") || elem.equals("0")) {
	    return Boolean.FALSE;
	}
	if (elem.equals("TRUE") || elem.equals("1")) {
	    return Boolean.TRUE;
	}
	return null;
    }

    /**
     *  Methode zum Konvertieren eines Strings
     * @param elem zu konvertierender String
     * @return konvertiertes EDate ohne eventuelle Millisekunden
     */
    public static EDate makeDate(String elem) {
	if (elem == null || elem.length() == 0) {
	    return null;
	}
	long[] parts = new long[6];
	// Up to six numbers separated by any of . / : - or a space fill the parts in the order
	// written; unfilled time parts stay 0, and a non-numeric token throws NumberFormatException.
	StringTokenizer st = new StringTokenizer(elem,"./:- ");
	int nrnr = 0;
	while (nrnr < parts.length && st.hasMoreElements()) {
	    parts[nrnr++] = Long.parseLong(st.nextToken());
	}
	if (nrnr == 0) {
	    throw new IllegalArgumentException("Date <" + elem +
	        "> could not have been interpreted");
	}

	// The first non-digit character picks the layout; for an all-digit string firstsep ends as a
	// digit, which leads to the compact branch.
	char firstsep = ' ';
	for (int i = 0; i < elem.length(); i++) {
	    firstsep = elem.charAt(i);
	    if (!Character.isDigit(firstsep)) break;
	}


	// The dotted form is day.month.year, the slashed form month/day/year and the dashed form
	// year-month-day; each needs exactly three parts or five or six, so a date with only an hour
	// is rejected. A year below 90 gets 2000 added, and 90 to 99 gets 1900.
	if (firstsep == '.' && (nrnr == 3 || nrnr > 4) ) {
	    if (parts[2] >= 0 && parts[2] < 90) {
		parts[2] = parts[2] + 2000;
	    }
	    if (parts[2] >= 90 && parts[2] < 100) {
		parts[2] = parts[2] + 1900;
	    }
	    return new EDate((int)parts[2], (int)parts[1], (int)parts[0],(int)parts[3],(int)parts[4],(int)parts[5]);
	} else if (firstsep == '/' && (nrnr == 3 || nrnr > 4)) {
	    if (parts[2] >= 0 && parts[2] < 90) {
		parts[2] = parts[2] + 2000;
	    }
	    if (parts[2] >= 90 && parts[2] < 100) {
		parts[2] = parts[2] + 1900;
	    }
	    return new EDate((int)parts[2], (int)parts[0], (int)parts[1],(int)parts[3],(int)parts[4],(int)parts[5]);
	} else if (firstsep == '-' && (nrnr == 3 || nrnr > 4)) {
	    if (parts[0] >= 0 && parts[0] < 90) {
		parts[0] = parts[0] + 2000;
	    }
	    if (parts[0] >= 90 && parts[0] < 100) {
		parts[0] = parts[0] + 1900;
	    }
	    return new EDate((int)parts[0], (int)parts[1], (int)parts[2],(int)parts[3],(int)parts[4],(int)parts[5]);
	} else if (nrnr < 3) { // kompakte Ziffernfolge, ggf. mit getrennter Uhrzeit
            // The compact form reads the digits as yyyyMMddHHmmss; with two parts, the second is
            // the time of day and fills the last six digits.
            long all = (nrnr == 2 ? parts[0] * 1000000 + parts[1] : parts[0]);
	    if (all < 100000000l) { // zu klein
		throw new IllegalArgumentException("Date <" + elem +
		    "> could not have been interpreted");
	    }
	    // Values below 900000000000 get 20 prepended as century digits, so a twelve-digit
	    // yyMMddHHmmss becomes 20yyMMddHHmmss; twelve-digit values from 900000000000 on get 19.
	    if (all < 900000000000l) { // expand to 21st century
		all = all + 20000000000000l;
	    }
	    if (all > 899999999999l && all < 1000000000000l) { // expand to 20th century
		all = all + 19000000000000l;
	    }
	    if (all > 99999999999999l) {
		throw new IllegalArgumentException("Date <" + elem +
		    "> could not have been interpreted");
	    }
	    // Splits the 14 digits into year, month, day, hour, minute and second by integer division
	    // and modulo 100.
	    return new EDate((int)(all / 10000000000l),(int)((all / 100000000l) % 100),(int)((all / 1000000l) % 100),
	        (int)((all/10000l) % 100),(int)((all/100l)%100),(int)(all % 100));
	} else {
	    throw new IllegalArgumentException("Date <" + elem +
		    "> could not have been interpreted");
	}
    }
}
