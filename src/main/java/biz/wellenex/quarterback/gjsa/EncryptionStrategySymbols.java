package biz.wellenex.quarterback.gjsa;

/**
   The client's strategy whether to encrypt a connection, compared with
   the server's EncryptionRulesSymbols: never, only if the server forces it,
   if the server wants it, unless the server forbids it, always.
 **/
public final class EncryptionStrategySymbols
	extends ChatSymbolHolder {

	public static final EncryptionStrategySymbols instance = new EncryptionStrategySymbols ();

	public final static int NEVER = 1;
	public final static int ONFORCED = 2;
	public final static int ONWANTED = 3;
	public final static int ONALLOWED = 4;
	public final static int ALWAYS = 5;

	private final static String [] names = {"never", "onforced", "onwanted", "onallowed", "always"};

	public int symbolToNumeric (String symbol) {
		for (int i = 0; i < names.length; i++)
			if (names [i].equalsIgnoreCase (symbol)) return i + 1;
		return -1;
	}

	public String numericToSymbol (int numeric) {
		return numeric >= 1 && numeric <= names.length ? names [numeric - 1] : null;
	}

	public String getSymbolSetName () {
		return "EncryptionStrategySymbols";
	}

	public int [] getSymbolSetVersion () {
		return new int [] {1, 0, 0};
	}

} // class
