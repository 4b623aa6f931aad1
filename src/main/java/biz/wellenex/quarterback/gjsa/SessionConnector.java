/*
 * Gives one session of a shared SessionedServerConnector its own connector: each query is stamped
 * with this session id and forwarded to the shared connector. A reply that opens a new session
 * comes back as a child SessionConnector, which is linked to this one as its father. query() turns
 * such a child into its initial envelope and holds the child until getNewSessionConnector()
 * collects it. Closing walks the child tree depth-first, unregistering each connector from the
 * shared one. A sync-burst receiver runs on its own thread and is stopped before a query from any
 * other thread.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** An implementation of ServerConnector for connections using sessions. 
 * It exists to be returnable by a query in conjunction with a ServerEnvelope,
 * containing the initial reply to the opening of a new session.
 */
public class SessionConnector extends ServerConnector {
	
	/**
	 * Written into every outgoing envelope; 0 marks the base session, which close() refuses.
	 */
	private int sessionid = 0;
	
	/**
	 * Shared connector that carries the traffic of all sessions; every query and setting here is
	 * forwarded to it.
	 */
	private SessionedServerConnector llsc;
	
	/**
	 * Reply that opened this session; stays null when built from a bare id.
	 */
	private ServerEnvelope initialenvelope = null;
	
	/**
	 * Child opened by the latest query(); reset by each queryOrBranch and handed out once by
	 * getNewSessionConnector.
	 */
	private SessionConnector newsessionsc = null;
	
	/**
	 * Connector whose query opened this session; null for a root, which makes close() throw.
	 */
	private SessionConnector father = null;
	
	/**
	 * Open child sessions, closed by close(boolean) before this one is unregistered.
	 */
	private List children = new LinkedList();
	
	/**
	 * Compared with the current thread in queryOrBranch, so the receiver can query without
	 * stopping itself.
	 */
	protected Thread syncburstreceiverthread = null;
	
	protected SyncBurstReceiver syncburstreceiver = null;
	
	public SessionConnector(SessionedServerConnector llscx, int sidx) {
		llsc = llscx;
		sessionid = sidx;
	}
	
	/**
	 * The session id comes from the envelope, so iex must not be null.
	 */
	public SessionConnector(SessionedServerConnector llscx, ServerEnvelope iex) {
		llsc = llscx;
		initialenvelope = iex;
		sessionid = initialenvelope.getSession();
	}
	
	public int getSessionID() {
		return sessionid;
	}
	
	/**
	 * Set by the father's queryOrBranch right after the child is returned.
	 */
	private void setFather(SessionConnector fatherx) {
		father = fatherx;
	}
	
	public ServerEnvelope getInitialEnvelope() {
		return initialenvelope;
	}
	
	/**
	 * Returns either a ServerEnvelope or, when the reply opens a session, a new SessionConnector
	 * registered as this connector's child.
	 */
	public Object queryOrBranch(ServerEnvelope se) throws IOException {
		if ((syncburstreceiverthread != null) && (Thread.currentThread() != syncburstreceiverthread))
			stopSyncBurstReceiver();
		
		// Clearing here means a plain reply leaves getNewSessionConnector returning null.
		newsessionsc = null;
		
		se.setSession(sessionid);
		
		Object retval = llsc.queryOrBranch(se);
		if (retval instanceof SessionConnector) {
			((SessionConnector)retval).setFather(this);
			children.add((SessionConnector)retval);
		}
		
		return retval;
	}
	
	public Object queryOrBranchNE(ServerEnvelope se) {
		// The IOException becomes a CONNECTIONERROR reply carrying the exception text instead of
		// being thrown.
		try { return queryOrBranch(se); } catch (IOException e) {
			return new ServerEnvelope(10,new ServerReply(BasicReplySymbols.CONNECTIONERROR,e.toString()));
		}
	}
	
	@Override
	public ServerEnvelope query(ServerEnvelope se) throws IOException {
		Object retval = queryOrBranch(se);
		
		if (retval instanceof ServerEnvelope) return (ServerEnvelope)retval;
		else
		if (retval instanceof SessionConnector) {
			newsessionsc = (SessionConnector)retval;
			return newsessionsc.getInitialEnvelope();
		}
		else
		throw new IllegalStateException("error.unknownreplytype");
	}
	
	/**
	 * Returns the held child once; a second call gives null until another query opens a session.
	 */
	public SessionConnector getNewSessionConnector() {
		SessionConnector retval = newsessionsc;
		newsessionsc = null;
		return retval;
	}
	
	public SessionedServerConnector getSessionedServerConnector() { return llsc; }
	
	@Override
	public ServerEnvelope queryNE(ServerEnvelope se) {
		try { return query(se); } catch (IOException e) {
			return new ServerEnvelope(10,new ServerReply(BasicReplySymbols.CONNECTIONERROR,e.toString()));
		}
	}	
	
	@Override
	public ServerReply[] query(ServerRequest[] sr) throws IOException {
		return query(new ServerEnvelope(sr)).getReplyArray();
	}
	
	@Override
	public ServerReply[] queryNE(ServerRequest[] sr) {
		try { return query(sr); } catch (IOException ioe) {
			return new ServerReply[]{new ServerReply(BasicReplySymbols.CONNECTIONERROR,ioe.toString())};
		}
	}
	
	@Override
	public ServerReply query(ServerRequest sr) throws IOException {
		// One request is wrapped in its own envelope and only the first reply of the answer is
		// returned.
		return query(new ServerEnvelope(10,sr)).getFirstReply();
	}
	
	@Override
	public ServerReply queryNE(ServerRequest sr) {
		try { return query(sr); } catch (IOException e) {
			return new ServerReply(BasicReplySymbols.CONNECTIONERROR,e.toString());
		}
	}	
	
	@Override
	public ServerReply query(int command) throws IOException {
		return query(new ServerRequest(command));
	}
	
	@Override
	public ServerReply queryNE(int command) {
		return queryNE(new ServerRequest(command));
	}	
	
	/**
	 * Called by a child that closes itself proactively.
	 */
	private void unregisterChild(SessionConnector child) {
		children.remove(child);
	}
	
	@Override
	public void close() {
		// A root connector, one with no father or with session 0, cannot be closed and is ended
		// through quit() instead.
		if ((father == null) || (sessionid == 0))
			throw new IllegalStateException("error.session0cannotbeclosed");
			
		close(true);
	}
	
	private void close(boolean proactive) {
		// Children are closed with false, so they send no CLOSESESSION and do not remove
		// themselves from this list while it is iterated; the list is cleared afterwards.
		Iterator it = children.iterator();
		
		while (it.hasNext())
			((SessionConnector)it.next()).close(false);
		children.clear();
		
		llsc.unregisterServerConnector(this);
		
		if (proactive)
		if (father != null) {
			// Goes through queryOrBranch, so the close request carries this connector's own
			// session id.
			queryNE(BasicRequestSymbols.CLOSESESSION);
			father.unregisterChild(this);
		}
	}
	
	/**
	 * Climbs the father chain first: for a child of a root, the root closes its whole tree and
	 * sends QUIT, then the child closes its subtree and sends QUIT on its own session.
	 */
	public void quit() {
		if ((sessionid != 0) && (father != null))
			father.quit();
		
		close(false);
		
		queryNE(BasicRequestSymbols.QUIT);
	}
	
	@Override
	public void attachSyncBurstReceiver(SyncBurstReceiver sbr){
		// Stops any previous receiver so that each connector runs at most one receiver thread.
		stopSyncBurstReceiver();
		
		sbr.setServerConnector(this);
		syncburstreceiver = sbr;
		syncburstreceiverthread = new Thread(syncburstreceiver);
		syncburstreceiverthread.start();
	}
	
	@Override
	public void stopSyncBurstReceiver() {
		if (syncburstreceiverthread != null) {
			// Waits for the receiver only while its thread runs; the fields are cleared either
			// way.
			if (syncburstreceiverthread.isAlive())
				syncburstreceiver.stopHandleBurstPartAndWait();
			syncburstreceiver = null;
			syncburstreceiverthread = null;
		}
	}
	
	@Override
	public boolean isEncrypting() { return llsc.isEncrypted(); }
	
	@Override
	public void connectionOnHold(ServerEnvelope reest) throws IOException {}
	
	@Override
	public void setMessageLogger(Logger mx) {
		llsc.setMessageLogger(mx);
	}
	
	@Override
	public void disableErrorMsgs() {}
	
	@Override
	public void startLineWakeupToggler() {
		// The keep-alive flag is set on the shared connector, so every session that shares it sees
		// the same line.
		llsc.setSendKeepAlive(true);
	}
	
	@Override
	public void connDesaster() { throw new IllegalStateException("not supported any more!"); }
	
	@Override
	public void addConnectionStatePresentor(ConnectionStatePresentor ccsp) {
		throw new IllegalStateException("not supported any more!");
	}
	
	@Override
	public void addConnectionEncryptionPresentor(ConnectionEncryptionPresentor ccep) {
		throw new IllegalStateException("not supported any more!");
	}
	
	@Override
	public void removeConnectionStatePresentor() {
		throw new IllegalStateException("not supported any more!");
	}	
	
	@Override
	public int getEncodingMode() {
		return llsc.getEncodingMode();
	}
	
	@Override
	public void addConnectionDesasterListener(ConnectionDesasterListener cdl) {
		throw new IllegalStateException("not supported any more!");
	}		
	
	@Override
	public void removeConnectionDesasterListener(ConnectionDesasterListener cdl) {
		throw new IllegalStateException("not supported any more!");
	}
	
	@Override
	public void setFreeFloatingInterface(ThreadInterface ti) { 
		// The receiver is added to the shared connector rather than stored on this session.
		llsc.addFreeFloatingReceiver(ti);
	}
	
	@Override
	public void setReaderPriority(int newprio) {
		throw new IllegalStateException("not supported any more!");
	}		
	
	@Override
	public void setExceptionOnNextNotOK(boolean newval) {
		throw new IllegalStateException("not supported any more!");
	}
	
	@Override
	public boolean getExceptionOnNextNotOK() {
		throw new IllegalStateException("not supported any more!");
	}	
	
	@Override
	public void keepLine() throws IOException {
		throw new IllegalStateException("not supported any more!");
	}
	
	@Override
	public ServerReply query(int cmd, Object value1) throws IOException {
		// These overloads pack one to six values into the request's argument array in order and go
		// through query(ServerRequest).
		return query(new ServerRequest(cmd,new Object[]{value1}));
	}
	
	@Override
	public ServerReply query(int cmd, Object value1, Object value2) throws IOException {
		return query(new ServerRequest(cmd,new Object[]{value1, value2}));
	}
	
	@Override
	public ServerReply query(int cmd, Object value1, Object value2, Object value3) throws IOException {
		return query(new ServerRequest(cmd,new Object[]{value1, value2, value3}));
	}
	
	@Override
	public ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4) throws IOException {
		return query(new ServerRequest(cmd,new Object[]{value1, value2, value3, value4}));
	}
	
	@Override
	public ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5) throws IOException {
		return query(new ServerRequest(cmd,new Object[]{value1, value2, value3, value4, value5}));
	}
	
	@Override
	public ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6) throws IOException {
		return query(new ServerRequest(cmd,new Object[]{value1, value2, value3, value4, value5, value6}));
	}
	
	@Override
	public ServerReply queryNE(int cmd, Object value1) {
		// Same packing as the query overloads, with connection failures returned as a
		// CONNECTIONERROR reply instead of thrown.
		return queryNE(new ServerRequest(cmd,new Object[]{value1}));
	}
	
	@Override
	public ServerReply queryNE(int cmd, Object value1, Object value2) {
		return queryNE(new ServerRequest(cmd,new Object[]{value1, value2}));
	}
	
	@Override
	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3) {
		return queryNE(new ServerRequest(cmd,new Object[]{value1, value2, value3}));
	}
	
	@Override
	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4) {
		return queryNE(new ServerRequest(cmd,new Object[]{value1, value2, value3, value4}));
	}
	
	@Override
	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5) {
		return queryNE(new ServerRequest(cmd,new Object[]{value1, value2, value3, value4, value5}));
	}
	
	@Override
	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6) {
		return queryNE(new ServerRequest(cmd,new Object[]{value1, value2, value3, value4, value5, value6}));
	}
}
