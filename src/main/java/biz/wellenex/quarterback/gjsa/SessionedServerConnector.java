/*
 * Opens a connection to a session-based server, then sends request envelopes and reads the
 * replies, handing out SessionConnector objects per session. queryOrBranch writes an envelope and
 * reads the reply. When the reply carries a different session, it wraps the reply in a new
 * SessionConnector and stores it in a map keyed by session id. Subclasses supply the opening,
 * closing, writing and reading. setupConnectionParameters derives encoding, encryption and port
 * from a server parameter map. State changes go to PropertyChangeListeners, a background thread
 * can retry opening every three seconds, and static factories build a CBServerConnector from a map
 * or a flat key/value list.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.StoppableThread;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocketFactory;

/**
* This class provides functionality to create and
* handle connections.
*/
abstract public class SessionedServerConnector {

	protected final static EncryptionRulesSymbols ers = new EncryptionRulesSymbols ();
	protected final static EncryptionStrategySymbols ess = new EncryptionStrategySymbols ();

	/**
	 * True once the SSL provider class was loaded and is installed; getEncryptionAdvice refuses a
	 * FORCED server wish while it is false.
	 */
	private static boolean sslavailable;

	public final static int SOCKET_SO_TIME = 40000;

	static {
		ServerRequest.addChatSymbolHolder (new BasicRequestSymbols ());
		ServerReply.addChatSymbolHolder (new BasicReplySymbols ());
		// Loads the SSL provider by reflection and adds it only if no installed provider equals
		// it, so repeated class loading does not register it twice; a missing class definition is
		// swallowed silently, the other failures print a trace, and all of them leave SSL
		// unavailable.
		try {
			Provider sslprovider =
				(Provider)
					Class.forName ("com.sun.net.ssl.internal.ssl.Provider").newInstance ();
			Provider[] loadedproviders = Security.getProviders ();
			sslavailable = false;
			for (int i = 0; i < loadedproviders.length; i++) {
				if (loadedproviders[i].equals (sslprovider)) {
					sslavailable = true;
					break;
				}
			}
			if (!sslavailable) {
				Security.addProvider (sslprovider);
				sslavailable = true;
			}
		} catch (NoClassDefFoundError ncdfe) { // ignore
			sslavailable = false;
		} catch (InstantiationException ie) {
			sslavailable = false;
			ie.printStackTrace ();
		} catch (IllegalAccessException iae) {
			sslavailable = false;
			iae.printStackTrace ();
		} catch (ClassNotFoundException cnfe) {
			sslavailable = false;
			cnfe.printStackTrace ();
		}
	}

	protected int encodingmode = ConnectionEncoding.STRING_ISO_8859_15;
	protected boolean encrypted = false;
	protected boolean connected = false;
	protected boolean transmitting = false;
	protected SSLSocketFactory sslfactory = null;
	protected String[] sslciphers = null;
	protected int connectionport;

	protected Logger mess;

	protected String serverseenclientip;
	protected String serverseenclientname;

	protected PropertyChangeSupport pcs;

	/**
	 * Static counter bumped in the constructor, so the first instance gets myscno 1, the second 2,
	 * and so on.
	 */
	private static int sccount = 0;
	protected int myscno;
	/**
	 * Maps the Integer session id to its SessionConnector; queryOrBranch fills it and
	 * unregisterServerConnector empties it.
	 */
	private Map serverconnectors = new HashMap ();

	/**
	 * Receivers of messages arriving outside a request; every access synchronizes on the list
	 * itself.
	 */
	private List freefloatingreceivers;

	public SessionedServerConnector () {
		myscno = ++sccount;
		pcs = new PropertyChangeSupport (this);
		freefloatingreceivers = new LinkedList ();
	}

	/**
	* This is the central method for sending a request and
	* recieving a reply. If the answer belongs to a different
	* session the SessionConnector is created and registered
	* to take care of further communication via this object.
	*
	* @param se The server envelope containing the request.
	* @return The server envelope containing the reply or
	* the new SessionConnector.
	* @throws IOException
	* @see ServerEnvelope
	* @see SessionConnector
	*/
	public Object queryOrBranch (ServerEnvelope se) throws IOException {
		// The session is recorded before the envelope variable is overwritten by the reply, and
		// the transmitting flag brackets the write and read so listeners see TRANSMITTING go true
		// and then false.
		int oldsession = se.getSession ();
		setTransmission (true);
		writeEnvelope (se);
		se = readEnvelope ();
		setTransmission (false);
		// A reply in the same session is returned as is; otherwise, for example, a request in
		// session 0 answered in session 5 yields a SessionConnector stored under key 5.
		if (se.getSession () == oldsession) {
			return se;
		}

		// else
		SessionConnector sc = new SessionConnector (this, se);
		serverconnectors.put (new Integer (se.getSession ()), sc);
		return sc;
	}

	public void unregisterServerConnector (SessionConnector sc) {
		serverconnectors.remove (new Integer (sc.getSessionID ()));
	}

	public String getServerSeenClientIP () {
		return serverseenclientip;
	}

	public String getServerSeenClientName () {
		return serverseenclientname;
	}

	// Get, set and notification methods

	public void addPropertyChangeListener (PropertyChangeListener listener) {
		pcs.addPropertyChangeListener (listener);
	}

	public void addPropertyChangeListener (
		String propertyname,
		PropertyChangeListener listener) {

		pcs.addPropertyChangeListener (propertyname, listener);
	}

	public void removePropertyChangeListener (
		PropertyChangeListener listener) {

		pcs.removePropertyChangeListener (listener);
	}

	public void removePropertyChangeListener (
		String propertyname,
		PropertyChangeListener listener) {

		pcs.removePropertyChangeListener (propertyname, listener);
	}

	public int getEncodingMode () {
		return encodingmode;
	}

	public boolean isEncrypted () {
		return encrypted;
	}

	public boolean isConnected () {
		return connected;
	}

	public boolean isTransmitting () {
		return transmitting;
	}

	protected void setEncodingMode (int newencodingmode) {
		if (newencodingmode == encodingmode) {
			return;
		}
		// else
		int oldencodingmode = encodingmode;
		encodingmode = newencodingmode;
		// Fires after the field is updated, unlike the boolean setters below.
		pcs.firePropertyChange ("ENCODINGMODE", oldencodingmode, encodingmode);
	}

	protected void setEncrypted (boolean newencrypted) {
		if (newencrypted == encrypted) {
			return;
		}
		// else
		pcs.firePropertyChange ("ENCRYPTED", encrypted, newencrypted);
		encrypted = newencrypted;
	}

	protected void setConnected (boolean newconnected) {
		if (newconnected == connected) {
			return;
		}
		// else
		pcs.firePropertyChange ("CONNECTED", connected, newconnected);
		connected = newconnected;
	}

	protected void setTransmission (boolean newtransmitting) {
		if (newtransmitting == transmitting) {
			return;
		}
		// else
		pcs.firePropertyChange ("TRANSMITTING", transmitting, newtransmitting);
		transmitting = newtransmitting;
	}

	public void setMessageLogger (Logger mx) {
		mess = mx;
	}

	protected void fireDesaster () {
		// The old and new values always differ, so every call reaches the listeners.
		pcs.firePropertyChange ("DESASTER", false, true);
	}

	// Methods for opening and closing communication channel

	public SessionConnector openConnection () throws IOException {
		// A SessionConnector for session 0 is returned once doOpenConnection returns; the
		// background opener's loop ends only when isConnected reports true.
		if (connected) {
			throw new IllegalStateException ("error.alreadyopen");
		}
		doOpenConnection ();
		return new SessionConnector (this, 0);
	}

	protected abstract void doOpenConnection () throws IOException;

	public abstract void closeConnection ();

	protected abstract void writeEnvelope (ServerEnvelope se) throws IOException;

	protected abstract ServerEnvelope readEnvelope () throws IOException;

	public abstract void setSendKeepAlive (boolean shouldsend);

	// Methods for managing free floating receiver

	public void addFreeFloatingReceiver (ThreadInterface ti) {
		// Null is rejected, and a receiver already in the list (by equals) is not added twice.
		if (ti == null) {
			throw new NullPointerException ("error.threadinterfaceisnull");
		}
		synchronized (freefloatingreceivers) {
			if (
				!freefloatingreceivers.contains (ti)) {

				freefloatingreceivers.add (ti);
			}
		}
	}

	public void removeFreeFloatingReceiver (ThreadInterface ti) {
		synchronized (freefloatingreceivers) {
			freefloatingreceivers.remove (ti);
		}
	}

	protected void fireFreeFloatingMessage (ServerEnvelope se) {
		// Every receiver gets the same envelope while the list lock is held; one whose produce
		// throws IOException is dropped through the iterator, the only way to remove during this
		// iteration without a ConcurrentModificationException.
		synchronized (freefloatingreceivers) {
			Iterator it = freefloatingreceivers.iterator ();
			while (it.hasNext ()) {
				ThreadInterface ti = (ThreadInterface) it.next ();
				try {
					ti.produce (se);
				} catch (IOException ioe) {
					it.remove ();
					// we presume, that this error is, that
					// the receiver of this message is dead.
				}
			}
		}
	}

	// Methods for opening the connection asynchronously

	private BackgroundConnectionOpener bco = null;

	/**
	 * Announces BACKGROUNDCONNECT, then tries openConnection until connected, reporting each
	 * exception as BGCEXCEPTION. After a failed attempt it waits 3000 ms on itself before
	 * retrying. A success delivers the session 0 connector as SESSION0, while being connected
	 * without a connector fires BGDESASTER. After a stop request it leaves, and only then, if
	 * still unconnected, announces BACKGROUNDCONNECT false.
	 */
	private class BackgroundConnectionOpener extends StoppableThread {

		public void run () {
			pcs.firePropertyChange ("BACKGROUNDCONNECT", false, true);
			while (!isConnected ()) {
				SessionConnector sc = null;
				try {
					sc = openConnection ();
				} catch (Exception ex) {
					pcs.firePropertyChange ("BGCEXCEPTION", null, ex);
				}
				if (shouldBeStopped ()) {
					break;
				}
				if (!isConnected ()) {
					try {
						synchronized (this) {
							wait (3000);
						}
					} catch (InterruptedException ie) { // ignore
					}
					continue;
				}
				if (sc == null) { // if connected but no sc
					pcs.firePropertyChange (
						"BGDESASTER",
						null,
						"Connection open but no SessionConnector");
					continue;
				}
				pcs.firePropertyChange ("SESSION0", null, sc);
			}
			if (!isConnected ()) {
				pcs.firePropertyChange ("BACKGROUNDCONNECT", true, false);
			}
		}
	}

	/**
	 * Synchronized on the connector, so at most one opener thread is live at a time.
	 */
	public synchronized void openConnectionAsynchronously () {
		if (bco != null && bco.isAlive ()) {
			throw new IllegalStateException ("error.alreadyopening");
		}
		bco = new BackgroundConnectionOpener ();
		bco.start ();
	}

	public synchronized void stopOpenConnectionAsynchronously (
		boolean waitforstop) {

		// Does nothing when no opener runs or a stop was already requested. With waitforstop it
		// polls isAlive each second, and wait releases the connector's lock meanwhile.
		if (bco == null || !bco.isAlive () || bco.shouldBeStopped ()) {
			return;
		}
		bco.stopGracefully ();
		if (waitforstop) {
			while (bco.isAlive ()) {
				try {
					wait (1000);
				} catch (InterruptedException ie) { // ignore
				}
			}
		}
	}

	/**
	 * Keeps at most the first two dot-separated parts, e.g. "1.4.2_05" gives ["1", "4"]; null or
	 * an empty string gives an empty list.
	 */
	private List getFirstAndSecondVersionPart (String vers) {
		List al = new ArrayList ();
		if (vers != null) {
			StringTokenizer str = new StringTokenizer (vers, ".");
			if (str.hasMoreElements ()) {
				al.add (str.nextToken ());
			}
			if (str.hasMoreElements ()) {
				al.add (str.nextToken ());
			}
		}
		return al;
	}

	// Decides from the client's strategy and the server's wish whether to encrypt
	protected boolean getEncryptionAdvice (
		int clientstrategy,
		int serverwish) {

		// A FORCED wish fails here whatever the strategy once SSL is unavailable. Otherwise
		// ONFORCED with WANTED gives false, ONWANTED with WANTED gives true, and an unmatched
		// strategy falls through to true.
		if (serverwish == EncryptionRulesSymbols.FORCED && !sslavailable) {
			throw new IllegalStateException (
				"error.encrypt.serverforcesbutclientcannot");
		}
		switch (clientstrategy) {
			case EncryptionStrategySymbols.NEVER:
				if (serverwish == EncryptionRulesSymbols.FORCED) {
					throw new IllegalStateException (
						"error.encrypt.serverforcesbutclientdenies");
				}
				return false;
			case EncryptionStrategySymbols.ONFORCED:
				if (serverwish == EncryptionRulesSymbols.FORCED) {
					return true;
				}
				return false;
			case EncryptionStrategySymbols.ONWANTED:
				if (serverwish == EncryptionRulesSymbols.FORCED || serverwish == EncryptionRulesSymbols.WANTED) {
					return true;
				}
				return false;
			case EncryptionStrategySymbols.ONALLOWED:
				if (serverwish != EncryptionRulesSymbols.FORBIDDEN) {
					return true;
				}
				return false;
			case EncryptionStrategySymbols.ALWAYS:
				if (serverwish == EncryptionRulesSymbols.FORBIDDEN) {
					throw new IllegalStateException (
						"error.encrypt.clientforcesbutserverforbids");
				}
				return true;
		}
		return true;
	}

	protected void setupConnectionParameters (
		boolean forcestring,
		List clientprotocolversion,
		int clientencstrategy,
		Map serverparams) {

		// Missing address or name entries become "?".
		serverseenclientip =
			(serverparams.containsKey ("CLIENTIPADDRESS")
				? (String) serverparams.get ("CLIENTIPADDRESS")
				: "?");
		serverseenclientname =
			(serverparams.containsKey ("CLIENTIPNAME")
				? (String) serverparams.get ("CLIENTIPNAME")
				: "?");

		int serverencwish =
			ers.symbolToNumeric (
				(String) serverparams.get ("ENCRYPTIONWISH")
			);

		boolean shouldenc = getEncryptionAdvice (clientencstrategy, serverencwish);
		// mustenc is true when the server wish equals 2 or the client strategy is ALWAYS; it turns
		// every later loss of encryption into an exception.
		boolean mustenc = serverencwish == 2
			|| clientencstrategy == EncryptionStrategySymbols.ALWAYS;

		// Determine ports to use
		boolean doobject =
			(
			!forcestring
				&& clientprotocolversion != null
				&& clientprotocolversion.equals ((List) serverparams.get ("PROTOCOLVERSION"))
				&& getFirstAndSecondVersionPart (
					System.getProperty ("java.version"))
				.equals (
					getFirstAndSecondVersionPart (
						(String) serverparams.get ("JVMVERSION"))));

		// Object mode, computed above, needs no forced string, equal protocol version lists and
		// equal major.minor Java versions, e.g. "1.4.2" and "1.4.1" both give [1, 4]. The string
		// port keys prefer the UTF8 variants.
		String stringportname =
			serverparams.containsKey ("UTF8MODEPORT") ? "UTF8MODEPORT" : "PORT";
		String sslstringportname =
			serverparams.containsKey ("SSLUTF8MODEPORT")
				? "SSLUTF8MODEPORT"
				: "SSLPORT";

		// The key is one of four: SSL object, SSL string, object or string, depending on the two
		// flags.
		Integer portnum =
			(Integer) serverparams.get (
				shouldenc
					? (doobject ? "SSLOBJECTMODEPORT" : sslstringportname)
					: (doobject ? "OBJECTMODEPORT" : stringportname));
		// Falls back by dropping object mode first and then encryption. For example, with both
		// flags set and only PORT present, SSLOBJECTMODEPORT is missing, the SSL string port is
		// missing, and then PORT is found with both flags off.
		while (portnum == null && (shouldenc || doobject)) {
			if (portnum == null) {
				if (doobject) {
					doobject = false;
				} else {
					shouldenc = false; // no port found
				}
			}
			portnum =
				(Integer) serverparams.get (
					shouldenc
						? (doobject ? "SSLOBJECTMODEPORT" : sslstringportname)
						: (doobject ? "OBJECTMODEPORT" : stringportname));
		}

		if (shouldenc) {
			// Intersects the default factory's supported suites with the server's SSLCIPHERS,
			// keeping local order. An empty server list or an empty intersection drops encryption,
			// or throws when encryption is required.
			sslfactory = (SSLSocketFactory) SSLSocketFactory.getDefault ();
			sslciphers = sslfactory.getSupportedCipherSuites ();
			List serverciphers = (List) serverparams.get ("SSLCIPHERS");
			if (serverciphers == null || serverciphers.size () == 0) {
				if (mustenc) {
					throw new IllegalStateException (
						"error.encrypt.noserverciphers");
				}
				shouldenc = false;
			} else {
				List resultciphers = new ArrayList ();
				for (int i = 0; i < sslciphers.length; i++) {
					if (serverciphers.contains (sslciphers[i])) {
						resultciphers.add (sslciphers[i]);
					}
				}
				if (resultciphers.size () == 0) {
					if (mustenc) {
						throw new IllegalStateException (
							"error.encrypt.nocommonciphers");
					}
					shouldenc = false;
				} else {
					sslciphers = new String[resultciphers.size ()];
					for (int i = 0; i < sslciphers.length; i++) {
						sslciphers[i] = (String) resultciphers.get (i);
					}
				}
			}
		}

		// Also catches encryption dropped by the fallback loop above.
		if (mustenc && !shouldenc) {
			throw new IllegalStateException (
				"error.encrypt.mustbutcannot");
		}

		// Looked up again because the cipher check may have turned encryption off after the loop
		// had found an SSL port.
		portnum =
			(Integer) serverparams.get (
				shouldenc
					? (doobject ? "SSLOBJECTMODEPORT" : sslstringportname)
					: (doobject ? "OBJECTMODEPORT" : stringportname));

		if (portnum == null) {
			throw new IllegalStateException ("error.noportfound|o:" + doobject + "|c:" + shouldenc);
		}

		// Object mode maps to JAVAOBJECT. A string key containing "UTF" maps to UTF-8, otherwise
		// ISO-8859-15. Both events fire before connectionport is assigned.
		setEncodingMode (
			doobject
				? ConnectionEncoding.JAVAOBJECT
				: ((shouldenc ? sslstringportname : stringportname).indexOf ("UTF") > -1
					? ConnectionEncoding.STRING_UTF_8
					: ConnectionEncoding.STRING_ISO_8859_15));
		setEncrypted (shouldenc);
		connectionport = portnum.intValue ();
	}

	/**
	* This is a factory method for the connectors
	* configured with the properties found in the given Map.
	*
	* @param		host The host on which the server runs.
	* @param		port The port of the server's session 0 port.
	* @param		params A Map with parameters for creation.
	*					(e.g. ENCRYPTIONSTRATEGY, PROTOCOLNAME,
	*					PROTOCOLVERSION, FORCESTRING and EMPTYAFTER)
	*/
	public static SessionedServerConnector getSessionedServerConnector (
		String host,
		int port,
		Map params) {

		String protocolname = "";
		List protocolversion = null;
		boolean forcestring = false;
		boolean emptyafter = false;

		int encryptionstrategy = EncryptionStrategySymbols.ONWANTED;

		if (params != null) {
			// Name and version are taken only as a pair, so giving only one of the keys leaves
			// both at their defaults.
			if (
				params.containsKey ("PROTOCOLNAME")
					&& params.containsKey ("PROTOCOLVERSION")) {

				protocolname = (String) params.get ("PROTOCOLNAME");
				protocolversion = (List) params.get ("PROTOCOLVERSION");
			}
			if (params.containsKey ("FORCESTRING")) {
				forcestring =
					((Boolean) params.get ("FORCESTRING")).booleanValue ();
			}
			if (params.containsKey ("EMPTYAFTER")) {
				emptyafter =
					((Boolean) params.get ("EMPTYAFTER")).booleanValue ();
			}

			// The strategy may be a symbol string, converted by ess, or an Integer; when absent it
			// stays ONWANTED.
			Object es = params.get ("ENCRYPTIONSTRATEGY");
			if (es != null) {
				if (es instanceof String) {
					encryptionstrategy = ess.symbolToNumeric ((String) es);
				} else {
					encryptionstrategy = ((Integer) es).intValue ();
				}
			}
		}

		// Each of these factories ends here, so every connector they return is a
		// CBServerConnector.
		return new CBServerConnector (
			host,
			port,
			protocolname,
			protocolversion,
			forcestring,
			emptyafter,
			encryptionstrategy);
	}

	public static SessionedServerConnector getSessionedServerConnector (
		String host,
		int port,
		List params) {

		// The list alternates key and value, e.g. ["FORCESTRING", Boolean.TRUE] becomes one entry;
		// an odd-length list makes the second next call throw NoSuchElementException.
		Map m = new HashMap ();
		if (params != null) {
			Iterator it = params.iterator ();
			while (it.hasNext ()) {
				String key = (String) it.next ();
				Object value = it.next ();
				m.put (key, value);
			}
		}
		return getSessionedServerConnector (host, port, m);
	}

	/**
	* This is a factory method for connectors
	* with default parameters.
	*/
	public static SessionedServerConnector getSessionedServerConnector (
		String host,
		int port) {

		// The cast picks the Map overload, since a bare null would be ambiguous between Map and
		// List.
		return getSessionedServerConnector (host, port, (Map) null);
	}
}
