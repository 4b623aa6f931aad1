/*
 * Routes server messages that arrive outside the request/reply flow to receivers registered by
 * message number. A ServerConnector gets this handler's ThreadInterface as its producer side. run,
 * on this thread, consumes ServerEnvelope objects from it and dispatches each ServerReply by its
 * reply type. The receivers map, from message number to a list of receivers, is the shared state.
 * Every change and every dispatch synchronizes on it, so registrations from other threads wait
 * while callbacks run.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**

	This class is used to help implementing classes to deal with messages from
	the server that don't strictly follow a client request.
	Since it extends Thread, it is started after being instantiated; then,
	"attachToServerConnector", "addFreeFloatingReceiver"
	and "removeFreeFloatingReceiver" can be called at will to add or remove targets for
	free floating messages.

 */

public class DefaultFreeFloatingHandler
	extends Thread {

	/** inits the internal ThreadInterface */

	public DefaultFreeFloatingHandler () {
		ti = new ThreadInterface ();
		receivers = new HashMap ();
	}

	public ThreadInterface getProducerInterface () {
		return ti;
	}

	public void attachToServerConnector (ServerConnector sc) {
		sc.setFreeFloatingInterface (ti);
	}

	public void addFreeFloatingReceiver (int message, FreeFloatingReceiver ffr) {
		Integer msg = new Integer (message);
		synchronized (receivers) {
			List list = (List) receivers.get (msg);
			if (list == null) {
				list = new ArrayList ();
				list.add (ffr);
				receivers.put (msg, list);
			} else {
				// A receiver is added at most once per message.
				if (!list.contains (ffr)) list.add (ffr);
			}
		}
	}

	public void addFreeFloatingReceiver (int [] messages, FreeFloatingReceiver ffr) {
		// Holding the lock around the loop makes the whole batch one step as far as dispatch is
		// concerned; the inner calls re-enter the same monitor.
		synchronized (receivers) {
			for (int i = 0; i < messages.length; i++) 
				addFreeFloatingReceiver (messages [i], ffr);
		}
	}

	public void removeFreeFloatingReceiver (int message, FreeFloatingReceiver ffr) {
		Integer msg = new Integer (message);
		synchronized (receivers) {
			List list = (List) receivers.get (msg);
			if (list != null) {
				list.remove (ffr);
				// Empty lists are dropped, so the map holds only message numbers that have
				// receivers.
				if (list.size () == 0)
					receivers.remove (msg);
			}
		}
	}

	public void removeFreeFloatingReceiver (int [] messages, FreeFloatingReceiver ffr) {
		synchronized (receivers) {
			for (int i = 0; i < messages.length; i++) 
				removeFreeFloatingReceiver (messages [i], ffr);
		}
	}

	public void removeFreeFloatingReceiver (FreeFloatingReceiver ffr) {
		synchronized (receivers) {
			// Emptied keys are collected first and removed after the loop, because removing from
			// the map while iterating its key set would throw ConcurrentModificationException.
			List delendamesse = new ArrayList ();
			for (Iterator i = receivers.keySet ().iterator (); i.hasNext (); ) {
				Integer msg = (Integer) i.next ();
				List list = (List) receivers.get (msg);
				list.remove (ffr);
				if (list.size () == 0) delendamesse.add (msg);
			}
			for (Iterator i = delendamesse.iterator (); i.hasNext (); ) {
				receivers.remove (i.next ());
			}
		}
	}

	protected void handleFreeFloatingMessage (int message, Object data) {
		synchronized (receivers) {
			java.util.List list = (List) receivers.get (new Integer (message));
			if (list != null) {
				// Calls run from the last-added receiver back to the first. Going downward means a
				// receiver that removes itself during its callback does not shift the entries
				// still to be visited.
				for (int i = list.size () - 1; i >= 0; i--) {
					((FreeFloatingReceiver) 
						list.get (i)).handleFreeFloatingMessage (message, data);
				}
			}
		}
	}

	public void run () {
		// Loops forever. A ClassCastException or NullPointerException, such as from an item that
		// is not a ServerEnvelope, is dropped silently; other exceptions are printed, and the loop
		// goes on.
		while (true) {
			try {
				ServerEnvelope se = (ServerEnvelope) ti.consume ();
				for (Iterator j = se.getReplies ().iterator (); j.hasNext (); ) {
					ServerReply sr = (ServerReply) j.next ();
					handleFreeFloatingMessage (
						sr.getReplyType (),
						sr.getResult ()
					);
				} // for replies
			} catch (ClassCastException cce) {
			} catch (NullPointerException npe) {
			} catch (Exception e) {
				System.err.println ("While handling free floating messages:");
				e.printStackTrace ();
			}
		}
	}

	protected ThreadInterface ti;
	protected Map receivers;
}
