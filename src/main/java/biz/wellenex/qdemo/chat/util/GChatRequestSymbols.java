/*
 * Maps the five named chat request codes to their numbers and back, and exposes one shared
 * instance with set name GChatRequestSymbols and version 1.0.0.
 */
package biz.wellenex.qdemo.chat.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

public final class GChatRequestSymbols extends ChatSymbolHolder {

	public static final int CHATLOGIN = 1000;
	public static final int SENDMESSAGE = 2000;
	public static final int GETCHATTERS = 1500;
	public static final int SENDFILE = 2200;
	public static final int RECEIVEFILE = 2210;

	public final static GChatRequestSymbols instance = new GChatRequestSymbols();

	@Override
	public int symbolToNumeric(String symbolname) {
		if (symbolname.equals("CHATLOGIN"))
			return CHATLOGIN;
		if (symbolname.equals("GETCHATTERS"))
			return GETCHATTERS;
		if (symbolname.equals("RECEIVEFILE"))
			return RECEIVEFILE;
		if (symbolname.equals("SENDFILE"))
			return SENDFILE;
		if (symbolname.equals("SENDMESSAGE"))
			return SENDMESSAGE;
		// Unknown names yield -1; a null name throws, since equals is called on it.
		return -1;
	}

	@Override
	public String numericToSymbol(int numeric) {
		switch (numeric) {
		case RECEIVEFILE:
			return "RECEIVEFILE";
		case SENDFILE:
			return "SENDFILE";
		case SENDMESSAGE:
			return "SENDMESSAGE";
		case GETCHATTERS:
			return "GETCHATTERS";
		case CHATLOGIN:
			return "CHATLOGIN";
		}
		// Any number not listed above yields null.
		return null;
	}

	@Override
	public String getSymbolSetName() {
		return "GChatRequestSymbols";
	}

	@Override
	public int[] getSymbolSetVersion() {
		// A new array is built on every call, so a caller that changes it affects no one else.
		return new int[] { 1, 0, 0 };
	}
}
