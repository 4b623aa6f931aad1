package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
   This object receives bursted replies through a ThreadInterface
   and dispatches them in its own thread to the registered
   BurstReceivers.
 **/
public class BurstReceiverHandler extends Thread
{
  /** Constructor. Start the Watcher Thread */
  public BurstReceiverHandler() {
    ti=new ThreadInterface();
    receivednum=-1;
    start();
  }

  /** The time in which a burst must be refreshed */
  public static int ALIVEMILLIS=20000;

  /** Get the queue to receive produced ServerEnvelopes. **/
  public ThreadInterface getProducerInterface() {
    return ti;
  }

  /** Set the receiver of a burst Reply objects. */
  public void setBurstReceiver(int num, BurstReceiver bh) {
    Integer inum=new Integer(num);
    synchronized (handlers) {
      Map h=(Map)handlers.get(inum);

      if (h == null) {
	h=new HashMap();
	handlers.put(inum, h);
	h.put("KEY", inum);
      }

      if (h.containsKey("HANDLER"))
	throw new IllegalStateException
	  ("Burst Receiver for Burst "+num+" already set");

      h.put("HANDLER", bh);
      h.put("ACCESS", new Long(System.currentTimeMillis()));
    }
    try {
      // Wake up the watcher thread so that pending results get delivered
      ti.produce(Boolean.FALSE);
    }
    catch (IOException ex) {}
  }

  /** The ThreadInterface that is used as production queue for
      this object.
   **/
  ThreadInterface ti;
  /** A Map for keeping track of asynchronous replies.
      The Map contains Maps again who have the following
      entries:
      <ul><li>"KEY": The burst sequence.
      <li>"HANDLER": BurstReceiver, the to-handle-with listener.
      <li>"ACCESS": The last access time.
      <li>"RESULT": The not yet delivered result parts.
      <li>"STOPPED": <i>Boolean.TRUE</i> if the burst was stopped.
      <li>"ERRORED": The error result.
      <li>"ENDED": If set (to Boolean.TRUE), then
          this burst has ended and needs not longer to be watched.
   </ul>
  */
  Map handlers=new HashMap();

  /** Burst reply counter, initialised to -1. */
  int receivednum;

  /** The Watcher thread that receives the Replies.
      It uses the ThreadInterface to get its contactpoints. */
  public void run() {
    for (;;) {
      try {
	yield();

	// Get a new Reply envelope...
	ServerEnvelope se=(ServerEnvelope)ti.consume();
	Integer num=new Integer(se.getSequence());

	// ... and handle it:
	synchronized (handlers) {
	  Map h=(Map)handlers.get(num);

	  if (h == null) {
	    h=new HashMap();
	    handlers.put(num, h);
	    h.put("KEY", num);
	    h.put("ACCESS", new Long(System.currentTimeMillis()));
	  }

	  // Test, what we have to do:
	  ServerReply sr=se.getFirstReply();
	  switch (sr.type) {
	  case BasicReplySymbols.BURSTPART : // burst data
	    {
	      List fromserver=(List)sr.getResult();
	      List avail=(List)h.get("RESULT");

	      if (avail == null || avail.size() == 0)
		h.put("RESULT", fromserver);
	      else {
		Iterator it=fromserver.iterator();
		while (it.hasNext())
		  avail.add(it.next());
	      }
	      h.put("ACCESS", new Long(System.currentTimeMillis()));
	      break;
	    }
	  case BasicReplySymbols.BURSTEND : // burst ended
	    h.put("ENDED", Boolean.TRUE);
	    h.put("ACCESS", new Long(System.currentTimeMillis()));
	    break;
	  case BasicReplySymbols.BURSTSTOPPED : // burst stopped
	    h.put("STOPPED", Boolean.TRUE);
	    break;
	  case BasicReplySymbols.BURSTERROR : // burst error
	    h.put("ERRORED", sr.getResult());
	    break;
	  default :;
	  }
	}
      }
      catch (ClassCastException ex) {
	// Ignore
      }
      catch (IOException ex) {
	return;
      }

      // Reset time accesses:
      long now=System.currentTimeMillis();
      long mintime=now - ALIVEMILLIS;
      Long nowo=new Long(now);

      // Inform and remove deleted services, inform renewed services:
      synchronized (handlers) {
	List removable=new ArrayList();
	Iterator it=handlers.values().iterator();
	while (it.hasNext()) {
	  Map h=(Map)it.next();
	  BurstReceiver br=(BurstReceiver)h.get("HANDLER"); // may be null!
	  Integer key=(Integer)h.get("KEY");
	  List rp=(List)h.get("RESULT");
	  // A list with results? Deliver:
	  if (br != null && rp != null) {
	    br.handleResultPart(key.intValue(), rp);
	    h.remove("RESULT");
	    h.put("ACCESS", nowo);
	  }
	  // Without a receiver yet, the entry waits for one until it is too old:
	  if (br == null && ((Long)h.get("ACCESS")).longValue() >= mintime)
	    continue;
	  // Some state is reached:
	  if (h.get("ENDED") != null) {
	    if (br != null) {
	      br.burstEnd(key.intValue());
	    }
	    removable.add(key);
	  }
	  else if (h.get("STOPPED") != null) {
	    if (br != null) {
	      br.burstStopped(key.intValue(), h.get("STOPPED"));
	    }
	    removable.add(key);
	  }
	  else if (h.get("ERRORED") != null) {
	    if (br != null) {
	      br.burstError(key.intValue(), h.get("ERRORED"));
	    }
	    removable.add(key);
	  }
	  // Elder than accepted?
	  else if (((Long)h.get("ACCESS")).longValue() < mintime ||
		   ((Boolean)h.get("ENDED")) != null
		   ) {
	    removable.add(h.get("KEY"));
	  }
	}
	Iterator removalit=removable.iterator();
	while (removalit.hasNext())
	  handlers.remove(removalit.next());
      }

    }
  }

}
