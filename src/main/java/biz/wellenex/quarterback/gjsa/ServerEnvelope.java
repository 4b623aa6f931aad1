/*
 * Holds the ordered requests and replies of one message together with its routing numbers.
 * Requests and replies each have their own list, and toString prints the request form when any
 * request is present, otherwise the reply form. It is Serializable for the object encoding, where
 * the informer is left out as transient.
 */
package biz.wellenex.quarterback.gjsa;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
   An envelope carries the requests to, or the replies from, one session of a
   connection: type 10 is synchronous, 30 free-floating; a target above 0
   addresses a connectionless connection; a sequence of -1 means none.
 **/
public class ServerEnvelope implements Serializable {

	public int type = 10;
	private int target = 0;
	private int sequence = -1;
	private int session = 0;
	private List requests = new ArrayList ();
	private List replies = new ArrayList ();
	private InetAddress source;
	/**
	 * Transient, so an envelope read back from an object stream has no informer and informSender
	 * does nothing.
	 */
	private transient InformableSender informer;

	public ServerEnvelope () {
	}

	public ServerEnvelope (ServerRequest sq) {
		requests.add (sq);
	}

	public ServerEnvelope (ServerRequest [] sqs) {
		// Copies the array's elements into the list, so later changes to the array do not show; a
		// null array throws NullPointerException.
		requests.addAll (Arrays.asList (sqs));
	}

	public ServerEnvelope (int type, ServerRequest sq) {
		this (sq);
		this.type = type;
	}

	public ServerEnvelope (int type, ServerReply sr) {
		this.type = type;
		replies.add (sr);
	}

	public ServerEnvelope (int type, int sequence, ServerReply sr) {
		this (type, sr);
		this.sequence = sequence;
	}

	public int getTarget () {
		return target;
	}

	public void setTarget (int target) {
		this.target = target;
	}

	public int getSequence () {
		return sequence;
	}

	public void setSequence (int sequence) {
		this.sequence = sequence;
	}

	public int getSession () {
		return session;
	}

	public void setSession (int session) {
		this.session = session;
	}

	public InetAddress getSource () {
		return source;
	}

	public void setSource (InetAddress source) {
		this.source = source;
	}

	public List getRequests () {
		return requests;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show up here.
	 */
	public void setRequests (List requests) {
		this.requests = requests;
	}

	public void removeRequests () {
		// Replaces the list instead of clearing it, so a list obtained earlier from getRequests
		// keeps its elements.
		requests = new ArrayList ();
	}

	public ServerRequest getFirstRequest () {
		return requests.isEmpty () ? null : (ServerRequest) requests.get (0);
	}

	public List getReplies () {
		return replies;
	}

	public void setReplies (List replies) {
		this.replies = replies;
	}

	/** Replaces all replies with this one. */
	public void setReply (ServerReply sr) {
		replies = new ArrayList ();
		replies.add (sr);
	}

	public void addReply (ServerReply sr) {
		replies.add (sr);
	}

	public ServerReply getFirstReply () {
		return replies.isEmpty () ? null : (ServerReply) replies.get (0);
	}

	public ServerReply getLastReply () {
		return replies.isEmpty () ? null : (ServerReply) replies.get (replies.size () - 1);
	}

	public ServerReply [] getReplyArray () {
		return (ServerReply []) replies.toArray (new ServerReply [replies.size ()]);
	}

	/** @return true if a reply closes the session */
	public boolean isClosingReply () {
		// CBServerConnector ends the whole connection when this is true on session 0.
		for (Iterator it = replies.iterator (); it.hasNext ();)
			if (((ServerReply) it.next ()).type == BasicReplySymbols.BYE) return true;
		return false;
	}

	public void setInformableSender (InformableSender informer) {
		this.informer = informer;
	}

	/** Tells the sender that this envelope has been written. */
	public void informSender () {
		if (informer != null) informer.informSent (this);
	}

	public String toString () {
		// Uses the log form, so hidden parameters and results appear as ***.
		return requests.isEmpty () ? Obj2StrParser.parseReply (this, false) : Obj2StrParser.parseRequest (this, false);
	}

} // class
