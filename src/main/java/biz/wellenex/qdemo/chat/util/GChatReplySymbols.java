/*
 * Maps three named chat reply codes to their numbers and back, and exposes one shared instance
 * with set name GChatReplySymbols and version 1.0.0.
 */
package biz.wellenex.qdemo.chat.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

public final class GChatReplySymbols extends ChatSymbolHolder {

	public static final int BROADCASTMESSAGE = 1000;
	public static final int CHATTERADDED = 1200;
	public static final int CHATTERREMOVED = 1210;

	public final static GChatReplySymbols instance = new GChatReplySymbols();

	@Override
	public int symbolToNumeric(String symbolname) {
		if (symbolname.equals("BROADCASTMESSAGE"))
			return BROADCASTMESSAGE;
		if (symbolname.equals("CHATTERADDED"))
			return CHATTERADDED;
		if (symbolname.equals("CHATTERREMOVED"))
			return CHATTERREMOVED;
		// Unknown names yield -1; a null name throws, since equals is called on it.
		return -1;
	}

	@Override
	public String numericToSymbol(int numeric) {
		switch (numeric) {
		case CHATTERREMOVED:
			return "CHATTERREMOVED";
		case CHATTERADDED:
			return "CHATTERADDED";
		case BROADCASTMESSAGE:
			return "BROADCASTMESSAGE";
		}
		// Any other number yields null.
		return null;
	}

	@Override
	public String getSymbolSetName() {
		return "GChatReplySymbols";
	}

	@Override
	public int[] getSymbolSetVersion() {
		return new int[] { 1, 0, 0 };
	}

}
