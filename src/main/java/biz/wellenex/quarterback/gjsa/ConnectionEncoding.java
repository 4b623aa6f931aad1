/*
 * Maps the three connection encoding names to their numeric codes and back, as a fixed symbol set
 * reporting version 1.0.0; the shared instance serves all callers.
 */
package biz.wellenex.quarterback.gjsa;

public final class ConnectionEncoding
	extends ChatSymbolHolder {

	public static final ConnectionEncoding instance = new ConnectionEncoding ();

	public int symbolToNumeric (String symbol) {
		// Unknown names give -1, and numericToSymbol gives null for unknown codes.
		int i = -1;
		if (symbol.equals ("JAVAOBJECT")) i = JAVAOBJECT; 
		else if (symbol.equals ("STRING_ISO_8859_15")) i = STRING_ISO_8859_15; 
		else if (symbol.equals ("STRING_UTF_8")) i = STRING_UTF_8; 
		return i;
	}

	public String numericToSymbol (int numeric) {
		switch (numeric) {
			case JAVAOBJECT: return "JAVAOBJECT"; 
			case STRING_ISO_8859_15: return "STRING_ISO_8859_15"; 
			case STRING_UTF_8: return "STRING_UTF_8"; 
			default: return null;
		}
	}

	public String getSymbolSetName () {
		return "ConnectionEncoding";
	}
	public final static int JAVAOBJECT = 10;
	public final static int STRING_ISO_8859_15 = 20;
	public final static int STRING_UTF_8 = 30;

	public int [] getSymbolSetVersion () {
		return new int [] {1, 0, 0};
	}

} // class
