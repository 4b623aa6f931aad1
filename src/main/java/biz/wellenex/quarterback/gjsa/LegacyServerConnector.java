/*
 * Client side of a line-and-object protocol to a server. openConnection first runs a text
 * handshake on a plain socket, then may reconnect to an object-stream port and/or an SSL port. It
 * also starts a Reader thread that owns the receive side. The query methods write a request while
 * holding the connector's lock and then take the reply the Reader hands over through the
 * ThreadInterface ti; free-floating envelopes go to a separate optional handler instead. An I/O
 * failure calls connDesaster, which notifies presenters and listeners once, while closeConnection
 * (reached from connectionOnHold) only marks the connection so the next query reopens it and
 * replays stored commands.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance has at most one live socket; openConnection replaces socket, the writers, ti and
 * reader together each time it runs.
 */
public class LegacyServerConnector extends ServerConnector {
	protected final static EncryptionRulesSymbols ers =
		new EncryptionRulesSymbols();
	protected final static EncryptionStrategySymbols ess =
		new EncryptionStrategySymbols();

	/**
	 * Shared by every connector and used only to name receiver threads SBR-1, SBR-2 and so on.
	 */
	private static int sbrcounter = 1;

	/**
	 * Read timeout in milliseconds for plain sockets. The Reader treats the timeout as an
	 * InterruptedIOException and simply reads again, so it never ends the connection.
	 */
	public static final int SOCKET_SO_TIME = 40000;
	public static final int FLOODTIME = 1000;
	public static final int MAXFLOODCOUNT = 5;
	/**
	 * Milliseconds the Reader pauses after a flood of free-floating envelopes.
	 */
	public static final int SLEEPTIME = 3000;
	/**
	 * Keep-alive interval in milliseconds, 420000 being seven minutes.
	 */
	protected static final long LINETOGGLETIME = 420000;

	/**
	 * staticnum numbers connectors into myscnum and staticreadernum numbers Reader threads; both
	 * numbers appear in log lines.
	 */
	protected static int staticnum = 1;
	protected static int staticreadernum = 1;
	protected static int staticlwtnum = 1;
	public int myscnum;

	protected Socket socket;
	protected Reader reader;
	protected ObjectOutputStream oos;
	protected BufferedWriter bos;
	/**
	 * True when requests and replies travel as serialized ServerEnvelope objects, false for one
	 * text line per envelope.
	 */
	protected boolean objmode;
	protected boolean encmode;
	protected boolean sslmode;
	/**
	 * Once set, connDesaster does nothing more and close skips closeConnection.
	 */
	protected boolean desasteroccured;
	protected boolean connectionclosed;
	/**
	 * ConnectionDesasterListener objects; addConnectionDesasterListener keeps out duplicates.
	 */
	protected List conndeslist;
	protected ConnectionStatePresentor csp;
	protected ConnectionEncryptionPresentor cep;
	protected ThreadInterface ti;
	/**
	 * One-shot flag: query throws on the next non-OK reply and then clears it.
	 */
	protected boolean exceptionOnNotOK;

	protected Logger mess = null;
	protected boolean printerr;

	protected String host;
	protected int port;
	protected String pname;
	protected List pvp;
	/**
	 * forcestring rules out object mode; emptyafter adds a second empty line after every line
	 * written in text mode.
	 */
	protected boolean forcestring;
	protected boolean emptyafter;
	/**
	 * Strategy name that ess turns into an EncryptionStrategySymbols value for
	 * getEncryptionAdvice.
	 */
	protected String encryptionstrategy = "onwanted";

	protected LineWakeupToggler lwt;
	/**
	 * Envelope replayed by query after it reopens a connection that closeConnection set to
	 * mustbereestablished.
	 */
	protected ServerEnvelope reestablishcommands;
	protected boolean mustbereestablished;

	/**
	 * Keeps the Reader's free-floating handler across a close, so openConnection can pass it to
	 * the next Reader.
	 */
	protected ThreadInterface ffi;

	protected Thread syncburstreceiverthread = null;
	protected SyncBurstReceiver syncburstreceiver = null;

	/**
	 * Connects straight away, so a failing handshake throws IOException out of the constructor. It
	 * also registers the basic request and reply symbol holders.
	 */
	public LegacyServerConnector(String xhost, int xport, String xpname,
		List xpvp, boolean xforcestring, boolean xemptyafter, String xencstrat)
		throws IOException
		{
		myscnum = staticnum++;
		host = xhost;
		port = xport;
		pname = xpname;
		pvp = xpvp;
		forcestring = xforcestring;
		emptyafter = xemptyafter;
		encryptionstrategy = xencstrat;
		encmode = false;
		printerr = true;
		ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
		ServerReply.addChatSymbolHolder(new BasicReplySymbols());
		ffi = null;
		conndeslist = new ArrayList();
		csp = null;
		cep = null;
		desasteroccured = false;
		openConnection();
		}

	public LegacyServerConnector(String host, int port, String pname, List pvp, 
	boolean forcestring, boolean emptyafter) throws IOException
		{
		this(host, port, pname, pvp, forcestring, emptyafter, "onwanted");
		}

	public LegacyServerConnector(String host, int port, String pname, List pvp,
		String encstrat) throws IOException
		{
		this(host, port, pname, pvp, false, false, encstrat);
		}

	public LegacyServerConnector(String host, int port, String pname, List pvp) 
		throws IOException
		{
		this(host, port, pname, pvp, false, false, "onwanted");
		}

	/**
	 * With pvp null, openConnection never chooses object mode.
	 */
	public LegacyServerConnector(String host, int port, String encstrat)
		throws IOException
		{
		this(host, port, "", null, false, false, encstrat);
		}

	public LegacyServerConnector(String host, int port) throws IOException
		{
		this(host, port, "", null, false, false, "onwanted");
		}

	public LegacyServerConnector(int port) throws IOException
		{
		this("localhost", port, "", null, false, false, "onwanted");
		}

	/**
	 * Returns at most the first two dot-separated parts, e.g. "1.8.0_292" gives ["1","8"], "17"
	 * gives ["17"] and null gives an empty list. Versions are compared on this list only.
	 */
	private List getFirstAndSecondVersionPart(String vers)
	{
		List al = new ArrayList();
		if(vers != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(vers,".");
			if(tokenizer.hasMoreElements())
			{
				al.add(tokenizer.nextToken());
			}
			if(tokenizer.hasMoreElements())
			{
				al.add(tokenizer.nextToken());
			}
		}
		return al;
	}

	/**
	 * Maps the client strategy and the server wish to whether to encrypt. NEVER gives false but
	 * throws if the server forces. ONFORCED is true only when forced, ONWANTED when wanted or
	 * forced, and ONALLOWED unless forbidden. ALWAYS gives true but throws if the server forbids.
	 * An unmatched strategy gives true.
	 */
	protected boolean getEncryptionAdvice(int clientstrategy, int serverwish)
	{
		switch(clientstrategy)
		{
			case EncryptionStrategySymbols.NEVER:
			if(serverwish == EncryptionRulesSymbols.FORCED) throw(new IllegalStateException("error.encrypt.serverforcesbutclientdenies"));
			return(false);
			case EncryptionStrategySymbols.ONFORCED:
			return(serverwish == EncryptionRulesSymbols.FORCED);
			case EncryptionStrategySymbols.ONWANTED:
			return(serverwish == EncryptionRulesSymbols.WANTED || serverwish == EncryptionRulesSymbols.FORCED);
			case EncryptionStrategySymbols.ONALLOWED:
			return(serverwish != EncryptionRulesSymbols.FORBIDDEN);
			case EncryptionStrategySymbols.ALWAYS:
			if(serverwish == EncryptionRulesSymbols.FORBIDDEN) throw(new IllegalStateException("error.encrypt.clientforcesbutserverforbids"));
			return(true);
		}
		return(true);
	}

	/**
	 * Negotiation always starts on a plain text socket; only after the server's connection info is
	 * known may the socket be swapped for an object or SSL one.
	 */
	protected void openConnection()	throws IOException
		{
		socket = new Socket(host, port);
		socket.setSoTimeout(SOCKET_SO_TIME);
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-15"));
		BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-15"));
		try
			{
			// The server must answer exactly "OK" before GETCONNECTIONINFO is sent.
			bw.write("CONNECTIONBOUND");
			bw.newLine();
			if(emptyafter) bw.newLine();
			bw.flush();
			String answer = br.readLine();
			if(!answer.equals("OK"))
				throw(new IOException("Could not switch server to bound connection"));
			// The quoted pname goes with the request; the OK reply's result is a Map holding
			// versions, the encryption wish, ports and ciphers.
			bw.write(new StringBuilder("GETCONNECTIONINFO \"").append(pname)
				.append("\"").toString()); bw.newLine();
			if(emptyafter) bw.newLine();
			bw.flush();
			ServerReply sr = 
				Str2ObjParser.createReplyEnvelope(br.readLine())
					.getFirstReply();
			if(sr.getReplyType() != BasicReplySymbols.OK)
				throw(new IOException(new StringBuilder("error.getconnectioninfo|").append(sr.getResult()).toString()));
			Map m = (Map)sr.getResult();
			// Object mode needs string mode not forced, a pvp equal to the server's
			// PROTOCOLVERSION, and the same JVM major and minor. For example, client "1.8.0_292"
			// against server "1.8.0_181" compares ["1","8"] with ["1","8"] and passes.
			objmode = !forcestring && (pvp != null) &&
				pvp.equals((List)m.get("PROTOCOLVERSION")) &&
				getFirstAndSecondVersionPart(System.getProperty("java.version")).
					equals(getFirstAndSecondVersionPart((String)m.get("JVMVERSION")));
			encmode = getEncryptionAdvice(ess.symbolToNumeric(encryptionstrategy),
				ers.symbolToNumeric((String)m.get("ENCRYPTIONWISH")));
			// Encryption is only possible over SSL, so a server that advertises no SSLPORT makes
			// an encrypting connection fail.
			if(encmode)
				{
				sslmode = m.containsKey("SSLPORT");
				if(!sslmode)
				{
					throw(new IOException("error.encrypt.nocommonsystem"));
				}
				}
			else
				{
				sslmode = false;
				}
			// Object mode is dropped back to text when the server advertises no object port for
			// the chosen transport.
			if((sslmode && objmode && !m.containsKey("SSLOBJECTMODEPORT")) ||
				(!sslmode && objmode && !m.containsKey("OBJECTMODEPORT")))
			{
				objmode = false;
			}
			SSLSocketFactory sslfac = null;
			String[] ciphers = null;
			if(sslmode)
				{
				// Keeps the client's supported suites that the server also lists, in client order.
				// For example, client [A,B,C] with server [C,A] gives [A,C]; no overlap throws.
				sslfac = (SSLSocketFactory) SSLSocketFactory.getDefault();
				ciphers = sslfac.getSupportedCipherSuites();
				List serverciphers = (List)m.get("SSLCIPHERS");
				if((serverciphers == null) || (serverciphers.size() == 0))
					throw(new IllegalStateException("error.encrypt.noserverciphers"));
				List resultciphers = new ArrayList();
				for(int i = 0; i < ciphers.length; i++)
					{
					if(serverciphers.contains(ciphers[i]))
						{
						resultciphers.add(ciphers[i]);
						}
					}
				if(resultciphers.size() == 0) 
					throw(new IllegalStateException("error.encrypt.nocommonciphers"));
				ciphers = new String[resultciphers.size()];
				for(int i = 0; i < ciphers.length; i++)
					{ciphers[i] = (String)resultciphers.get(i);}
				}
			// The handshake socket is closed and replaced. SSL sockets get timeout 0, meaning no
			// read timeout, and plain ones keep SOCKET_SO_TIME.
			if(objmode)
				{
				bw.close();
				br.close();
				socket.close();
				if(sslmode)
					{
					socket = sslfac.createSocket(host,((Integer)m.get("SSLOBJECTMODEPORT")).intValue());
					((SSLSocket)socket).setEnabledCipherSuites(ciphers);
					socket.setSoTimeout(0);
					}
				else
					{
					socket = new Socket(host, ((Integer)m.get("OBJECTMODEPORT")).intValue());
					socket.setSoTimeout(SOCKET_SO_TIME);
					}
				}
			else if(sslmode)
				{
				bw.close();
				br.close();
				socket.close();
				socket = sslfac.createSocket(host,((Integer)m.get("SSLPORT")).intValue());
				((SSLSocket)socket).setEnabledCipherSuites(ciphers);
				socket.setSoTimeout(0);
				bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				}
			}
		catch(IOException ee)
			{
			bw.close();
			br.close();
			socket.close();
			throw(ee);
			}
		// A fresh ti for each connection links this Reader with query's consume.
		ti = new ThreadInterface();
		// The output stream is created before the Reader, whose ObjectInputStream constructor
		// reads the server's stream header from the socket.
		if(objmode)
			{oos = new ObjectOutputStream(socket.getOutputStream());}
		else
			{bos = bw;}
		reader = new Reader(this, ti, objmode);
		exceptionOnNotOK = false;
		// Raises the Reader one step above its current priority unless it is already at the
		// maximum.
		int readerprio = reader.getPriority();
		if(readerprio < Thread.MAX_PRIORITY)
			{reader.setPriority(readerprio+1);}

		reader.start();
		// Restores the free-floating handler saved by a previous closeConnection.
		reader.setFreeFloatingInterface(ffi);
		mustbereestablished = false;
		connectionclosed = false;
		}

	public boolean isEncrypting()
		{
		return(encmode);
		}

	/**
	 * Only the first call while connected stores reest and closes; calls made while already on
	 * hold ignore their envelope.
	 */
	public void connectionOnHold(ServerEnvelope reest) throws IOException
		{
		if(!mustbereestablished)
			{
			reestablishcommands = reest;
			closeConnection();
			}
		}

	public void setMessageLogger(Logger mx)
		{
		mess = mx;
		if(reader != null) reader.setMessageLogger(mx);
		}

	public void disableErrorMsgs()
		{
		printerr = false;
		if(reader != null) reader.printerr = false;
		}

	/**
	 * Starts at most one toggler per connector. After closeConnection stops it, lwt still refers
	 * to that thread, so no new one is started.
	 */
	public void startLineWakeupToggler()
		{
		if(lwt == null)
			{
			lwt = new LineWakeupToggler();
			lwt.start();
			}
		}

	/**
	 * Waits for a running receiver to finish its current burst part before forgetting it.
	 */
	public void stopSyncBurstReceiver()
		{
		if(syncburstreceiverthread != null)
			{
			if(syncburstreceiverthread.isAlive())
				{
				syncburstreceiver.stopHandleBurstPartAndWait();
				}
			syncburstreceiver = null;
			syncburstreceiverthread = null;
			}
		}

	/**
	 * Any previous receiver is stopped first, so at most one SBR thread belongs to a connector.
	 */
	public void attachSyncBurstReceiver(SyncBurstReceiver sbr)
		{
		stopSyncBurstReceiver();
		sbr.setServerConnector(this);
		syncburstreceiver = sbr;
		syncburstreceiverthread = new Thread(syncburstreceiver);
		syncburstreceiverthread.setName
			(new StringBuilder("SBR-").append(sbrcounter++).toString());
		syncburstreceiverthread.start();
		}
	
	/**
	 * connectionclosed makes this run once per connection. stopMe comes before the socket close,
	 * so the Reader ignores the exception the close causes and reports no desaster.
	 */
	protected void closeConnection()
		{
		if(!connectionclosed)
			{
			connectionclosed = true;
			if(reader != null) reader.stopMe();
			try{socket.close();}
			catch(IOException e){}
			if(lwt != null) lwt.stopMe();
			if(csp != null) csp.connectionBroken();
			try
				{

				if(reader != null)
					{
					ffi = reader.getFreeFloatingInterface();
					reader = null;
					}
				else
					{ffi = null;}
				if(objmode)
					{
					if(oos != null)
						{oos.close(); oos = null;}
					}
				else
					{
					if(bos != null)
						{bos.close(); bos = null;}
					}
				if(socket != null)
					{socket.close(); socket = null;}
				}
			catch(IOException e)
				{e.printStackTrace();}
			// The next query sees this flag and calls openConnection again.
			mustbereestablished = true;
			}
		}

	/**
	 * After a desaster the connection is not closed here. The state presenter and listeners are
	 * dropped, but cep is kept.
	 */
	public void close()
		{
		if(!desasteroccured) closeConnection();
		csp = null;
		conndeslist.clear();
		}

	/**
	 * Runs once. It reports broken and unencrypted, calls listeners from the last added to the
	 * first, and then forgets presenter, encryption presenter and listeners.
	 */
	public void connDesaster()
		{
		if(desasteroccured) return;
		if(csp != null)
			{csp.connectionBroken();}
		if(cep != null)
			{cep.connectionUnencrypted();}
		int cdlidx = conndeslist.size();
		while(cdlidx>0)
			{
			((ConnectionDesasterListener)conndeslist.get(--cdlidx)).connectionDesaster();
			}
		csp = null;
		cep = null;
		conndeslist.clear();
		desasteroccured = true;
		}
	
	/**
	 * Replaces any earlier presenter and tells it the line is idle at once.
	 */
	public void addConnectionStatePresentor(ConnectionStatePresentor ccsp)
		{
		csp = ccsp;
		csp.connectionIdle();
		}

	/**
	 * Tells the new presenter the current encryption state at once.
	 */
	public void addConnectionEncryptionPresentor(ConnectionEncryptionPresentor ccep)
		{
		cep = ccep;
		if(encmode) cep.connectionEncrypted();
		else cep.connectionUnencrypted();
		}
	
	public void removeConnectionStatePresentor()
		{
		csp = null;
		}

	public boolean isObjectConnection()
		{
		return(objmode);
		}

	public int getEncodingMode()
		{
		return(objmode ? ConnectionEncoding.JAVAOBJECT : ConnectionEncoding.STRING_ISO_8859_15);
		}

	public void addConnectionDesasterListener(ConnectionDesasterListener cdl)
		{
		if(!conndeslist.contains(cdl)) conndeslist.add(cdl);
		}

	public void removeConnectionDesasterListener(ConnectionDesasterListener cdl)
		{
		conndeslist.remove(cdl);
		}

	public void setFreeFloatingInterface(ThreadInterface ti)
		{
		if(reader != null)
			{reader.setFreeFloatingInterface(ti);}
		}

	public void setReaderPriority(int newprio)
		{
		if(reader != null)
			{reader.setPriority(newprio);}
		}

	public void setExceptionOnNextNotOK(boolean newval)
		{
		exceptionOnNotOK = newval;
		}

	public boolean getExceptionOnNextNotOK()
		{
		return(exceptionOnNotOK);
		}
	
	/**
	 * Keep-alive: a null object in object mode, otherwise one or two empty lines. Being
	 * synchronized, it cannot interleave with the locked write-and-read step in query. reset
	 * clears the stream's back-reference table so later objects are sent in full.
	 */
	public synchronized void keepLine() throws IOException
		{
		if(objmode)
			{
			oos.writeObject(null);
			oos.reset();
			}
		else if(bos != null)
			{ bos.newLine(); if(emptyafter) bos.newLine(); bos.flush(); }
		}	
	
	/**
	 * Expects exactly one reply in the envelope; any other count becomes an ERROR reply.
	 */
	public ServerReply query(ServerRequest sq) throws IOException
		{
		ServerReply repl = null;
		try
			{
			if(csp != null) csp.connectionBusy();
			ServerEnvelope se = query(new ServerEnvelope(sq));
			try
				{
				List v = se.getReplies();
				if(v != null && v.size() == 1) 
					repl = (ServerReply)v.get(0);
				else
					repl = new ServerReply(BasicReplySymbols.ERROR,"No unique reply received");
				}
			catch(ClassCastException ee)
				{
				ee.printStackTrace();
				if(printerr) repl = new ServerReply(BasicReplySymbols.ERROR,"ClassCastException anywhere");
				}
			if(csp != null) csp.connectionIdle();
			}
		catch(IOException e2)
			{
			exceptionOnNotOK = false;
			if(printerr) e2.printStackTrace();
			connDesaster();
			throw(e2);
			}
		// An OK reply leaves the one-shot flag set for a later query; only a non-OK reply or an
		// I/O failure clears it.
		if(exceptionOnNotOK && (repl.type != BasicReplySymbols.OK))
			{
			exceptionOnNotOK = false;
			throw(new IOException("Reply type != OK"));
			}
		return(repl);
		}

	/**
	 * Turns any IOException into a CONNECTIONERROR reply, whose text is the exception's toString.
	 */
	public ServerReply queryNE(ServerRequest sq)
		{
		try
			{return(query(sq));}
		catch(IOException e)
			{return(new ServerReply(BasicReplySymbols.CONNECTIONERROR, e.toString()));}
		}

	/**
	 * Reopens first if the connection is on hold and replays reestablishcommands through queryNE,
	 * so a failing replay only yields an error reply. A running sync burst receiver is stopped
	 * unless this call comes from its own thread.
	 */
	public ServerEnvelope query(ServerEnvelope se) throws IOException
	{
		try
			{
			if(mustbereestablished)
			{
				openConnection();
				if(reestablishcommands != null)
				{
					queryNE(reestablishcommands);
				}
			}
			if((syncburstreceiverthread != null) && (Thread.currentThread() != syncburstreceiverthread))
			{
				stopSyncBurstReceiver();
			}
			if(csp != null) csp.connectionBusy();
			if(mess != null) mess.logObject(new StringBuilder("Cl-").append(myscnum).append(" Q> - ").append(Obj2StrParser.parseEnvelopeAsRequest(se,false)).toString());
			ServerEnvelope ser = null;
			// Writing and taking the reply under one lock pairs each caller with the next
			// synchronous envelope the Reader produces.
			synchronized(this)
				{
				if(objmode)
					{oos.writeObject(se); oos.reset();}
				else
					{bos.write(Obj2StrParser.parseRequest(se, true)); bos.newLine(); if(emptyafter) bos.newLine(); bos.flush();}
				se.informSender();
				// Returns the next type 10 envelope that Reader.run produced into ti.
				ser = (ServerEnvelope)ti.consume();
				}
			if(mess != null) mess.logObject(new StringBuilder("Cl-").append(myscnum).append(" R< - ").append(Obj2StrParser.parseEnvelopeAsReply(ser,false)).toString());
			if(csp != null) csp.connectionIdle();
			return(ser);
			}
		catch(IOException e)
			{
			if(printerr) System.err.println(e.toString());
			connDesaster();
			throw(e);
			}
		}

	public ServerEnvelope queryNE(ServerEnvelope se)
		{
		try
			{return(query(se));}
		catch(IOException e)
			{return(new ServerEnvelope(10, new ServerReply(BasicReplySymbols.CONNECTIONERROR,e.toString())));}
		}
	
	public ServerReply[] query(ServerRequest[] sr) throws IOException
		{
		return(query(new ServerEnvelope(sr)).getReplyArray());
		}
	
	public ServerReply[] queryNE(ServerRequest[] sr)
		{
		try
			{
			return(query(sr));
			}
		catch(IOException ioe)
			{
			return(new ServerReply[]{new ServerReply(BasicReplySymbols.CONNECTIONERROR, ioe.toString())});
			}
		}

	/**
	 * These overloads pack up to six arguments into a ServerRequest for the matching query or
	 * queryNE.
	 */
	public ServerReply query(int cmd) throws IOException
		{return(query(new ServerRequest(cmd)));}

	public ServerReply query(int cmd, Object value1) throws IOException
		{return(query(new ServerRequest(cmd, new Object[]{value1})));}
		
	public ServerReply query(int cmd, Object value1, Object value2) throws IOException
		{return(query(new ServerRequest(cmd, new Object[]{value1, value2})));}

	public ServerReply query(int cmd, Object value1, Object value2, Object value3) throws IOException
		{return(query(new ServerRequest(cmd, new Object[]{value1, value2, value3})));}
	
	public ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4) throws IOException
		{return(query(new ServerRequest(cmd, new Object[]{value1, value2, value3, value4})));}

	public ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5) throws IOException
		{return(query(new ServerRequest(cmd, new Object[]{value1, value2, value3, value4, value5})));}
		
	public ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6) throws IOException
		{return(query(new ServerRequest(cmd, new Object[]{value1, value2, value3, value4, value5, value6})));}
	
	public ServerReply queryNE(int cmd)
		{return(queryNE(new ServerRequest(cmd)));}

	public ServerReply queryNE(int cmd, Object value1)
		{return(queryNE(new ServerRequest(cmd, new Object[]{value1})));}

	public ServerReply queryNE(int cmd, Object value1, Object value2)
		{return(queryNE(new ServerRequest(cmd, new Object[]{value1, value2})));}

	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3)
		{return(queryNE(new ServerRequest(cmd, new Object[]{value1, value2, value3})));}
	
	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4)
		{return(queryNE(new ServerRequest(cmd, new Object[]{value1, value2, value3, value4})));}

	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5)
		{return(queryNE(new ServerRequest(cmd, new Object[]{value1, value2, value3, value4, value5})));}
	
	public ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6)
		{return(queryNE(new ServerRequest(cmd, new Object[]{value1, value2, value3, value4, value5, value6})));}

	/**
	 * One per connection; it reads envelopes from the connector's current socket until it is
	 * stopped, gets a closing reply or fails.
	 */
	static final class Reader extends Thread
		{
		private LegacyServerConnector servconnmaster;
		private ObjectInputStream ofromserver;
		private BufferedReader sfromserver;
		private ThreadInterface freefloating;
		private ThreadInterface synchronous;
		private boolean objmode;
		private boolean printerr;
		private boolean continueloop;
		private boolean stopme;
		private Logger mess;
		private boolean floodsleep;
		private long floodstart;
		private int floodcount;
		private int readernum;

		/**
		 * Builds its input stream from the master's socket at once; in object mode this reads the
		 * server's stream header.
		 */
		public Reader(LegacyServerConnector sc, ThreadInterface synch, boolean objmodex)
			throws IOException
			{
			super("ServerConnector Reader");
			floodsleep = false;
			floodstart = -1;
			floodcount = -1;
			mess = null;
			servconnmaster = sc;
			readernum = staticreadernum++;
			objmode = objmodex;
			if(objmode)
				{ofromserver = new ObjectInputStream
					(servconnmaster.socket.getInputStream());}
			else
				{sfromserver = new BufferedReader(
					new InputStreamReader(servconnmaster.socket.getInputStream()));}
			synchronous = synch;
			freefloating = null;
			printerr = true;
			continueloop = true;
			stopme = false;
			}

		public void stopMe()
			{stopme = true;}

		public void setMessageLogger(Logger mx)
			{mess = mx;}
	
		public void setFreeFloatingInterface(ThreadInterface ti)
			{freefloating = ti;}
	
		public ThreadInterface getFreeFloatingInterface()
			{return(freefloating);}
		
		public void run()
			{
			while(continueloop && !stopme)
				{
				try
					{
					// A detected flood delays the next read by SLEEPTIME.
					if(floodsleep)
						{
						synchronized(this)
							{try{wait(SLEEPTIME);}catch(InterruptedException e){}}	
						floodsleep = false;
						}
					ServerEnvelope se;
					if(objmode)
						{se = (ServerEnvelope)ofromserver.readObject();}
					else
						{
						String line = sfromserver.readLine();
						if(line == null) throw(new IOException("null line read"));
						se = Str2ObjParser.createReplyEnvelope(line);
						}
					// Envelopes arriving after stopMe are dropped. Type 10 goes to the synchronous
					// side, type 30 to the free-floating handler, and any other type is ignored.
					if(!stopme) switch(se.type)
						{
						case 10:
						try
							{
							synchronous.produce(se);
							// A closing reply ends the loop, and synchronous is closed below.
							if(se.isClosingReply()) continueloop = false;
							}
						catch(IOException e)
							{if(printerr) System.err.println("Error while passing to synchronous thread interface. Very strange...");}
						break;
	
						case 30:
						if(mess != null)
							mess.logObject(new StringBuilder("Cl-").append(readernum).append(" FF - ").append(Obj2StrParser.parseEnvelopeAsReply(se, false)).toString());
						if(freefloating != null)
							{
							try
								{
								// Too many free floating envelopes within FLOODTIME make the reader pause once
								long thistime = System.currentTimeMillis();
								// Trace: the first envelope, or one more than FLOODTIME after
								// floodstart, sets count 5. Further ones within the window count
								// it down 4, 3, 2, 1, 0, so the sixth in 1000 ms sets floodsleep;
								// it is still delivered. Count -1 then starts a new window.
								if(
									(floodstart < thistime - FLOODTIME) ||
									(floodcount < 0)
								)
									{floodcount = MAXFLOODCOUNT; floodstart = thistime;}
								else
									{
									if((--floodcount)==0)
										{
										floodsleep = true;
										floodcount = -1;
										}
									}
								freefloating.produce(se);
								}
							catch(IOException e)
								{
								// A handler that fails once is dropped and gets no further
								// envelopes.
								if(printerr) System.err.println
									("Error while writing to free floating handler, removing that one");
								freefloating = null;
								}
							}
						break;
	
						default:
						break;
						}
					}
				catch(InterruptedIOException e)
					{
					}
				catch(SocketException e)
					{
					if(!stopme)
						{
						if(printerr) System.err.println("ServerConnector.Reader "+readernum+": "+e.toString());
						// Reports the failure only if the master has neither closed nor already
						// had a desaster.
						if(!servconnmaster.connectionclosed && !servconnmaster.desasteroccured && !stopme)
							{servconnmaster.connDesaster();}
						continueloop = false;
						}
					}
				catch(IOException e)
					{
					if(!stopme)
						{
						if(printerr) System.err.println("ServerConnector.Reader "+readernum+": "+e.toString());
						if(!servconnmaster.connectionclosed && !servconnmaster.desasteroccured && !stopme)
							{servconnmaster.connDesaster();}
						continueloop = false;
						}
					}
				catch(ClassNotFoundException e)
					{
					if(printerr) System.err.println("ServerConnector.Reader "+readernum+": "+e);
					continueloop = false;
					}
				}
			// Skipped after stopMe, since closeConnection stopped the Reader on purpose.
			if(!stopme) synchronous.close();
			}
		}

	/**
	 * Low-priority keep-alive thread calling keepLine every sleeptime milliseconds; the first
	 * failed write ends it.
	 */
	private final class LineWakeupToggler extends Thread
		{
		private long sleeptime;
		private boolean goon;
	
		public LineWakeupToggler(long xst)
			{
			sleeptime = xst;
			goon = true;
			setPriority(Thread.MIN_PRIORITY);
			}
		
		public LineWakeupToggler()
			{this(LINETOGGLETIME);}
		
		public void run()
			{
			setPriority(Thread.MIN_PRIORITY);
			// Waits on its own monitor, so the notifyAll in stopMe wakes it at once instead of
			// after the full interval.
			synchronized(this)
				{
				while(goon)
					{
					try{keepLine();}
					catch(IOException e){return;}
					try{wait(sleeptime);}
					catch(InterruptedException e){}
					}
				}
			}
	
		public synchronized void stopMe()
			{
			goon = false;
			notifyAll();
			}
		}
	}
