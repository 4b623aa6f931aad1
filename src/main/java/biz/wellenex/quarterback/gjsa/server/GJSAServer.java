package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.BasicStateSymbols;
import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ConnectionEncoding;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.LogFileWriter;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.UpdateableLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Basic server for usage with the GJSA package. GJSA middleware can be developed using
 * derivations of this class, which supply name, version and the name of the save file.<br>
 * 
 * The server keeps its configuration in a generic value map, loads and saves it to a properties
 * file, evaluates command line arguments and starts socket listeners for the main port and,
 * optionally, for additional (UTF8, object, SSL and secondary) ports.
 */

public abstract class GJSAServer extends Thread {
	/**
	 * 
	 * @return Name of the server
	 */
	public abstract String getServerName();

	/**
	 * 
	 * @return Version
	 */
	public abstract int getVersion();

	/**
	 * 
	 * @return Subversion
	 */
	public abstract int getSubVersion();

	/**
	 * 
	 * @return Patchlevel
	 */

	public abstract int getPatchLevel();

	/**
	 * 
	 * @return Any addon, may be null
	 */
	public abstract String getAddon();

	/**
	 * Describes the name of the application properties file.
	 * 
	 * @return Name of the application properties file within the user's home directory
	 */
	protected abstract String getSaveFileName();

	public Vulture vulture;

	private LoggerCenter loggercenter;

	/**
	 * Reference to the LogFileWriter used for logging.
	 */
	public LogFileWriter logfilewriter;

	/**
	 * Primary Port used for this server.
	 */
	protected int port;

	protected ServerSocket serversocket;

	/**
	 * The "catch all" value map holding the configuration and any other values of the server.
	 */
	protected Map anyvalue;

	/**
	 * The main logger, writing to the log file writer.
	 */
	protected Logger mess;

	/**
	 * A logger for administrative messages.
	 */
	protected Logger adminmsg;

	/**
	 * A logger whose messages are passed on to clients.
	 */
	protected UpdateableLogger clie;

	protected InitialExecutorAdder initialexecutoradder;

	protected ServerThreadInitiator sti;

	protected SocketListeningThread mainpl;

	protected SocketListeningThread utf8pl;

	protected SocketListeningThread objpl;

	protected SocketListeningThread sslpl;

	protected SocketListeningThread utf8sslpl;

	protected SocketListeningThread objsslpl;

	protected SocketListeningThread secondarypl;

	/**
	 * This flag determines if SSL is generally available.
	 */
	protected boolean sslavailable;

	/**
	 * Boolean variable which is true, if connection-less modes are supported.
	 * It is set from the STARTCONNECTIONLESSMODE property.
	 */
	protected boolean clsupport;

	/**
	 * This is a list of ChatSymbolHolder objects containing symbols for states of servers and
	 * threads of a derivation. Other derivations can define other states. If several
	 * ChatSymbolHolder objects describe the same numeric values, the ChatSymbolHolder at the first
	 * place in the list is used. Statename-to-numeric conversion is done by returning the value of
	 * the first numeric value matching to a symbol.
	 */
	protected List serverstatesymbols;

	/**
	 * The synchronized Map of the registered ServerThreadBases, keyed by their connection number.
	 */
	protected Map serverthreadbases;

	/**
	 * Killer object started by exitRequest().
	 */
	protected Killer mykiller;

	public GJSAServer(int portx, ServerThreadInitiator stix,
			InitialExecutorAdder initialexecutoradderx) {
		this.port = portx;
		this.initialexecutoradder = initialexecutoradderx;
		this.sti = stix;
		this.clsupport = false;
		this.anyvalue = new HashMap();

		try {
			throw new IOException();
		} catch (IOException ioe) {
			logfilewriter = new LogFileWriter();
			mess = new Logger();
			mess.addReceiver(logfilewriter);
			clie = new UpdateableLogger(new ClientUpdaterFactory(this));
			adminmsg = new Logger();
			loggercenter = new LoggerCenter(this);
			loggercenter.putLogger("MESS", mess);
			loggercenter.putLogger("CLIE", clie);
			loggercenter.putLogger("ADMINMSG", adminmsg);
			serverthreadbases = Collections.synchronizedMap(new HashMap());
			vulture = new Vulture(this);

			ServerReply.addChatSymbolHolder(new BasicReplySymbols());
			ServerRequest.addChatSymbolHolder(new BasicRequestSymbols());
			Obj2StrParser.addNoShowParameters(BasicRequestSymbols.ADMINCONNECTIVE, new int[1]);
			Obj2StrParser.addNoShowParameters(BasicRequestSymbols.LOGGINGCONNECTIVE, new int[1]);
			Obj2StrParser.addNoShowParameters(BasicRequestSymbols.FILEPART, new int[1]);
			serverstatesymbols = new LinkedList();
			serverstatesymbols.add(new BasicStateSymbols());
			// default timeouts
			putInteger("CONNECTIONBOUNDAUTHTIMEOUT", 900);
			putInteger("CONNECTIONBOUNDNONAUTHTIMEOUT", 480);
			putInteger("CONNECTIONLESSAUTHTIMEOUT", 1200);
			putInteger("CONNECTIONLESSNONAUTHTIMEOUT", 40);
		}
	}

	public GJSAServer(int portx, ServerThreadInitiator stix) {
		this(portx, stix, null);
	}

	public GJSAServer(int portx, InitialExecutorAdder initialexecutoradderx) {
		this(portx, null, initialexecutoradderx);
	}

	public GJSAServer(int portx) {
		this(portx, null, null);
	}

	public GJSAServer() {
		this(-1, null, null);
	}

	/**
	 * Subclasses may override this method to make the server return its build date.
	 * 
	 * @return The build date, null here.
	 */
	protected EDate getBuildDate() {
		return null;
	}

	/**
	 * Returns the names of the saved values, each followed by its type flags (e.g. I for integer,
	 * S for string, B for boolean, H for values not shown on startup, E for values stored encoded).
	 * 
	 * @return The alternating list of names and type flags of the generic saved values.
	 */
	public List getSaveNames() {
		List names = new ArrayList();
		names.add("PORT");
		names.add("I");
		names.add("SECONDARYPORT");
		names.add("I");
		names.add("MINADDPORT");
		names.add("I");
		names.add("MAXADDPORT");
		names.add("I");
		names.add("LOCALIP");
		names.add("S");
		names.add("STARTUTF8MODE");
		names.add("B");
		names.add("STARTOBJECTMODE");
		names.add("B");
		names.add("STARTSSL");
		names.add("B");
		names.add("STARTCONNECTIONLESSMODE");
		names.add("B");
		names.add("LOGFILENAME");
		names.add("S");
		names.add("FILELOGGING");
		names.add("B");
		names.add("CONSOLELOGGING");
		names.add("B");
		names.add("ENCRYPTIONRULES");
		names.add("H");
		names.add("ADMINPASSWORD");
		names.add("SHED");
		names.add("LOGGINGPASSWORD");
		names.add("SHED");
		names.add("CONNECTIONBOUNDAUTHTIMEOUT");
		names.add("I");
		names.add("CONNECTIONBOUNDNONAUTHTIMEOUT");
		names.add("I");
		names.add("CONNECTIONLESSAUTHTIMEOUT");
		names.add("I");
		names.add("CONNECTIONLESSNONAUTHTIMEOUT");
		names.add("I");
		names.add("ADDITIONALPROPERTIES");
		names.add("SH");
		names.add("CHANGEABLEIP");
		names.add("VH");
		return names;
	}

	/**
	 * This function returns the standard name of the GJSA server (descendant) with it exact build
	 * version
	 * 
	 * @return Complete descriptional server version
	 */
	public String getCompleteVersionString() {
		String addon = getAddon();
		return getServerName() + ' ' + "v" + getVersion() + "." + getSubVersion() + "."
				+ getPatchLevel()
				+ ((addon != null && addon.length() > 0) ? ("" + '-' + addon) : "");
	}

	/**
	 * This function is used to determine if connection-less communication is supported.
	 * 
	 * @return if connection-less communication is supported.
	 */
	public boolean getConnectionlessSupported() {
		return this.clsupport;
	}

	/**
	 * This function returns the symbol for the server state. Unknown states are reported by a
	 * printed stack trace.
	 * 
	 * @param state
	 *            State of the ServerThreadBase to convert
	 * @return The first symbol for the state found in the serverstatesymbols, or an "Unknown"
	 *         description.
	 */
	public String getServerStateName(int state) {
		if (state == -1)
			return "Unnamed";
		Iterator it = serverstatesymbols.iterator();
		while (it.hasNext()) {
			ChatSymbolHolder csh = (ChatSymbolHolder) it.next();
			String retval = csh.numericToSymbol(state);
			if (retval != null)
				return retval;
		}
		(new IllegalStateException("Unknown state " + state + " could not be converted"))
				.printStackTrace();
		return "Unknown (" + state + ")";
	}

	/**
	 * This function returns the numeric value for a server state name. Unknown names are reported
	 * by a printed stack trace.
	 * 
	 * @param statename
	 *            State name of the ServerThreadBase to convert
	 * @return The first numeric value found in the serverstatesymbols, or -1.
	 */
	public int getServerStateSymbol(String statename) {
		Iterator it = serverstatesymbols.iterator();
		while (it.hasNext()) {
			ChatSymbolHolder csh = (ChatSymbolHolder) it.next();
			int retval = csh.symbolToNumeric(statename);
			if (retval > -1)
				return retval;
		}
		(new IllegalStateException("Unknown statename " + statename + " could not be converted"))
				.printStackTrace();
		return -1;
	}

	/**
	 * Method which is true, if connection-less modes are supported.
	 * 
	 * @return Is connection-less communication supported
	 */
	public boolean isCLSupported() {
		return this.clsupport;
	}

	/**
	 * This function registers a server thread base under its connection number.
	 * 
	 * @param stb
	 *            The ServerThreadBase which should be registered.
	 */
	public void registerThreadBase(ServerThreadBase stb) {
		serverthreadbases.put(new Integer(stb.getConnectionNr()), stb);
	}

	/**
	 * This method removes stb from the map of registered server thread bases.
	 * 
	 * @param stb
	 *            The ServerThreadBase which should be released.
	 */
	public void releaseThreadBase(ServerThreadBase stb) {
		serverthreadbases.remove(new Integer(stb.getConnectionNr()));
	}

	/**
	 * Entry point for connection-less envelopes, which are handled by the registered
	 * ServerThreadBase given as target of the envelope.
	 * 
	 * @param se
	 *            The ServerEnvelope with the requests, which belong to a registered ServerThreadBase
	 * @param encrypted
	 *            If the connection used encryption
	 * @param encodingmode
	 *            The necessary encoding mode; a value given in biz.wellenex.quarterback.gjsa.ConnectionEncoding
	 * @return The ServerEnvelope with reply.
	 */
	public ServerEnvelope handleCLEnvelope(ServerEnvelope se, boolean encrypted, int encodingmode) {
		ServerThreadBase stb = null;
		try {
			stb = (ServerThreadBase) serverthreadbases.get(new Integer(se.getTarget()));
			if (stb == null)
				throw new CommandException("error.threadbasenotfound|" + se.getTarget());
			if (!stb.isConnectionless())
				throw new CommandException("error.illegalthreadbase|" + se.getTarget());
			if (!stb.getClientInetAddr().equals(se.getSource()))
				throw new CommandException("error.sourcechanged|" + se.getTarget()
						+ '|' + stb.getClientInetAddr() + "|" + se.getSource());
			if (stb.getSequence() != se.getSequence())
				throw new CommandException("error.sequence|" + stb.getSequence() + '|'
						+ se.getSequence() + '|'
						+ stb.getClientHostDescription());
		} catch (CommandException ce) {
			se.removeRequests();
			mess.logObject("SRV - CLE - " + ce.getMessage());
			se.setReply(new ServerReply(BasicReplySymbols.ENVELOPEERROR, ce.getMessage()));
			return se;
		}
		try {
			stb.incSequenceAndDisableLocallyControlled();
			se = stb.reply(se, encrypted, encodingmode);
			return se;
		} finally {
			if (stb.isClosing())
				stb.close();
		}
	}

	/**
	 * This method returns the complete Map of ServerThreadBases. The Map itself is synchronized.
	 * Any further synchronization is within the responsibility of the caller.
	 */
	public Map getServerThreadBaseMap() {
		return serverthreadbases;
	}

	public Object get(String key) {
		return anyvalue.get(key);
	}

	public void put(String key, Object value) {
		anyvalue.put(key, value);
	}

	public Object remove(String key) {
		return anyvalue.remove(key);
	}

	/**
	 * This function looks up for a Boolean value of the key "key" and returns, if it was found the
	 * boolean value, otherwise the default.
	 * 
	 * @param key
	 *            The key used for the boolean value in the Map
	 * @param deft
	 *            The default value of the bool to return if no boolean was found.
	 * @return The boolean value itself, or "deft" if no boolean was found
	 */
	public boolean getBoolean(String key, boolean deft) {
		Object boolvalue = anyvalue.get(key);
		if ((boolvalue != null) && (boolvalue instanceof Boolean))
			return ((Boolean) boolvalue).booleanValue();
		return deft;
	}

	/**
	 * This function looks up for a Boolean value of the key "key" and returns, if it was found the
	 * boolean value, otherwise false. Use the second getBoolean() method if another default is
	 * necessary.
	 * 
	 * @param key
	 *            The key used for the boolean value in the Map
	 * @return The boolean value itself, or false if no boolean was found
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * This function establishes a boolean value of the key "key".
	 * 
	 * @param key
	 *            The key used for the boolean value in the Map
	 * @param bool
	 *            The bool value itself
	 */
	public void putBoolean(String key, boolean bool) {
		put(key, new Boolean(bool));
	}

	/**
	 * This function looks up for a String value of the key "key" and returns, if it was found the
	 * String value, otherwise "".
	 * 
	 * @param key
	 *            The key used for the String value in the Map
	 * @return The String value itself or "" if no value was found.
	 */
	public String getString(String key) {
		String thevalue = (String) anyvalue.get(key);
		return (thevalue == null) ? "" : thevalue;
	}

	/**
	 * This function establishes a String value of the key "key".
	 * 
	 * @param key
	 *            The key used for the String value in the Map
	 * @param value
	 *            The String value itself
	 */
	public void putString(String key, String value) {
		anyvalue.put(key, value);
	}

	/**
	 * This function looks up for a Integer value of the key "key" and returns, if it was found the
	 * int value, otherwise the default.
	 * 
	 * @param key
	 *            The key used for the Integer value in the Map
	 * @param defaultvalue
	 *            The default value of the value to return if no value was found.
	 * @return The Integer value itself or defaultvalue if no value was found.
	 */
	public int getInteger(String key, int defaultvalue) {
		Integer thevalue = (Integer) anyvalue.get(key);
		return (thevalue == null) ? defaultvalue : thevalue.intValue();
	}

	/**
	 * This function looks up for a Integer value of the key "key" and returns, if it was found the
	 * int value, otherwise 0.
	 * Use the second getInteger() method if another default is necessary.
	 * 
	 * @param key
	 *            The key used for the Integer value in the Map
	 * @return The Integer value itself or 0 if no value was found.
	 */
	public int getInteger(String key) {
		return getInteger(key, 0);
	}

	/**
	 * This function establishes an Integer value of the key "key".
	 * 
	 * @param key
	 *            The key used for the Integer value in the Map
	 * @param value
	 *            The Integer value itself
	 */
	public void putInteger(String key, int value) {
		anyvalue.put(key, new Integer(value));
	}

	/**
	 * This method saves the values named by getSaveNames() in a properties file. Each value is
	 * converted to a string by the Obj2StrParser. Values whose flags contain "E" are stored
	 * encoded under the name with the suffix "@E".
	 * 
	 * @throws IOException
	 *             if IO-problems occur.
	 */

	public void saveToFile(String savefile) throws IOException {
		List saveprops = getSaveNames();
		Properties props = new Properties();
		int i = 0;
		while (i < saveprops.size()) {
			String propname = (String) saveprops.get(i++);
			String propertyflags = (String) saveprops.get(i++);
			Object value = get(propname);
			if (value != null) {
				String encodedvalue = Obj2StrParser.parseObject(value);
				// flag "E": store the string as parsed byte array
				if (propertyflags != null && propertyflags.indexOf("E") > -1)
					props.put(propname + "@E", Obj2StrParser.parseObject(encodedvalue.getBytes()));
				else
					props.put(propname, encodedvalue);
			}
		}
		props.remove("NOENCRYPT");
		FileOutputStream fos = new FileOutputStream(savefile);
		props.store(fos, getCompleteVersionString());
		fos.close();
	}

	public void saveToFile() throws IOException {
		saveToFile(getString("SAVEFILE"));
	}

	protected void loadFromFile() {
		try {
			FileInputStream fis = new FileInputStream(getString("SAVEFILE"));
			Properties props = new Properties();
			props.load(fis);
			fis.close();
			Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String rawvalue = (String) props.get(key);
				Object value = Str2ObjParser.createObject(rawvalue);
				// values with suffix "@E" are stored as byte arrays
				if (key.endsWith("@E")) {
					key = key.substring(0, key.length() - 2);
					value = Str2ObjParser.createObject(new String((byte[]) value));
				}
				put(key, value);
			}
		} catch (IOException ioe) {
			mess.logObject("WARNING: problems reading savefile data: " + ioe.toString());
		}
		// Remove ENCRYPTIONRULES depending on the NOENCRYPT flag
		if (getBoolean("NOENCRYPT"))
			remove("ENCRYPTIONRULES");
		logfilewriter.setConsoleOut(getBoolean("CONSOLELOGGING", true));
		logfilewriter.setFilename(getString("LOGFILENAME"));
		logfilewriter.setFileLogging(getBoolean("FILELOGGING", false));
		clsupport = getBoolean("STARTCONNECTIONLESSMODE", false);
		int port = getInteger("PORT");
		if (port != 0)
			setPort(port);
	}

	public Logger getLogger(String key) {
		return loggercenter.getLogger(key);
	}

	protected void putLogger(String key, Logger l) {
		loggercenter.putLogger(key, l);
	}

	protected void removeLogger(String key) {
		loggercenter.removeLogger(key);
	}

	public LoggerCenter getLoggerCenter() {
		return loggercenter;
	}

	public void setPort(int p) {
		port = p;
	}

	public int getPort() {
		return port;
	}

	public boolean sslListening() {
		if (this.sslpl != null && this.sslpl.isAlive())
			return true;
		return false;
	}

	public boolean utf8Listening() {
		if (this.utf8pl != null && this.utf8pl.isAlive())
			return true;
		return false;
	}

	public boolean sslUtf8Listening() {
		if (this.utf8sslpl != null && this.utf8sslpl.isAlive())
			return true;
		return false;
	}

	public boolean objListening() {
		if (this.objpl != null && this.objpl.isAlive())
			return true;
		return false;
	}

	public boolean sslObjListening() {
		if (this.objsslpl != null && this.objsslpl.isAlive())
			return true;
		return false;
	}

	public void setInitialExecutorAdder(InitialExecutorAdder initialexecutoradderx) {
		initialexecutoradder = initialexecutoradderx;
	}

	/**
	 * Method which is used to set a derivation of ServerThreadInitiator.
	 * 
	 * @param stix
	 *            The instance of ServerThreadInitiator to use
	 */
	public void setServerThreadInitiator(ServerThreadInitiator stix) {
		this.sti = stix;
	}

	/**
	 * Method which tells your server which AdminExecutor should take over the work it must do to
	 * perform any administrating task
	 * 
	 * @param stb
	 *            The ServerThreadBase the executor works for
	 * @return The AdminExecutor
	 */
	public CommandExecutor getAdminExecutor(ServerThreadBase stb) {
		return new BasicAdminExecutor(stb);
	}

	/**
	 * This method gets executors with additional logging commands, if they exist.
	 * 
	 * @param stb
	 *            The ServerThreadBase for which the executor will log
	 * @return Additional logging executors, null here
	 */
	public List getAdditionalLoggingExecutors(ServerThreadBase stb) {
		return null;
	}

	// The following methods support the booting of the server.
	private String makeLogString(String value) {
		return (value != null && value.length() > 0) ? value : "[not given]";
	}

	protected void showLoadedArguments() {
		StringBuffer sb = new StringBuffer("*** ");
		sb.append(getCompleteVersionString());
		try {
			List protocolversion = (List) get("V_PROTOCOLVERSION");
			if (protocolversion != null && protocolversion.size() > 2)
				sb.append(" (protocol " + protocolversion.get(0) + "." + protocolversion.get(1) + "."
						+ protocolversion.get(2) + ")");
		} catch (ClassCastException cce) {
			// The protocol version is optional, so it is skipped here.
		}
		sb.append(" booting. ***");
		// dynamic *** string
		StringBuffer stars = new StringBuffer();
		while (stars.length() < sb.length())
			stars.append("*");
		mess.logObject(stars.toString());
		mess.logObject(sb.toString());
		mess.logObject(stars.toString());
		List savenames = getSaveNames();
		// find out the maximum key length of the shown values
		int i = 0;
		int labelwidth = 0;
		while (i < savenames.size()) {
			int keylength = ((String) savenames.get(i++)).length();
			String typecode = (String) savenames.get(i++);
			if (typecode.indexOf("H") < 0 && keylength > labelwidth)
				labelwidth = keylength;
		}
		labelwidth++;
		// Show values of the save lines
		i = 0;
		while (i < savenames.size()) {
			String key = (String) savenames.get(i++);
			StringBuffer name = new StringBuffer(key);
			String typecode = (String) savenames.get(i++);
			if (typecode.indexOf("H") < 0) { // values flagged with H are not displayed
				name.append(":");
				while (name.length() < labelwidth)
					name.append(" ");
				try {
					if (typecode.indexOf("S") >= 0) {
						name.append(makeLogString(getString(key)));
					} else if (typecode.indexOf("I") >= 0)
						name.append(getInteger(key));
					else if (typecode.indexOf("B") >= 0) {
						name.append(getBoolean(key) ? "Yes" : "No");
					} else {
						name.append(Obj2StrParser.parseObject(get(key)));
					}
				} catch (NullPointerException npe) {
					name.append("[null]");
				}
				mess.logObject(name.toString());
			}
		}
	}

	/**
	 * Prints the help text. Derivations should override this to describe their own arguments
	 * (which are passed over evalArgument(...)).
	 */
	protected void showHelp() {
		System.out.println("Generic help text.");
	}

	/**
	 * Evaluates the argument at position i.
	 * 
	 * @return The position of the next argument; i unchanged if the argument is unknown
	 */
	protected int evalArgument(int i, String[] args) throws Exception {
		if (args[i].equals("--help") || args[i].equals("-h") || args[i].equals("-?")) {
			throw new IllegalStateException(); // makes loadArguments show the help
		} else if (args[i].equals("--propertyfile") || args[i].equals("-pf")) {
			i++; // the property file name was already processed by loadPropertyFileName(...)
			i++;
		} else if (args[i].equals("--noencryptionrules") || args[i].equals("-ner")) {
			putBoolean("NOENCRYPT", true);
			i++;
		} else if (args[i].equals("--adminpassword") || args[i].equals("-ap")) {
			put("OVERRIDEADMINPASSWORD", args[++i]);
			i++;
		} else if (args[i].equals("--port") || args[i].equals("-p")) {
			i++;
			setPort(Integer.parseInt(args[i]));
			i++;
		} else
			return i;

		return i;
	}

	protected final void loadArguments(String[] args) {
		try {
			int i = 0;
			while (i < args.length) {
				int next = evalArgument(i, args);
				if (next == i)
					throw new IllegalStateException(); // an unknown argument shows the help
				i = next;
			}
		} catch (Exception e) {
			showHelp();
			System.exit(0);
		}
	}

	protected final void loadPropertyFileName(String[] args) {
		String savefile = System.getProperty("savefile");
		if (savefile == null)
			savefile = System.getProperty("user.home") + File.separator + getSaveFileName();
		putString("SAVEFILE", savefile);
		// --propertyfile or -pf on the command line supersede the default
		int i = -1;
		while (++i < args.length - 1)
			if (args[i].equals("--propertyfile") || args[i].equals("-pf")) {
				putString("SAVEFILE", args[++i]);
				break;
			}
	}

	/**
	 * Loads the configuration from the property file and the arguments, shows it and sets the
	 * additional system properties.
	 */
	protected void runBootSequence(String[] args) {
		loadPropertyFileName(args);
		loadFromFile();
		loadArguments(args);
		showLoadedArguments();
		String addprops = getString("ADDITIONALPROPERTIES");
		if (addprops != null && addprops.length() > 0) {
			StringTokenizer proptokens = new StringTokenizer(addprops, "|");
			while (proptokens.hasMoreTokens()) {
				String addprop = proptokens.nextToken();
				StringTokenizer valuetokens = new StringTokenizer(addprop, "=");
				if (valuetokens.countTokens() == 2) {
					mess.logObject("SRV - loading system property " + addprop);
					System.setProperty(valuetokens.nextToken(), valuetokens.nextToken());
				}
			}
		}
	}

	/**
	 * 
	 * @param ssf
	 *            ServerSocketFactory to use
	 * @param minport
	 *            Minimum port range
	 * @param maxport
	 *            Maximum port range
	 * @param localaddress
	 *            Local IP-address to use for listening (null = all)
	 * @return The bound server socket or null if no socket could be bound between min
	 *         and max
	 * @throws IOException
	 *             If IO problems occur
	 */
	private ServerSocket getServerSocket(ServerSocketFactory ssf, int minport, int maxport,
			InetAddress localaddress) throws IOException {
		ServerSocket retval = null;
		while (retval == null && minport <= maxport) {
			try {
				return ssf.createServerSocket(minport, 0, localaddress);
			} catch (BindException be) {
				// try next port
			}
			minport++;
		}
		return null;
	}

	protected void startAdditionalServices(InetAddress localaddress) {
		int minaddport = getInteger("MINADDPORT");
		int maxaddport = getInteger("MAXADDPORT");
		if (minaddport == 0) {
			mess.logObject("WARNING: MINADDPORT " + (maxaddport == 0 ? "and MAXADDPORT are" : "is")
					+ " not set. No additional listeners are started!");
			return;
		}
		if (maxaddport == 0) {
			mess.logObject("WARNING: MAXADDPORT is not set. No additional listeners are started!");
			return;
		}
		try {
			if (getBoolean("STARTSSL")) {
				SSLServerSocketFactory sslssf = (SSLServerSocketFactory) SSLServerSocketFactory
						.getDefault();
				// only the anonymous cipher suites are enabled
				String[] ciphers = sslssf.getSupportedCipherSuites();
				List supportedciphers = new ArrayList();
				for (int i = 0; i < ciphers.length; i++) {
					String cipher = ciphers[i];
					if (cipher.indexOf("_anon_") > -1)
						supportedciphers.add(cipher);
				}
				ciphers = new String[supportedciphers.size()];
				for (int i = 0; i < ciphers.length; i++)
					ciphers[i] = supportedciphers.get(i).toString();
				put("SSLCIPHERS", supportedciphers);

				// SSL String
				try {
					SSLServerSocket ss = (SSLServerSocket) getServerSocket(sslssf, minaddport,
							maxaddport, localaddress);
					if (ss == null) {
						mess.logObject("WARNING: SSL-String-Listener could not be bound to any port between "
								+ minaddport + " and " + maxaddport);
						sslpl = null;
					} else {
						int sslport = ss.getLocalPort();
						put("SSLPORT", new Integer(sslport));
						ss.setEnabledCipherSuites(ciphers);
						sslpl = new SocketListeningThread(this, ss, ConnectionEncoding.STRING_ISO_8859_15, true);
						sslpl.start();
						minaddport = sslport + 1;
					}
				} catch (IOException ioe) {
					mess.logObject("While starting SSL-String-Listener: " + ioe);
					sslpl = null;
				}
				// SSL UTF8
				if (getBoolean("STARTUTF8MODE")) {
					try {
						SSLServerSocket ss = (SSLServerSocket) getServerSocket(sslssf, minaddport,
								maxaddport, localaddress);
						if (ss == null) {
							mess.logObject("WARNING: SSL-UTF8-Listener could not be bound to any port between "
									+ minaddport + " and " + maxaddport);
							utf8sslpl = null;
						} else {
							int utf8sslport = ss.getLocalPort();
							put("SSLUTF8MODEPORT", new Integer(utf8sslport));
							ss.setEnabledCipherSuites(ciphers);
							utf8sslpl = new SocketListeningThread(this, ss, ConnectionEncoding.STRING_UTF_8, true);
							utf8sslpl.start();
							minaddport = utf8sslport + 1;
						}
					} catch (IOException ioe) {
						mess.logObject("While starting SSL-UTF8-Listener: " + ioe);
						utf8sslpl = null;
					}
				}
				if (getBoolean("STARTOBJECTMODE")) {
					try {
						SSLServerSocket ss = (SSLServerSocket) getServerSocket(sslssf, minaddport,
								maxaddport, localaddress);
						if (ss == null) {
							mess.logObject("WARNING: SSL-Object-Listener could not be bound to any port between "
									+ minaddport + " and " + maxaddport);
							objsslpl = null;
						} else {
							int objsslport = ss.getLocalPort();
							put("SSLOBJECTMODEPORT", new Integer(objsslport));
							ss.setEnabledCipherSuites(ciphers);
							objsslpl = new SocketListeningThread(this, ss, ConnectionEncoding.JAVAOBJECT, true);
							objsslpl.start();
							minaddport = objsslport + 1;
						}
					} catch (IOException ioe) {
						mess.logObject("While starting SSL-Object-Listener: " + ioe);
						objsslpl = null;
					}
				}
			}

			ServerSocketFactory nssf = ServerSocketFactory.getDefault();
			// UTF8-Reader
			if (getBoolean("STARTUTF8MODE")) {
				try {
					ServerSocket ss = getServerSocket(nssf, minaddport, maxaddport, localaddress);
					if (ss == null) {
						mess.logObject("WARNING: UTF8-Listener could not be bound to any port between "
								+ minaddport + " and " + maxaddport);
						utf8pl = null;
					} else {
						int utf8port = ss.getLocalPort();
						put("UTF8MODEPORT", new Integer(utf8port));
						utf8pl = new SocketListeningThread(this, ss, ConnectionEncoding.STRING_UTF_8, false);
						utf8pl.start();
						minaddport = utf8port + 1;
					}
				} catch (IOException ioe) {
					mess.logObject("While starting UTF8-Listener: " + ioe);
					utf8pl = null;
				}
			}

			// regular object mode
			if (getBoolean("STARTOBJECTMODE")) {
				try {
					ServerSocket ss = getServerSocket(nssf, minaddport, maxaddport, localaddress);
					if (ss == null) {
						mess.logObject("WARNING: Object-Listener could not be bound to any port between "
								+ minaddport + " and " + maxaddport);
						objpl = null;
					} else {
						int objport = ss.getLocalPort();
						put("OBJECTMODEPORT", new Integer(objport));
						objpl = new SocketListeningThread(this, ss, ConnectionEncoding.JAVAOBJECT, false);
						objpl.start();
						minaddport = objport + 1;
					}
				} catch (IOException ioe) {
					mess.logObject("While starting Object-Listener: " + ioe);
					objpl = null;
				}
			}
			int secondaryport = getInteger("SECONDARYPORT");
			if (secondaryport > 0) {
				try {
					ServerSocket secondarysocket = new ServerSocket(secondaryport, 0, localaddress);
					secondarypl = new SocketListeningThread(this, secondarysocket, ConnectionEncoding.STRING_ISO_8859_15, false);
					secondarypl.start();
				} catch (BindException be) {
					mess.logObject("WARNING: Secondary port " + secondaryport
							+ " is already in use or could not be bound due to any reason.");
				} catch (IOException ioe) {
					mess.logObject("WARNING: While trying to bind secondary port " + secondaryport
							+ ": " + ioe.toString());
				}
			}

		} catch (Exception ex) {
			mess.logObject("ERR - Broader problem while booting up additional services: " + ex);
			ex.printStackTrace();
			mess.logObject("SRV - Continuing anyway. CHECK THIS OUT!!!");
		}

		Thread.yield();
	}

	protected void startServices(int exitcode) {
		String localip = getString("LOCALIP");
		InetAddress localaddress = null;
		if (localip != null && localip.length() > 0) {
			try {
				localaddress = InetAddress.getByName(localip);
				mess.logObject("SRV - Binding server to IP address " + localaddress);
			} catch (UnknownHostException e) {
				mess.logObject("WARNING: LOCALIP " + localip
						+ " could not be evaluated. Binding listeners to all IP addresses.");
			}
		} else {
			mess.logObject("SRV - Binding server to all local IP addresses");
		}
		ServerSocket mainsocket = null;
		try {
			mainsocket = new ServerSocket(port, 0, localaddress);
		} catch (BindException be) {
			mess.logObject("FATAL SERVER ERROR: Main port " + port
					+ " is already in use or could not be bound due to any reason. Aborting");
			System.exit(exitcode);
		} catch (IOException ioe) {
			mess.logObject("FATAL SERVER ERROR: While trying to bind main port " + port + ": "
					+ ioe.toString());
			System.exit(exitcode);
		}

		// additional listener binding
		startAdditionalServices(localaddress);

		mainpl = new SocketListeningThread(this, mainsocket, ConnectionEncoding.STRING_ISO_8859_15, false);
		mainpl.setAdditionalString("*** NOW READY TO ACCEPT CONNECTIONS ***");
		mainpl.start();
	}

	public void restartServices() {
		stopServices();
		try {
			synchronized (this) {
				wait(2000);
			}
		} catch (InterruptedException ie) {
			// accepted here.
		}
		startServices(1);
	}

	protected void stopServices() {
		if (this.mainpl != null) {
			this.mainpl.stopMe();
			this.mainpl = null;
		}
		if (this.objpl != null) {
			this.objpl.stopMe();
			this.objpl = null;
		}
		if (sslpl != null) {
			this.sslpl.stopMe();
			this.sslpl = null;
		}
		if (objsslpl != null) {
			this.objsslpl.stopMe();
			this.objsslpl = null;
		}
	}

	/**
	 * Checks the initial settings and starts the listeners.
	 */
	@Override
	public void run() {
		if (this.initialexecutoradder == null) {
			mess.logObject("Fatal internal server error: No initialexecutoradder given. Aborting");
			System.exit(0);
		}
		if (port < 0) {
			mess.logObject("Fatal internal server error: No main port given. Aborting");
			System.exit(0);
		}
		if (this.sti == null)
			this.sti = new ServerThreadInitiator(); // use a basic initiator instance instead of null

		startServices(0);
	}

	/**
	 * Method to request the exit of the server that automatically finishes services
	 * 
	 * @param forceexit
	 *            Exit as fast as possible and without mercy?
	 * @param exitcode
	 *            Exit code
	 * @param configlogger
	 *            The logger to report configuration data to; can be null
	 * @param prekilltime
	 *            Time before the kill, 0 = default
	 * @param message
	 *            A shutdown message, can be null
	 */
	public void exitRequest(boolean forceexit, int exitcode, String configlogger, int prekilltime,
			String message) {
		if (forceexit)
			System.exit(exitcode);

		this.mykiller = new Killer(this, exitcode, configlogger);
		if (prekilltime > 0)
			mykiller.setPrekillTime(prekilltime);
		if (message != null)
			mykiller.setKillMessage(message);
		mykiller.start();
	}

	/**
	 * Method to request the exit of the server that automatically finishes services
	 * 
	 * @param forceexit
	 *            Exit as fast as possible and without mercy?
	 * @param exitcode
	 *            Exit code
	 * @param configlogger
	 *            The logger to report configuration data to; can be null
	 * @param prekilltime
	 *            Time before the kill, 0 = default
	 */
	public void exitRequest(boolean forceexit, int exitcode, String configlogger, int prekilltime) {
		exitRequest(forceexit, exitcode, configlogger, prekilltime, null);
	}

	/**
	 * Method to request the exit of the server that automatically finishes services
	 * 
	 * @param forceexit
	 *            Exit as fast as possible and without mercy?
	 * @param exitcode
	 *            Exit code
	 * @param configlogger
	 *            The logger to report configuration data to; can be null
	 */
	public void exitRequest(boolean forceexit, int exitcode, String configlogger) {
		exitRequest(forceexit, exitcode, configlogger, 0);
	}

	/**
	 * Method to request the exit of the server that automatically finishes services
	 * 
	 * @param forceexit
	 *            Exit as fast as possible and without mercy?
	 * @param exitcode
	 *            Exit code
	 */
	public void exitRequest(boolean forceexit, int exitcode) {
		exitRequest(forceexit, exitcode, null, 0);
	}

	/**
	 * This method stops a running exit process gracefully.
	 * 
	 * @throws CommandException
	 *             if no exit process is running
	 */
	public void stopExitProcess() {
		if (mykiller == null)
			throw new CommandException("error.noexitrunning");
		mykiller.stopGracefully();
	}

	/**
	 * Thread for server socket handling. It accepts connections and hands them to a SocketLayer
	 * until it is stopped by stopMe().
	 */
	protected static class SocketListeningThread extends Thread {
		private GJSAServer srv;
		private ServerSocket serversocket;
		private Logger mess;
		private boolean isenc;
		private int connencode;
		private String mydescription, additionalstring;
		private boolean continueloop;

		/**
		 * Listener for a port of a generic server class.
		 * 
		 * @param ssx
		 *            The server socket which should be controlled
		 * @param srvx
		 *            The server object which must handle the connections
		 * @param connencodex
		 *            The ConnectionEncoding mode used for the listener
		 * @param isencx
		 *            If SSL-encryption is used for this connection and listener
		 */
		public SocketListeningThread(GJSAServer srvx, ServerSocket ssx, int connencodex, boolean isencx) {
			this.srv = srvx;
			this.mess = srv.getLogger("MESS");
			this.serversocket = ssx;
			this.connencode = connencodex;
			this.isenc = isencx;
			this.mydescription = (isencx ? "SSL-" : "")
					+ ConnectionEncoding.instance.numericToSymbol(this.connencode) + "-Listener";
			this.additionalstring = null;
			continueloop = true;
			setName(mydescription);
		}

		public void setAdditionalString(String adsx) {
			this.additionalstring = adsx;
		}

		/**
		 * this function sets continueloop false and closes the socket. After that, its thread gets an
		 * exception and regularly finishes.
		 */
		public void stopMe() {
			continueloop = false;
			try {
				serversocket.close();
			} catch (IOException ioe) {
				mess.logObject("LIS - " + mydescription + " while closing: " + ioe.toString());
			}
		}

		@Override
		public void run() {
			mess.logObject("LIS - " + mydescription + " at port " + serversocket.getLocalPort()
					+ " active");
			if (additionalstring != null)
				mess.logObject(additionalstring);
			while (continueloop) {
				try {
					SocketLayer socketlayer = new SocketLayer(srv, serversocket.accept(), isenc, connencode);
					socketlayer.start();
				} catch (Throwable t) {
					if (continueloop) {
						mess.logObject("While " + mydescription + " listenes: " + t);
						try {
							synchronized (this) {
								wait(5000);
							}
						} catch (InterruptedException ie) {
						}
					}
				}
			}
			mess.logObject("Closing " + mydescription);
		}
	}
}
