package biz.wellenex.quarterback.gjsa;

import java.io.Serializable;
import java.util.Vector;

/** A reply of the server: a reply type and an optional result. */
public class ServerReply implements Serializable {

	/** The registered reply symbol sets, searched in order. */
	public static final Vector cshv = new Vector ();

	public int type;
	public Object result;
	/** false hides the result in logs */
	public boolean showparam = true;

	public ServerReply (int type) {
		this.type = type;
	}

	public ServerReply (int type, Object result) {
		this.type = type;
		this.result = result;
	}

	public ServerReply (int type, Object result, boolean showparam) {
		this (type, result);
		this.showparam = showparam;
	}

	public static void addChatSymbolHolder (ChatSymbolHolder csh) {
		ServerRequest.addTo (cshv, csh);
	}

	/** @return the number of the reply symbol, or -1 */
	public static int getReplyNum (String symbol) {
		return ServerRequest.numOf (cshv, symbol);
	}

	public String replyTypeName () {
		return ServerRequest.symbolOf (cshv, type);
	}

	public int getReplyType () {
		return type;
	}

	public Object getResult () {
		return result;
	}

	public boolean equals (Object o) {
		if (!(o instanceof ServerReply)) return false;
		ServerReply other = (ServerReply) o;
		return type == other.type && showparam == other.showparam
			&& (result == null ? other.result == null : result.equals (other.result));
	}

	public int hashCode () {
		return type;
	}

	public String toString () {
		return replyTypeName () + (result == null ? "" : " " + result);
	}

} // class
