/*
 * Maps the reply symbols of GJSA to their numbers and back as one ChatSymbolHolder;
 * CBServerConnector compares handshake replies against OK, and ServerEnvelope treats a BYE reply
 * as closing.
 */
package biz.wellenex.quarterback.gjsa;

public final class BasicReplySymbols
	extends ChatSymbolHolder {

	/**
	 * One shared instance; the class keeps no state, so every caller can use it.
	 */
	public static final BasicReplySymbols instance = new BasicReplySymbols ();

	/**
	 * The numbers are not consecutive, so a number between two symbols, such as 15, has no name.
	 */
	public final static int BYE = 10;
	public final static int OK = 20;
	public final static int CONFIRM = 30;
	public final static int REJECT = 40;
	public final static int ERROR = 70;
	public final static int CONNECTIONERROR = 90;
	public final static int ENVELOPEERROR = 100;
	public final static int BURSTPART = 140;
	public final static int BURSTEND = 150;
	public final static int BURSTSTOPPED = 160;
	public final static int BURSTERROR = 170;
	public final static int LOGMESSAGE = 180;
	/**
	 * ADMINMESSAGE, EXITPENDING, EXITSTOPPED and EXITANNOUNCED take 191 to 194, inside the gap
	 * left below CONNECTIONOPENED at 200.
	 */
	public final static int EXITCOUNTDOWN = 190;
	public final static int ADMINMESSAGE = 191;
	public final static int EXITPENDING = 192;
	public final static int EXITSTOPPED = 193;
	public final static int EXITANNOUNCED = 194;
	public final static int CONNECTIONOPENED = 200;
	public final static int CONNECTIONCLOSED = 210;
	public final static int CONNECTIONCHANGED = 220;
	public final static int CONNECTIONSTATE = 230;

	/**
	 * Compares the symbol exactly and case-sensitively against each name in turn; "ok" or an
	 * unknown name gives -1, and a null symbol throws NullPointerException.
	 */
	public int symbolToNumeric (String symbol) {
		if (symbol.equals ("BYE")) return BYE;
		if (symbol.equals ("OK")) return OK;
		if (symbol.equals ("CONFIRM")) return CONFIRM;
		if (symbol.equals ("REJECT")) return REJECT;
		if (symbol.equals ("ERROR")) return ERROR;
		if (symbol.equals ("CONNECTIONERROR")) return CONNECTIONERROR;
		if (symbol.equals ("ENVELOPEERROR")) return ENVELOPEERROR;
		if (symbol.equals ("BURSTPART")) return BURSTPART;
		if (symbol.equals ("BURSTEND")) return BURSTEND;
		if (symbol.equals ("BURSTSTOPPED")) return BURSTSTOPPED;
		if (symbol.equals ("BURSTERROR")) return BURSTERROR;
		if (symbol.equals ("LOGMESSAGE")) return LOGMESSAGE;
		if (symbol.equals ("EXITCOUNTDOWN")) return EXITCOUNTDOWN;
		if (symbol.equals ("ADMINMESSAGE")) return ADMINMESSAGE;
		if (symbol.equals ("EXITPENDING")) return EXITPENDING;
		if (symbol.equals ("EXITSTOPPED")) return EXITSTOPPED;
		if (symbol.equals ("EXITANNOUNCED")) return EXITANNOUNCED;
		if (symbol.equals ("CONNECTIONOPENED")) return CONNECTIONOPENED;
		if (symbol.equals ("CONNECTIONCLOSED")) return CONNECTIONCLOSED;
		if (symbol.equals ("CONNECTIONCHANGED")) return CONNECTIONCHANGED;
		if (symbol.equals ("CONNECTIONSTATE")) return CONNECTIONSTATE;
		return -1;
	}

	/**
	 * Exact inverse of symbolToNumeric over the same 21 constants; any other number gives null.
	 */
	public String numericToSymbol (int numeric) {
		switch (numeric) {
			case BYE: return "BYE";
			case OK: return "OK";
			case CONFIRM: return "CONFIRM";
			case REJECT: return "REJECT";
			case ERROR: return "ERROR";
			case CONNECTIONERROR: return "CONNECTIONERROR";
			case ENVELOPEERROR: return "ENVELOPEERROR";
			case BURSTPART: return "BURSTPART";
			case BURSTEND: return "BURSTEND";
			case BURSTSTOPPED: return "BURSTSTOPPED";
			case BURSTERROR: return "BURSTERROR";
			case LOGMESSAGE: return "LOGMESSAGE";
			case EXITCOUNTDOWN: return "EXITCOUNTDOWN";
			case ADMINMESSAGE: return "ADMINMESSAGE";
			case EXITPENDING: return "EXITPENDING";
			case EXITSTOPPED: return "EXITSTOPPED";
			case EXITANNOUNCED: return "EXITANNOUNCED";
			case CONNECTIONOPENED: return "CONNECTIONOPENED";
			case CONNECTIONCLOSED: return "CONNECTIONCLOSED";
			case CONNECTIONCHANGED: return "CONNECTIONCHANGED";
			case CONNECTIONSTATE: return "CONNECTIONSTATE";
			default: return null;
		}
	}

	public String getSymbolSetName () {
		return "BasicReplySymbols";
	}

	/**
	 * A new array on each call, so a caller may change it without affecting others: family 1,
	 * version 0, increment 0.
	 */
	public int [] getSymbolSetVersion () {
		return new int [] {1, 0, 0};
	}

} // class
