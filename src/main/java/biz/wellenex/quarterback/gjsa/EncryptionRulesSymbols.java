/*
 * Maps the server's four encryption rules to the numbers 1 to 4 and back, exactly and
 * case-sensitively; unknown names give -1 and unknown numbers give null.
 */
package biz.wellenex.quarterback.gjsa;

public final class EncryptionRulesSymbols
	extends ChatSymbolHolder {

	public static final EncryptionRulesSymbols instance = new EncryptionRulesSymbols ();

	public final static int WANTED = 1;
	public final static int FORCED = 2;
	public final static int ALLOWED = 3;
	public final static int FORBIDDEN = 4;

	public int symbolToNumeric (String symbol) {
		if (symbol.equals ("WANTED")) return WANTED;
		if (symbol.equals ("FORCED")) return FORCED;
		if (symbol.equals ("ALLOWED")) return ALLOWED;
		if (symbol.equals ("FORBIDDEN")) return FORBIDDEN;
		return -1;
	}

	public String numericToSymbol (int numeric) {
		switch (numeric) {
			case WANTED: return "WANTED";
			case FORCED: return "FORCED";
			case ALLOWED: return "ALLOWED";
			case FORBIDDEN: return "FORBIDDEN";
			default: return null;
		}
	}

	public String getSymbolSetName () {
		return "EncryptionRulesSymbols";
	}

	/**
	 * A new array on each call: family 1, version 0, increment 0.
	 */
	public int [] getSymbolSetVersion () {
		return new int [] {1, 0, 0};
	}

} // class
