/*
 * Runs several sessions over one socket to a GJSA server. doOpenConnection negotiates in
 * ISO-8859-15 text and may reconnect with the port, encryption and encoding the server names; it
 * then starts a daemon reader thread. readLoop passes free-floating envelopes to
 * fireFreeFloatingMessage and all others into the ThreadInterface that readEnvelope consumes.
 * writeEnvelope and the keep-alive timer share writelock so their bytes never interleave, and
 * writeEnvelope refuses to write before a successful open or after closeConnection.
 */
package biz.wellenex.quarterback.gjsa;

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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocket;

/**
   A connection-bound SessionedServerConnector: all sessions share one
   socket. A reader thread hands the synchronous replies to the querying
   thread and the free-floating ones to the free-floating receivers.
 **/
public class CBServerConnector extends SessionedServerConnector {

	/**
	 * Keep-alive period in milliseconds: 420000 ms is seven minutes between idle writes.
	 */
	private final static long KEEPALIVETIME = 420000;

	private String host;
	private int port;
	private String protocolname;
	private List protocolversion;
	private boolean forcestring;
	/**
	 * When set, writeLine sends an empty line after every line.
	 */
	private boolean emptyafter;
	private int encryptionstrategy;

	private Socket socket;
	private BufferedReader sfromserver;
	private BufferedWriter stoserver;
	private ObjectInputStream ofromserver;
	private ObjectOutputStream otoserver;
	private ThreadInterface synchronous;
	private final Object writelock = new Object ();
	/**
	 * Remembered so that a keep-alive wish made before opening is applied once the connection
	 * stands.
	 */
	private boolean sendkeepalive = false;
	private Timer keepalivetimer;

	public CBServerConnector (String host, int port, String protocolname, List protocolversion,
			boolean forcestring, boolean emptyafter, int encryptionstrategy) {
		this.host = host;
		this.port = port;
		this.protocolname = protocolname;
		this.protocolversion = protocolversion;
		this.forcestring = forcestring;
		this.emptyafter = emptyafter;
		this.encryptionstrategy = encryptionstrategy;
	}

	protected void doOpenConnection () throws IOException {
		socket = new Socket (host, port);
		try {
			openStringStreams ("ISO-8859-15");
			writeLine ("CONNECTIONBOUND");
			if (readReply ().getReplyType () != BasicReplySymbols.OK)
				throw new IOException ("Could not switch server to bound connection");
			writeLine ("GETCONNECTIONINFO " + Obj2StrParser.parseObject (protocolname));
			ServerReply sr = readReply ();
			if (sr.getReplyType () != BasicReplySymbols.OK)
				throw new IOException ("error.getconnectioninfo|" + sr.getResult ());
			try {
				// The server's connection info decides the encryption, encoding and port; an
				// IllegalStateException from it is turned into an IOException so the socket gets
				// closed below.
				setupConnectionParameters (forcestring, protocolversion, encryptionstrategy, (Map) sr.getResult ());
			} catch (IllegalStateException ise) {
				throw new IOException (ise.getMessage ());
			}
			// The negotiation socket is kept only if it already matches (unencrypted, ISO-8859-15
			// text and the same port); otherwise the session is quit and a new socket opened.
			if (encrypted || encodingmode != ConnectionEncoding.STRING_ISO_8859_15 || connectionport != port) {
				writeLine ("QUIT");
				readReply ();
				socket.close ();
				if (encrypted) {
					socket = sslfactory.createSocket (host, connectionport);
					((SSLSocket) socket).setEnabledCipherSuites (sslciphers);
				} else socket = new Socket (host, connectionport);
				if (encodingmode == ConnectionEncoding.JAVAOBJECT) {
					socket.setSoTimeout (SOCKET_SO_TIME);
					// The output stream is created and flushed first because ObjectInputStream's
					// constructor blocks until it reads the peer's stream header.
					otoserver = new ObjectOutputStream (socket.getOutputStream ());
					otoserver.flush ();
					ofromserver = new ObjectInputStream (socket.getInputStream ());
				} else openStringStreams (encodingmode == ConnectionEncoding.STRING_UTF_8 ? "UTF-8" : "ISO-8859-15");
			}
		} catch (IOException ioe) {
			// Any failure during the handshake closes whichever socket is current before
			// rethrowing.
			socket.close ();
			throw ioe;
		}
		// Created before the reader starts, which captures this instance in readLoop.
		synchronous = new ThreadInterface ();
		Thread reader = new Thread ("CBServerConnector Reader") {
			public void run () {
				readLoop ();
			}
		};
		reader.setDaemon (true);
		reader.start ();
		setConnected (true);
		setSendKeepAlive (sendkeepalive);
	}

	private void openStringStreams (String charset) throws IOException {
		socket.setSoTimeout (SOCKET_SO_TIME);
		sfromserver = new BufferedReader (new InputStreamReader (socket.getInputStream (), charset));
		stoserver = new BufferedWriter (new OutputStreamWriter (socket.getOutputStream (), charset));
	}

	private void writeLine (String line) throws IOException {
		stoserver.write (line);
		stoserver.newLine ();
		if (emptyafter) stoserver.newLine ();
		stoserver.flush ();
	}

	// reads a reply line during the handshake
	private ServerReply readReply () throws IOException {
		String line = sfromserver.readLine ();
		if (line == null) throw new IOException ("connection closed by server");
		return Str2ObjParser.createReplyEnvelope (line).getFirstReply ();
	}

	private void readLoop () {
		ThreadInterface ti = synchronous;
		try {
			while (true) {
				ServerEnvelope se;
				try {
					if (encodingmode == ConnectionEncoding.JAVAOBJECT) {
						se = (ServerEnvelope) ofromserver.readObject ();
						// Null objects and blank lines are skipped; they match what the keep-alive
						// timer and the emptyafter option write.
						if (se == null) continue;
					} else {
						String line = sfromserver.readLine ();
						if (line == null) throw new IOException ("null line read");
						if (line.trim ().length () == 0) continue;
						se = Str2ObjParser.createReplyEnvelope (line);
					}
				} catch (InterruptedIOException iioe) {
					continue; // socket timeout: nothing arrived
				}
				if (mess != null) mess.logObject ("CB-" + myscno + " R< " + Obj2StrParser.parseReply (se, false));
				if (se.type == 30) {
					fireFreeFloatingMessage (se);
					continue;
				}
				ti.produce (se);
				// A BYE on session 0 ends the whole connection, but only after the reply has been
				// handed to the waiting query.
				if (se.isClosingReply () && se.getSession () == 0) {
					closeConnection ();
					return;
				}
			}
		} catch (Exception e) {
			// Read before closeConnection clears it, so fireDesaster runs only for a break while
			// connected, not after a deliberate close.
			boolean wasconnected = connected;
			closeConnection ();
			if (wasconnected) fireDesaster ();
		}
	}

	public void closeConnection () {
		// Cleared first so writeEnvelope rejects new writes while the socket is being closed.
		setConnected (false);
		synchronized (writelock) {
			if (keepalivetimer != null) keepalivetimer.cancel ();
			keepalivetimer = null;
		}
		try {
			if (socket != null) socket.close ();
		} catch (IOException ioe) { // ignore
		}
		if (synchronous != null) synchronous.close ();
	}

	protected void writeEnvelope (ServerEnvelope se) throws IOException {
		synchronized (writelock) {
			if (!connected) throw new IOException ("error.notconnected");
			if (encodingmode == ConnectionEncoding.JAVAOBJECT) {
				otoserver.writeObject (se);
				// reset() drops the stream's back-references, so an envelope sent again after
				// being changed is written in full.
				otoserver.reset ();
				otoserver.flush ();
			} else writeLine (Obj2StrParser.parseRequest (se, true));
		}
		// Logged outside the lock, with hidden parameters masked.
		if (mess != null) mess.logObject ("CB-" + myscno + " Q> " + Obj2StrParser.parseRequest (se, false));
		se.informSender ();
	}

	protected ServerEnvelope readEnvelope () throws IOException {
		return (ServerEnvelope) synchronous.consume ();
	}

	public void setSendKeepAlive (boolean shouldsend) {
		synchronized (writelock) {
			sendkeepalive = shouldsend;
			if (keepalivetimer != null) keepalivetimer.cancel ();
			keepalivetimer = null;
			// Any old timer is cancelled first, so repeated calls never leave two timers running.
			if (!shouldsend || !connected) return;
			keepalivetimer = new Timer (true);
			keepalivetimer.schedule (new TimerTask () {
				public void run () {
					synchronized (writelock) {
						try {
							if (encodingmode == ConnectionEncoding.JAVAOBJECT) {
								otoserver.writeObject (null);
								otoserver.flush ();
							} else {
								stoserver.newLine ();
								stoserver.flush ();
							}
						} catch (IOException ioe) { // the reader notices the broken line
						}
					}
				}
			}, KEEPALIVETIME, KEEPALIVETIME);
		}
	}

}
