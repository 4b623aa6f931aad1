/*
 * Writes rows from maps as separator-delimited lines in the column order given by putInValueType,
 * quoting and escaping text in the form CSVReader.makeString undoes. A lower-cased, quoted header
 * line is written once, on the first putNextLine after setOutputStream, so a stream with no rows
 * stays empty. Each cell goes through elementToString, which picks a format by the column's TYPE
 * and hands unknown types to a Converter registered with addConverter. Output is buffered until
 * flush or close.
 */
package biz.wellenex.quarterback.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CSVWriter Klasse
 */
public class CSVWriter extends CSVHandler {


    /** Typbeschreibungen der Spalten, in Ausgabereihenfolge */
    private List valuetype;
    /** Der Writer*/
    private PrintWriter bw;

    private boolean wroteheader = false;

    private Map additionalconverter;


public CSVWriter() {
    this.valuetype = new ArrayList();
    this.additionalconverter = new HashMap();
}

    public CSVWriter(Integer type, Converter c) {
	this();
	this.addConverter(type, c);
    }

    public void addConverter(Integer type, Converter c) {
	additionalconverter.put(type,c);
    }

    protected void putInValueType(String key, Map h) {
	// Stores the key inside the caller's map, which becomes part of the column list; adding the
	// same key twice gives two columns.
	h.put("KEY",key);
	valuetype.add(h);
    }

 protected void removeValueType(String key) {
	// The index advances only when nothing was removed, so consecutive entries with the same key
	// are all removed.
	for (int i = 0; i < valuetype.size();) {
	    Map h = (Map)valuetype.get(i);
	    String s = (String)h.get("KEY");
	    if (key.equals(s)) {
		valuetype.remove(i);
	    } else {
		i++;
	    }
	}
    }


    public void removeKeyValues() {
	this.valuetype.clear();
    }


    public void setOutputStream(OutputStream os) throws IOException {
	// Only the DOS coding is recoded; any other coding writes in the platform default charset.
	if (coding == Recode.DOS) {
	    this.bw = new PrintWriter(new OutputStreamWriter(
	        new ByteRecodingFilterOutputStream(coding, os)));
	}
	else {
	    this.bw = new PrintWriter(new OutputStreamWriter(os)); // Defaultcharset
	}
	// A new stream gets its own header.
	wroteheader = false;
    }

    private void writeHeader() {
	if (wroteheader) {
	    return;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < this.valuetype.size(); i++) {
	    Map h = (Map)valuetype.get(i);
	    String key = ((String)h.get("KEY")).toLowerCase();
	    if (i > 0) {
		sb.append(columnseparator);
	    }
	    sb.append('"').append(key).append('"');
	}
	printLine(sb);
	wroteheader = true;
    }

    private String escapeCharacters(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '\n':
		sb.append("\\n"); break;
	    case '\t':
		sb.append("\\t"); break;
	    case '\"':
		sb.append("\\\""); break;
	    case '\\':
		sb.append("\\\\"); break;
	    case '\'':
		sb.append("\\\'"); break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    protected String elementToString(int column, Object o) {
	Map h = (Map)valuetype.get(column);
	if (o == null) {
	    // A missing value takes the column DEFAULT; a Null marker or a missing default writes an
	    // empty field.
	    o = h.get("DEFAULT");
	}
	if (o == null || o instanceof Null) {
	    return "";
	}
	Integer icoltype = (Integer)h.get("TYPE");
	int coltype = icoltype.intValue();
	switch (coltype) {
	case iINT: // Integer
	    return o.toString();
	case iFLOAT: // Gleitkomma
	    // Rewrites the point in the toString output, so 2.5 becomes 2,5 with a comma separator.
	    return (decimalseparator != '.' ? o.toString().replace('.',decimalseparator) : o.toString());
	case iSTRING: // String
	    return "\"" + escapeCharacters(o.toString())
	        + '\"';
	case iDATE: // Datum
	    return ((EDate)o).getCSVDate();
	case iSTRINT: // Integer oder String
	    // Numbers stay unquoted, and anything else is written as an escaped string.
	    return (o instanceof Number ? o.toString() : "\"" + escapeCharacters(o.toString()) + '\"');
	case iBOOL: // Boolean
	    return "\"" + o.toString() + '\"';
	default:
	    // Converters are keyed by the same Integer as TYPE; without one, the value's toString is
	    // written raw, neither quoted nor escaped.
	    Converter c = (Converter)additionalconverter.get(icoltype);
	    if (c != null) {
		return c.elementToString(o);
	    }
	    return o.toString();
	}
    }

    public interface Converter {
	public String elementToString(Object o);
    }

    public void putNextLine(Map h) {
	if (!wroteheader) {
	    writeHeader();
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < valuetype.size(); i++) {
	    if (i > 0) {
		sb.append(columnseparator);
	    }
	    // Values are looked up by the exact KEY, so map keys must match in case, and absent keys
	    // fall back to the default.
	    sb.append(elementToString(i,h.get(((Map)valuetype.get(i)).get("KEY"))));
	}
	printLine(sb);
    }

    private void printLine(StringBuffer line) {
	bw.println(line.toString());
    }


    public void flush() {
	bw.flush();
    }

    public void close() {
	bw.close();
    }
}
