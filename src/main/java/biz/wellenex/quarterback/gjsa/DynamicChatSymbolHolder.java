/*
 * Symbol set whose name-to-number pairs are added at run time and kept in two maps, one for each
 * lookup direction.
 */
package biz.wellenex.quarterback.gjsa;

import java.util.HashMap;
import java.util.Map;

public class DynamicChatSymbolHolder
	extends ChatSymbolHolder {

	private String symbolsetname;
	private Map byint;
	private Map bystring;

	public DynamicChatSymbolHolder (String symbolSetName) {
		super ();
		this.symbolsetname = symbolSetName;
		byint = new HashMap ();
		bystring = new HashMap ();
	}

	public void addSymbol (int ival, String sval) {
		Integer iival = new Integer (ival);
		// Rejects a pair if either the number or the name is already in use, so the mapping stays
		// one-to-one.
		if (byint.containsKey (iival) || 
				bystring.containsKey (sval)) throw new CommandException ("error.alreadydefined");
		byint.put (iival, sval);
		bystring.put (sval, iival); 
	}

	public int symbolToNumeric (String symbol) {
		try {
			// A missing name makes the cast value null, and unboxing it throws; the catch turns
			// that into -1, and numericToSymbol gives null in the same way.
			return ((Integer) bystring.get (symbol)).intValue ();
		} catch (NullPointerException npe) {
			return -1;
		}
	}

	public String numericToSymbol (int numeric) {
		try {
			return byint.get (new Integer (numeric)).toString ();
		} catch (NullPointerException npe) {
			return null;
		}
	}

	public String getSymbolSetName () {
		return this.symbolsetname;
	}

	public int [] getSymbolSetVersion () {
		return new int [] {1,0,0};
	}

}
