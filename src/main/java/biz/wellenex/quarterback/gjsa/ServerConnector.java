/*
 * Declares the client side of a GJSA connection without implementing it; openLegacyServerConnector
 * is the only concrete code and returns a LegacyServerConnector. Every query overload has a
 * queryNE twin with the same parameters that declares no IOException.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;

/**
   A client's connection to a GJSA server (or to one session of it).
   The query methods throw an IOException on connection failures, the
   queryNE methods return a reply instead.
 **/
public abstract class ServerConnector {

	protected ServerConnector () {
	}

	/** Opens a single-session connection to a GJSA server. */
	public static ServerConnector openLegacyServerConnector (String host, int port) throws IOException {
		// Builds the connector from the given host and port and returns it as the abstract type.
		return new LegacyServerConnector (host, port);
	}

	/**
	 * The overloads run from a whole envelope down to a single request and to a bare command
	 * number.
	 */
	public abstract ServerEnvelope query(ServerEnvelope se) throws IOException;

	public abstract ServerEnvelope queryNE(ServerEnvelope se);

	public abstract ServerReply[] query(ServerRequest[] sr) throws IOException;

	public abstract ServerReply[] queryNE(ServerRequest[] sr);

	public abstract ServerReply query(ServerRequest sr) throws IOException;

	public abstract ServerReply queryNE(ServerRequest sr);

	public abstract ServerReply query(int command) throws IOException;

	public abstract ServerReply queryNE(int command);

	public abstract void close();

	/**
	 * attachSyncBurstReceiver and stopSyncBurstReceiver form a pair; the stop takes no receiver
	 * argument.
	 */
	public abstract void attachSyncBurstReceiver(SyncBurstReceiver sbr);

	public abstract void stopSyncBurstReceiver();

	public abstract boolean isEncrypting();

	/**
	 * Besides the query overloads and keepLine, this is the only abstract method here that may
	 * throw IOException.
	 */
	public abstract void connectionOnHold(ServerEnvelope reest) throws IOException;

	public abstract void setMessageLogger(Logger mx);

	public abstract void disableErrorMsgs();

	public abstract void startLineWakeupToggler();

	public abstract void connDesaster();

	public abstract void addConnectionStatePresentor(ConnectionStatePresentor ccsp);

	public abstract void addConnectionEncryptionPresentor(ConnectionEncryptionPresentor ccep);

	/**
	 * Unlike removeConnectionDesasterListener, it takes no argument.
	 */
	public abstract void removeConnectionStatePresentor();

	public abstract int getEncodingMode();

	public abstract void addConnectionDesasterListener(ConnectionDesasterListener cdl);

	public abstract void removeConnectionDesasterListener(ConnectionDesasterListener cdl);

	public abstract void setFreeFloatingInterface(ThreadInterface ti);

	public abstract void setReaderPriority(int newprio);

	/**
	 * Paired with getExceptionOnNextNotOK, which reads back the flag set here.
	 */
	public abstract void setExceptionOnNextNotOK(boolean newval);

	public abstract boolean getExceptionOnNextNotOK();

	public abstract void keepLine() throws IOException;

	/**
	 * The query overloads with values take the command number followed by one to six parameter
	 * objects, in order.
	 */
	public abstract ServerReply query(int cmd, Object value1) throws IOException;

	public abstract ServerReply query(int cmd, Object value1, Object value2) throws IOException;

	public abstract ServerReply query(int cmd, Object value1, Object value2, Object value3) throws IOException;

	public abstract ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4) throws IOException;

	public abstract ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5) throws IOException;

	public abstract ServerReply query(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6) throws IOException;

	/**
	 * Same shape as the query overloads above: one to six values after the command number.
	 */
	public abstract ServerReply queryNE(int cmd, Object value1);

	public abstract ServerReply queryNE(int cmd, Object value1, Object value2);

	public abstract ServerReply queryNE(int cmd, Object value1, Object value2, Object value3);

	public abstract ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4);

	public abstract ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5);

	public abstract ServerReply queryNE(int cmd, Object value1, Object value2, Object value3, Object value4, Object value5, Object value6);

} // class
