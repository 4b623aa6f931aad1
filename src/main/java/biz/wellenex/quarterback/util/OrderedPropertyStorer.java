package biz.wellenex.quarterback.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Stores Properties sorted by key, so that the files are easier to read
 * for humans and stay reproducable. Each property is written on exactly
 * one line; an optional header is written as a comment line.
 * The line separator is either the platform one or a UNIX linefeed.
 * There are NO dependencies to Quaterback
 */
public final class OrderedPropertyStorer {

    /**
     * the default instance used by the static and default methods
     */
    private static OrderedPropertyStorer singleton = new OrderedPropertyStorer(false, false);
    /**
     * Stored and reported through setCVS and isCVS.
     */
    private boolean iscvs;
    private boolean isunixlinefeed;

    /**
     * setCVS sets the CVS flag of this storer.
     */
    public void setCVS(boolean iscvs) {
        this.iscvs = iscvs;
    }

    /**
     * isCVS tests whether the CVS flag is set
     */
    public boolean isCVS() {
        return iscvs;
    }

    /**
     * Do (or not) use UNIX linefeeds instead of the platform line separator
     */
    public void setUnixLineFeed(boolean b) {
        isunixlinefeed = b;
    }

    public boolean isUnixLineFeed() {
        return isunixlinefeed;
    }

    /**
     * Changes the shared default instance, not this one.
     */
    public void setDefaultCVS(boolean b) {
        singleton.setCVS(b);
    }

    public boolean isDefaultCVS() {
        return singleton.isCVS();
    }

    public void setDefaultUnixLineFeed(boolean b) {
        singleton.setUnixLineFeed(b);
    }

    public boolean isDefaultUnixLineFeed() {
        return singleton.isUnixLineFeed();
    }

    public OrderedPropertyStorer(boolean iscvs, boolean isunixlinefeed) {
        this.iscvs = iscvs;
        this.isunixlinefeed = isunixlinefeed;
    }

    /**
     * Convert a nibble to a hex character
     * @param	nibble	the nibble to convert.
     */
    private char toHex(int nibble) {
        // Only the low four bits are used, so 10 gives 'A' and 26 also gives 'A'.
        return "0123456789ABCDEF".charAt(nibble & 0xF);
    }

    /**
     * Converts unicodes to encoded &#92;uxxxx
     * and writes out any of the characters in specialSaveChars
     * with a preceding slash
     * @param	theString	the string to convert.
     * @param	escapeSpace	a boolean to sspecify if spaces have to be escaped.
     */
    private String saveConvert(String theString,
            boolean escapeSpace) {
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len * 2);

        for (int x = 0; x < len; x++) {
            char aChar = theString.charAt(x);
            switch (aChar) {
                case ' ':
                    // A leading space is always escaped, so load does not drop it; keys escape
                    // every space, because an unescaped space would end the key.
                    if (x == 0 || escapeSpace) {
                        outBuffer.append('\\');
                    }
                    outBuffer.append(' ');
                    break;
                case '\\':
                    outBuffer.append('\\').append('\\');
                    break;
                case '\t':
                    outBuffer.append('\\').append('t');
                    break;
                case '\n':
                    outBuffer.append('\\').append('n');
                    break;
                case '\r':
                    outBuffer.append('\\').append('r');
                    break;
                case '\f':
                    outBuffer.append('\\').append('f');
                    break;
                default:
                    if (aChar < ' ' || aChar > '~') {
                        outBuffer.append('\\').append('u')
                                .append(toHex((aChar >> 12) & 0xF))
                                .append(toHex((aChar >> 8) & 0xF))
                                .append(toHex((aChar >> 4) & 0xF))
                                .append(toHex(aChar & 0xF));
                    } else {
                        // Space, tab, CR, LF and FF are handled by the cases above, so only '=',
                        // ':', '#' and '!' still reach this escape; unescaped, they would split
                        // the key or start a comment line.
                        if ("=: \t\r\n\f#!".indexOf(aChar) != -1) {
                            outBuffer.append('\\');
                        }
                        outBuffer.append(aChar);
                    }
            }
        }
        return outBuffer.toString();
    }

    /**
     * Writes the property list (key and element pairs) of the given
     * <code>Properties</code>, sorted by key,
     * to the output stream in a format suitable for
     * loading into a
     * <code>Properties</code> table using the
     * <code>load</code> method.
     * <p>
     * Properties from the defaults table of the <code>Properties</code>
     * table (if any) are <i>not</i> written out by this method.
     * <p>
     * After the entries have been written, the output stream is flushed.
     * The output stream remains open after this method returns.
     *
     * @param      properties   the properties to be written.
     * @param      out          an output stream.
     * @param      header       a description of the property list.
     * @exception  IOException  if writing this property list
     *		          to the specified output stream throws an
     * <tt>IOException</tt>.
     * @exception  ClassCastException  if the <code>Properties</code> object
     *             contains any keys or values that are not
     *             <code>Strings</code>.
     */
    public void store(Properties properties, OutputStream out, String header)
            throws IOException {
        BufferedWriter awriter;

        // ISO 8859-1 is the encoding Properties.load(InputStream) expects; after escaping, every
        // written character is ASCII anyway.
        awriter = new BufferedWriter(new OutputStreamWriter(out, "8859_1"));
        if (header != null) {
            writeln(awriter, "#" + header);
        }
        // A TreeSet sorts the keys in String order, which makes the output reproducible; a
        // non-String key throws ClassCastException here.
        SortedSet keys = new TreeSet();
        keys.addAll((Collection) properties.keySet());

        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String val, key = (String) it.next();
            // Hashtable get, not getProperty, so values from the defaults table are never read and
            // a non-String value throws ClassCastException.
            val = (String) properties.get(key);
            key = saveConvert(key, true);
            /* No need to escape embedded and trailing spaces for value, hence
             * pass false to flag.
             */
            val = saveConvert(val, false);
            writeln(awriter, key + "=" + val);
        }
        // Only flushed, not closed, because closing the writer would also close the caller's
        // stream.
        awriter.flush();
    }

    private void writeln(BufferedWriter bw, String s)
            throws IOException {
        bw.write(s);
        // A bare '\n' gives the same bytes on every platform; newLine() uses the platform
        // separator.
        if(isunixlinefeed) {
          bw.write('\n');
        } else {
          bw.newLine();
        }
    }

    /**
     * static store method using default settings - mainly for calling libraries
     */
    public static void storeDefault(Properties properties, OutputStream out, String header)
            throws IOException {
        // Uses the shared instance, so its line-ending setting comes from earlier
        // setDefaultUnixLineFeed calls.
        singleton.store(properties, out, header);
    }
}
