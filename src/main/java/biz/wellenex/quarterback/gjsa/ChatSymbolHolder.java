package biz.wellenex.quarterback.gjsa;

import java.util.List;
import java.util.Vector;

/**
   A ChatSymbolHolder maps the symbols of one symbol set (commands,
   replies or states) to their numbers and back.
 **/
public abstract class ChatSymbolHolder {

	public ChatSymbolHolder () {
	}

	/** @return the number of the symbol or -1 */
	public abstract int symbolToNumeric (String symbol);

	/** @return the symbol of the number or <i>null</i> */
	public abstract String numericToSymbol (int numeric);

	/** @return the name of the symbol set */
	public abstract String getSymbolSetName ();

	/** @return {protocol family, intra family version, increment} */
	public abstract int [] getSymbolSetVersion ();

	/** @return the version as a List of Integers, for comparison with a peer's version */
	public List getSymbolSetVersionV () {
		int [] v = getSymbolSetVersion ();
		Vector retval = new Vector ();
		for (int i = 0; i < v.length; i++)
			retval.add (new Integer (v [i]));
		return retval;
	}

} // class
