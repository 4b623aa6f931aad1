package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.BasicStateSymbols;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ConnectionEncoding;
import biz.wellenex.quarterback.gjsa.EncryptionRulesSymbols;
import biz.wellenex.quarterback.gjsa.InformableSender;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.ThreadInterface;
import biz.wellenex.quarterback.util.TransactionLoggingReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** A server thread for a client connection. */
public class ServerThreadBase implements TransactionLoggingReceiver {
    /** Connection counter.
     */
    static protected int connnr = 0;
    static protected EncryptionRulesSymbols ers = new EncryptionRulesSymbols();
    public GJSAServer myserv;
    /** The text version of the client hostname. */
    protected String clienthostname,
    /** The text version of client IP. */
    clienthostip;
    protected InetAddress clientInetAddr;
	protected boolean clientaddressisreportable;
    /** My own connection number, taken when thread starts. */
    protected int myconnnr;
	protected String reportedclienthostname,
		reportedclienthostip;
	protected InetAddress reportedclientinetaddr;
    /** The original or only ServerThreadSession of this connection. */
    private ServerThreadSession initialsession;
    public int encryptionrule = EncryptionRulesSymbols.WANTED;
    public boolean mustencrypt = false,
            mustnotencrypt = false;
    protected boolean encryptionstatecorrect = true;
	protected Logger mess,
	 clie;
	/** Per Connection storage. */
	protected Map data,
		/** Keep data to be send in next update batch. */
		senddata,
		/** Keeps data about commands executed within burst command sessions. */
		cmdlogdata;
	private int sessionidcounter = 0;
	private boolean isclosing,
		isclosed;
	private ThreadInterface writerinterface,
		readerinterface;
	private boolean connectionless;
	private String connectionid;
	private Map<Integer, ServerThreadSession> sessions;
	private ServerThreadSession currentsession;
	private boolean authenticated = false;
	private long unauthenticatedtimeout;
	private long authenticatedtimeout;
	private long lastinteraction;
	private int sequence; // number of the next question expected
	private boolean locallycontrolled = false;
	
	/** Keeps data about results with burstable replies to a certain session. */
	private static class BurstLogDataStorage {
		private int count = 0,
		 records = 0;
		private ServerEnvelope lastenvelope;

		public BurstLogDataStorage(ServerEnvelope envelope) {
			registerNextReply(envelope);
		}

		/** Register next reply. */
		public void registerNextReply(ServerEnvelope envelope) {
			count++;
			lastenvelope = envelope;
			try {
				ServerReply lastreply = envelope.getLastReply();
				if (lastreply.getReplyType() == BasicReplySymbols.BURSTPART ||
					lastreply.getReplyType() == BasicReplySymbols.BURSTEND) {
					records += ((List) lastreply.getResult()).size();
				}
			} catch (Exception e) {
				// it should not come to this point
				e.printStackTrace();
			}
		}
		@Override
		public String toString() {
			return Obj2StrParser.parseReply(lastenvelope)+" (" + count + " burst chunk" + (count == 1 ? "" : "s") +
			", " + records + " record" + (records == 1 ? "" : "s") + ")";
		}
	}
	private int lastencodingmode = ConnectionEncoding.STRING_ISO_8859_15;
	private boolean lastencryptionmode = false;
    public ServerThreadBase(GJSAServer server, int encodingmode, boolean encryptionmode, InetAddress address,
		 boolean connless, long unauthtimeout, long authtimeout) {
		myconnnr = ++connnr;
		myserv = server;
		lastencodingmode = encodingmode;
		lastencryptionmode = encryptionmode;
		connectionless = connless;
		unauthenticatedtimeout = unauthtimeout;
		authenticatedtimeout = authtimeout;
        mess = myserv.getLogger("MESS");
		clie = myserv.getLogger("CLIE");
		sessions = new HashMap<Integer, ServerThreadSession>();
        initNameAndIP(address);
        initEncryptionFlags(myserv.get("ENCRYPTIONRULES"));
        initDataMap();
        cmdlogdata = new HashMap<Integer, Object>();
        isclosing = false;
        writerinterface = null;
        readerinterface = null;
		connectionid = myconnnr + (connectionless ? "(CL) " : " ");
		initSessions();
		mess.logObject(connectionid + "O: "+getClientHostDescription()+
					   ", " + (lastencryptionmode ? "SSL-" : "")+
					   ConnectionEncoding.instance.numericToSymbol(encodingmode));
		lastinteraction = System.currentTimeMillis();
		sequence = 1;
        myserv.registerThreadBase(this);
    }
    private void initNameAndIP(InetAddress ip) { // determine host Name and IP
        clienthostname = ip.getHostName();
        byte [] rawip = ip.getAddress();
        StringBuffer sb = new StringBuffer();
		clientInetAddr = ip;
        for (int i=0; i<rawip.length; i++) {
            // put in the numbers, separated by a '.' and represented as
            // nonnegative ints
            sb.append((rawip[i] & 0x00FF)+(i<rawip.length-1 ? "." : ""));
        }
        clienthostip = sb.toString();
		clientaddressisreportable = false;
		reportedclienthostname = clienthostname;
		reportedclienthostip = clienthostip;
		reportedclientinetaddr = clientInetAddr;
		try {
			List changeableips = (List) myserv.get("CHANGEABLEIP");
			clientaddressisreportable = ( changeableips != null) && changeableips.contains(clienthostip);
		} catch (Exception e) {
		}
    }
    /** Checks whether the Client matches the pattern using "endsWith" on
		ClientHostname or "startsWith" on ClientHostIP.
    */
    public boolean clientMatchesPattern(String pattern) {
		if (clienthostname.endsWith(pattern) || clienthostip.startsWith(pattern)) {
			return true;
		}
        return false;
    }
    /** Set whether the command comes from a locally controlled tunnel. */
    public void setLocallyControlled(boolean b) {
        locallycontrolled = b;
    }
    /** Return whether the command comes from a locally controlled tunnel. */
    public boolean isLocallyControlled() {
        return locallycontrolled;
    }
    /** Gets the inetaddress of the client.
     */
	public InetAddress getClientInetAddr() {
		return clientInetAddr;
	}
    /** Gets the hostname of the client.
		@return hostname or null, if not available
    */
	public String getClientHostName() {
		return clienthostname;
	}
    /** Gets the ip address of the client.
		@return IP address or null, if not available
	*/
	public String getClientHostIP() {
		return clienthostip;
	}
	/** Gets the hostname or the IP address of the client.
	 */
	public String getClientHostDescription() {
		boolean ipavail = (clienthostip != null) && clienthostip.length() > 0;
		if (clienthostname == null || clienthostname.length() == 0) {
			return (ipavail ? clienthostip : "");
		} else {
			return clienthostname + (ipavail ? " (" + clienthostip + ")" : "");
		}
	}
	/** Gets the inetaddress of the client.
     */
	public InetAddress getReportedClientInetAddr() {
		return reportedclientinetaddr;
	}
    /** Gets the hostname of the client.
		@return hostname or null, if not available
    */
	public String getReportedClientHostName() {
		return reportedclienthostname;
	}
    /** Gets the ip address of the client.
		@return IP address or null, if not available
	*/
	public String getReportedClientHostIP() {
		return reportedclienthostip;
	}
	public String getReportedClientHostDescription() {
		boolean ipavail = (reportedclienthostip != null) && reportedclienthostip.length() > 0;
		if (reportedclienthostname == null || reportedclienthostname.length() == 0) {
			return (ipavail ? reportedclienthostip : "");
		} else {
			return reportedclienthostname + (ipavail ? " (" + reportedclienthostip + ")" : "");
		}
	}
    /** Initializes the main encryption flags MUSTENCRYPT and MUSTNOTENCRYPT
		from the list given by the server options.
	*/
	private void initEncryptionFlags(Object rulesobj) {
		if (rulesobj != null && (rulesobj instanceof List)) {
			List rules = (List) rulesobj;
			for (int i = 0; i < rules.size(); i += 2) {
				String pattern = (String) rules.get(i);
				if (pattern.length() == 0 || clientMatchesPattern(pattern)) {
					// found
					encryptionrule = ((Integer) rules.get(i+1)).intValue();
					break;
				}
			}
		}
		if (encryptionrule == EncryptionRulesSymbols.FORCED) mustencrypt = true;
		if (encryptionrule == EncryptionRulesSymbols.FORBIDDEN) mustnotencrypt = true;
		encryptionstatecorrect = true;
    }
    protected void initDataMap() {
        data = new HashMap<String, Object>();
        data.put("ID", new Integer(myconnnr));
		data.put("CONNLESS", new Boolean(connectionless));
        data.put("CLIENTHOST", clienthostname);
        data.put("CLIENTIP", clienthostip);
        data.put("INITTIME", new Long(System.currentTimeMillis()));
		data.put("IDLESTART", new Long(System.currentTimeMillis()));
		data.put("SESSIONCOUNT", new Integer(sessions.size()));
        if (clie != null) {
            clie.logObject(new ServerReply(BasicReplySymbols.CONNECTIONOPENED, new HashMap<String, Object>(data)));
        }
        senddata = new HashMap<String, Object>();
    }
	private void initSessions() {
		initialsession = new ServerThreadSession(this);
		initialsession.startNewState(BasicStateSymbols.INIT);
		currentsession = initialsession;
		List thisstateexecs = myserv.initialexecutoradder.getThisStateExecutors(this);
		List allstateexecs = myserv.initialexecutoradder.getAllStateExecutors(this);
		if (allstateexecs == null) {
			allstateexecs = new LinkedList();
		}
		allstateexecs.add(new BasicExecutor(this));
		initialsession.finishNewState(thisstateexecs, allstateexecs);
		registerSession(initialsession);
	}
    /** return unique session id.
     */
    public int getUniqueSessionID() {
        return sessionidcounter++;
    }
	/** determine whether removal of a session should be sent to the logger
	 */
	public boolean getRemovementLogging() {
		return true;
	}
	public GJSAServer getGJSAServer() {
		return myserv;
	}
	public void registerSession(ServerThreadSession session) {
		sessions.put(new Integer(session.getSessionID()), session);
		putData("SESSIONCOUNT", new Integer(sessions.size()));
	}
	public void setClientAddress(String ipaddress) {
		if(!clientaddressisreportable && !locallycontrolled) {
			throw new CommandException("deny.notallowed");
		}
		try {
			InetAddress reportedaddress = InetAddress.getByName(ipaddress);
			reportedclienthostname = reportedaddress.getCanonicalHostName();
			byte [] rawip = reportedaddress.getAddress();
			StringBuffer sb = new StringBuffer();
			reportedclientinetaddr = reportedaddress;
			for (int i=0; i<rawip.length; i++) {
				// put in the numbers, separated by a '.' and represented as
				// nonnegative ints
				sb.append((rawip[i] & 0x00FF)+(i<rawip.length-1 ? "." : ""));
			}
			reportedclienthostip = sb.toString();
			putData("CLIENTHOST", reportedclienthostname);
			putData("CLIENTIP", reportedclienthostip);
			informConnectionListeners();
		} catch(UnknownHostException e) {
			throw new CommandException("error.unknownhost");
		}
	}
	public void releaseSession(ServerThreadSession session) {
		sessions.remove(new Integer(session.getSessionID()));
		putData("SESSIONCOUNT", new Integer(sessions.size()));
	}
	public void setTimeouts(long unauthtimeout, long authtimeout) {
		authenticatedtimeout = authtimeout;
		unauthenticatedtimeout = unauthtimeout;
	}
	public void turnIntoAuthenticated() {
		authenticated = true;
		putData("LOGGEDIN", Boolean.TRUE);
	}
	public boolean isTimedOut(long currenttime) {
		if (authenticatedtimeout+unauthenticatedtimeout <= 0) return false;
		if (currenttime-lastinteraction > (authenticated ? authenticatedtimeout : unauthenticatedtimeout)) {
			return true;
		}
		return false;
	}
	public void updateInteractionTimestamp() {
		lastinteraction = System.currentTimeMillis();
	}
	public boolean isConnectionless() {
		return connectionless;
	}
	public int getSequence() {
		return sequence;
	}
	public void incSequence() {
		sequence++;
	}
	public void incSequenceAndDisableLocallyControlled() {
		sequence++;
		locallycontrolled = false;
	}
	public Object putProperty(Object key, Object value) {
		return currentsession.putProperty(key, value);
	}
	public Object getProperty(Object key) {
		return currentsession.getProperty(key);
	}
	public Object removeProperty(Object key) {
		return currentsession.removeProperty(key);
	}
	public void setBurstAll(boolean enabled) {
		currentsession.setBurstAll(enabled);
	}
	public boolean getBurstAll() {
		return currentsession.getBurstAll();
	}
	public void setBurstNext(boolean enabled) {
		currentsession.setBurstNext(enabled);
	}
	public boolean getBurstNext() {
		return currentsession.getBurstNext();
	}
	public void setBurstSize(int size) {
		currentsession.setBurstSize(size);
	}
	public int getBurstSize() {
		return currentsession.getBurstSize();
	}
	public ServerReply continueSyncBurst() {
		return currentsession.continueSyncBurst();
	}
	public ServerReply initBurstableReply(BurstMaker maker) {
		return currentsession.initBurstableReply(maker);
	}
	public int openSession() {
		return currentsession.openSession();
	}
	public int getLastChildSessionID() {
		return currentsession.getLastChildSessionID();
	}
	public void closeSession() {
		currentsession.closeSession();
	}
	public void newState(int newstate, List commexecs, List allcommexecs) {
		currentsession.newState(newstate, commexecs, allcommexecs);
	}
	public void newState(int newstate, List commexecs) {
		currentsession.newState(newstate, commexecs);
	}
	public void newState(int newstate, CommandExecutor commexec) {
		currentsession.newState(newstate, commexec);
	}
	public void startNewState(int newstate) {
		currentsession.startNewState(newstate);
	}
	public void retractNewState() {
		currentsession.retractNewState();
	}
	public void finishNewState(List commexecs, List allcommexecs) {
		currentsession.finishNewState(commexecs, allcommexecs);
	}
	public void finishNewState(List commexecs) {
		currentsession.finishNewState(commexecs);
	}
	public void finishNewState(CommandExecutor commexec) {
		currentsession.finishNewState(commexec);
	}
	public void leaveState() {
		currentsession.leaveState();
	}
	public boolean isClosing() {
		return isclosing;
	}
	public void startClosing() {
	
		System.out.println("STB "+getConnectionID()+": starting closing");
		isclosing = true;
	} 
	/** checks whether all sessions are in closable state; sessions with children are skipped.
	 */
	public boolean mayBeClosed() {
		Iterator it = sessions.values().iterator();
		while (it.hasNext()) {
			ServerThreadSession currsess = (ServerThreadSession) it.next();
			if (!currsess.hasChildren() && !currsess.mayBeClosed()) return false;
		}
		return true;
	}
	/** Put out a reply not referring to an ongoing transaction. Writes to
	 *  ThreadInterface used to transfer data from the
	 *  serverthreadbase to the writer threads.
	 */
	public void freeFloatingReply(int seqnr, ServerReply serverreply, InformableSender informer) throws IOException {
		if (writerinterface != null) {
			ServerEnvelope se = new ServerEnvelope(30, seqnr, serverreply);
			if (informer != null) se.setInformableSender(informer);
			writerinterface.produce(se);
		}
	}
	public void freeFloatingReply(int seqnr, ServerReply serverreply) throws IOException{
		freeFloatingReply(seqnr, serverreply, null);
	}
    public void logMessage(int sessionid, Object message) {
        mess.logObject(connectionid + (sessionid > 0 ? "["+ sessionid + "] " : "") + message.toString());
    }
	public void handleLogObject(Logger source, Object obj) {
		handleLogObject(source, -1, obj);
	}
    public void handleLogObject(Logger source, int seqnr, Object obj) { // send it down the connection.
        if (writerinterface != null) {
            try {
	            if (source == mess) {
                    freeFloatingReply(seqnr, new ServerReply(BasicReplySymbols.LOGMESSAGE, obj));
				} else {
					freeFloatingReply(seqnr, (ServerReply) obj);
                }
            } catch (ClassCastException e1) {
                System.out.println(e1);
            } catch (IOException e2) {
                System.out.println(this+": "+e2);
            }
        } else {
            throw new IllegalStateException();
        }
    }

	/** simple method to understand and hande
		ServerRequest objects not belonging to a longer
		transaction. Primarily made for server commands sent directly
		from a BasicExecutor to the calling transaction.
	*/
	public ServerReply replyOneQuery(ServerRequest request) {
		return reply(new ServerEnvelope(request)).getFirstReply();
	}
	/** understand and handle ServerEnvelope. */
	public ServerEnvelope reply(ServerEnvelope se) {
		Integer envelopesession = new Integer(se.getSession());
		boolean wascontinueburst = (se.getFirstRequest().getCommand() == BasicRequestSymbols.CONTINUEBURST);
		if (!wascontinueburst) {
			if (cmdlogdata.containsKey(envelopesession)) {
				mess.logObject(connectionid + "R< " + ((BurstLogDataStorage) cmdlogdata.get(envelopesession)).toString());
				cmdlogdata.remove(envelopesession);
			}
			mess.logObject(connectionid + "Q> " + Obj2StrParser.parseRequest(se));
		}
		currentsession = sessions.get(envelopesession);
		if (currentsession == null) {
			se.removeRequests();
			se.addReply(new ServerReply(BasicReplySymbols.ENVELOPEERROR, "error.sessionnotfound|" + se.getSession()));
		} else {
			se = currentsession.reply(se);
		}
		int thereply = se.getLastReply().getReplyType();
		if (wascontinueburst || thereply == BasicReplySymbols.BURSTPART || thereply == BasicReplySymbols.BURSTEND) {
			if (cmdlogdata.containsKey(envelopesession)) {
				((BurstLogDataStorage) cmdlogdata.get(envelopesession)).registerNextReply(se);
			} else {
				cmdlogdata.put(envelopesession, new BurstLogDataStorage(se));
			}
			if (thereply != BasicReplySymbols.BURSTPART) {
				mess.logObject(connectionid + "R< " + ((BurstLogDataStorage) cmdlogdata.get(envelopesession)).toString());
				cmdlogdata.remove(envelopesession);
			}
		} else {
			mess.logObject(connectionid + "R< " + Obj2StrParser.parseReply(se));
		}
		setCurrentIdleStart();
		informConnectionListeners();
		return se;
	}
    /** content of an incoming envelope.
     * @param se the envelope
	 * @param encrypted denotes whether encryption was used for this request
	 * @param currentencodingmode code for the encoding.
	 * @return ServerEnvelope with the reply
     */
    public ServerEnvelope reply(ServerEnvelope se, boolean encrypted, int currentencodingmode) {
		encryptionstatecorrect = ( !encrypted && !mustencrypt) || (encrypted && !mustnotencrypt);
        if (initialsession.isComplex() && !encryptionstatecorrect) {
            se.removeRequests();
            se.setReply(new ServerReply(BasicReplySymbols.ERROR, "error.encryptionstatewrong"));
            return se;
        }
		if (currentencodingmode != lastencodingmode || encrypted != lastencryptionmode) {
			mess.logObject(connectionid + "INFO - Connection mode changed to "+(encrypted ? "SSL-" : "")+ConnectionEncoding.instance.numericToSymbol(currentencodingmode));
			lastencodingmode = currentencodingmode;
			lastencryptionmode = encrypted;
		}
		lastinteraction = System.currentTimeMillis();
		return reply(se);
    }
    /** Meant to be called by the connector (e.g. server) to end the thread.
	 */
    public void close() {
		// not connectionless: let the reader interface close; connectionless: close directly
		if (!connectionless && !readerinterface.isClosing()) {
            readerinterface.close();
		} else {
			doClose();
		}
	}
	private void doClose() {
        synchronized(this) {
            if (isclosed) return; // already closing or closed
            isclosed = true;
		}
        initialsession.quitAll();
		myserv.releaseThreadBase(this);
		myserv.getLoggerCenter().unregisterServerThreadBase(this); // dont occupy log
		mess.logObject(connectionid + "C: "+getClientHostDescription());
        if (clie != null) {
            Map<String, Object> dataset = new HashMap<String, Object>();
            dataset.put("ID", new Integer(myconnnr));
            clie.logObject(new ServerReply(BasicReplySymbols.CONNECTIONCLOSED, dataset));
        }
	}
    /** string representation.
     */
    @Override
    public String toString() {
        return "[STB "+getConnectionID()+" - "+getClientHostDescription()+"]";
    }
	private void setCurrentIdleStart() {
        long idlestart = System.currentTimeMillis();
        long oldidlestart = ((Long) data.get("IDLESTART")).longValue();
        if (idlestart-oldidlestart > 45 * 1000L) {
            // propagate beginning of new idle time no more often than every 45 seconds
            putData("IDLESTART", new Long(idlestart));
        }
    }
    /** Save data, place new value in the send queue if possible.
     */
    public void putData(String key, Object value) {
        if (data == null) return;
        if (value instanceof Null) value = null;
		Object oldvalue = data.get(key);
		if (((oldvalue == null) && (value == null)) || ((oldvalue != null) && oldvalue.equals(value))) return;
		synchronized (data) { // ClientUpdater copies it from another thread
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
		}
        if (clie != null) senddata.put(key, (value == null ? new Null() : value));
    }
	
	public void informConnectionListeners() {
        if ((clie != null) && !senddata.isEmpty()) {
            senddata.put("ID", data.get("ID"));
            clie.logObject(new ServerReply(BasicReplySymbols.CONNECTIONCHANGED, new HashMap<String, Object>(senddata)));
        }
        senddata.clear();
	}
    /** Get current connection data.
     */
    public Map getData() {
        return data;
    }
	/** denotes whether encryption state is correct regarding the ERS */
	public boolean isEncryptionStateCorrect() {
		return encryptionstatecorrect;
	}
	/** Return number of connections created in this virtual machine. */
	public static int getMaxConnectionNr() {
		return connnr;
	}
	/** Returns number of this connection */
	public int getConnectionNr() {
		return myconnnr;
	}
	/** Returns connection ID of this connection */
	public String getConnectionID() {
		return connectionid;
	}
	/** the main socket loop, handles synchronous requests
     * @throws java.io.IOException
     */
    public void loopSynchronous(SocketLayer socketlayer, ServerEnvelope firstquery) throws IOException {
        boolean encrypted = socketlayer.isEncrypted();
        putData("ENCRYPTED", new Boolean(encrypted));
		informConnectionListeners();
        // start ServerReader and ServerWriter
		ServerReader sreader;
		ServerWriter swriter;
		try {
			writerinterface = new ThreadInterface();
			readerinterface = new ThreadInterface();
			sreader = new ServerReader(socketlayer, this, readerinterface);
			swriter = new ServerWriter(socketlayer, this, writerinterface);
		} catch (IOException e) {
			mess.logObject(myconnnr + " E: while creating ServerReader or ServerWriter: "+ e.toString());
			throw e;
		}
        sreader.start();
        swriter.start();
        
        try {
			encryptionstatecorrect = ( !encrypted && !mustencrypt) || (encrypted && !mustnotencrypt);
            writerinterface.produce(reply(firstquery));
            while (!isclosing) {
                writerinterface.produce(reply((ServerEnvelope) readerinterface.consume()));
            }
        } catch (IOException ioe) {
            if (!isclosing) {
                throw ioe;
            }
        } finally {
            sreader.doStop();
            // close the interface threads
            readerinterface.close();
            writerinterface.close();
			doClose();
        }
    }
}
