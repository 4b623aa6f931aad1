/*
 * Carries a command number and an optional parameter array to the server. A shared static vector
 * of ChatSymbolHolder objects translates between command numbers and their symbolic names. Its
 * package-level helpers addTo, symbolOf and numOf take any such vector, and ServerReply calls them
 * with its own vector. A lookup asks each registered holder in the order it was added, and the
 * first hit wins.
 */
package biz.wellenex.quarterback.gjsa;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/** A request to the server: a command number and its parameters. */
public class ServerRequest implements Serializable {

	/** The registered request symbol sets, searched in order. */
	public static final Vector cshv = new Vector ();

	public int command;
	/**
	 * May be null; getParam and getParamCount treat null as having no parameters.
	 */
	private Object [] params;

	public ServerRequest () {
		this (-1);
	}

	public ServerRequest (int command) {
		this.command = command;
	}

	public ServerRequest (int command, Object [] params) {
		this.command = command;
		this.params = params;
	}

	public ServerRequest (int command, Object param) {
		this (command, new Object [] {param});
	}

	public ServerRequest (int command, Object param1, Object param2) {
		this (command, new Object [] {param1, param2});
	}

	public static void addChatSymbolHolder (ChatSymbolHolder csh) {
		addTo (cshv, csh);
	}

	/**
	 * The duplicate check and the add both run under the vector's lock, so two threads registering
	 * the same symbol set name add it only once.
	 */
	static void addTo (Vector v, ChatSymbolHolder csh) {
		synchronized (v) {
			for (Iterator it = v.iterator (); it.hasNext ();)
				if (((ChatSymbolHolder) it.next ()).getSymbolSetName ().equals (csh.getSymbolSetName ())) return;
			v.add (csh);
		}
	}

	/**
	 * Falls back to the number as decimal text when no holder knows it, so 42 becomes "42".
	 */
	static String symbolOf (Vector v, int num) {
		synchronized (v) {
			for (Iterator it = v.iterator (); it.hasNext ();) {
				String s = ((ChatSymbolHolder) it.next ()).numericToSymbol (num);
				if (s != null) return s;
			}
		}
		return Integer.toString (num);
	}

	/**
	 * A holder's answer counts only if it is not negative; otherwise the symbol is parsed as a
	 * plain integer, so "17" gives 17 and an unknown word gives -1.
	 */
	static int numOf (Vector v, String symbol) {
		synchronized (v) {
			for (Iterator it = v.iterator (); it.hasNext ();) {
				int n = ((ChatSymbolHolder) it.next ()).symbolToNumeric (symbol);
				if (n >= 0) return n;
			}
		}
		try {
			return Integer.parseInt (symbol);
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}

	/** @return the number of the command symbol, or -1 */
	public static int getCommandNum (String symbol) {
		return numOf (cshv, symbol);
	}

	public String getCommandName () {
		return symbolOf (cshv, command);
	}

	public int getCommand () {
		return command;
	}

	public void setCommand (int command) {
		this.command = command;
	}

	/** @return the parameter or <i>null</i> if there is none at i */
	public Object getParam (int i) {
		// An index out of range returns null instead of throwing.
		return params == null || i < 0 || i >= params.length ? null : params [i];
	}

	public int getParamCount () {
		return params == null ? 0 : params.length;
	}

	public void setParam (Object [] params) {
		this.params = params;
	}

	public ServerRequest setCmdAndParams (int command, Object [] params) {
		this.command = command;
		this.params = params;
		return this;
	}

	public boolean equals (Object o) {
		if (!(o instanceof ServerRequest)) return false;
		ServerRequest other = (ServerRequest) o;
		if (command != other.command || getParamCount () != other.getParamCount ()) return false;
		// A null array and an empty array both count 0 parameters, so they compare equal;
		// deepEquals compares nested arrays by content.
		return getParamCount () == 0 || Arrays.deepEquals (params, other.params);
	}

	public int hashCode () {
		// This stays consistent with equals, because equal requests always share the same command.
		return command;
	}

	public String toString () {
		return Obj2StrParser.parseRequest (new ServerEnvelope (this), true);
	}

} // class
