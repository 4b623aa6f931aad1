package biz.wellenex.quarterback.gjsa.server;

import java.net.Socket;
import java.util.Map;

/** A handler of one client connection: its thread and socket. */
public interface ServerThreadHandler {

	public Thread getBaseThread ();

	public Socket getSocket ();

	public int getConnNr ();

	public boolean getRemovementLogging ();

	public Map getData ();

	public boolean mayBeClosed ();

}
