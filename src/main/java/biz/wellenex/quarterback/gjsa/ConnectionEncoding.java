package biz.wellenex.quarterback.gjsa;

public final class ConnectionEncoding
	extends ChatSymbolHolder {

	public static final ConnectionEncoding instance = new ConnectionEncoding ();

	public int symbolToNumeric (String symbol) {
		int i = -1;
		if (symbol.equals ("JAVAOBJECT")) i = 10; 
		else if (symbol.equals ("STRING_ISO_8859_15")) i = 20; 
		else if (symbol.equals ("STRING_UTF_8")) i = 30; 
		return i;
	}

	public String numericToSymbol (int numeric) {
		switch (numeric) {
			case 10: return "JAVAOBJECT"; 
			case 20: return "STRING_ISO_8859_15"; 
			case 30: return "STRING_UTF_8"; 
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
		int [] version = new int [] {1, 0, 0};
		return version;
	}

} // class
