package biz.wellenex.quarterback.util;

import java.io.IOException;

/** Thread updating a {@link LoggingReceiver} through an {@link UpdateableLogger}.
  * The work is done in {@link #runUpdate}, which should watch
  * the flags stopupdate and shouldbestopped.
  * */

public abstract class LoggingReceiverUpdater extends StoppableThread {
    protected UpdateableLogger mylogger;
    protected LoggingReceiver myreceiver;
    protected ThreadInterface ti = new ThreadInterface();

    protected boolean stopupdate = false;

    /** The object to be sent by a thread through the logger.
      * Attention: we keep the timestamp here.
      * */

    public class KeeperInterfaceContent { 
	public Object data;
        public long timestamp;
        public int seqnr;
	public KeeperInterfaceContent(Object o,long ts,int sn) {
            data=o;
            timestamp=ts;
            seqnr=sn;
	    }
        public void sendMyselfThroughLogger(Logger lgx, LoggingReceiver lrcx) {
            lgx.doSendToReceiver(data,lrcx,timestamp,seqnr);
            }
	}

    /** Constructor. */

    public LoggingReceiverUpdater() { }

    /** Constructor for immediate receiver settings.
      * It does the same as {@link #setLogger} and {@link #setReceiver} together.
      * @see #setLogger
      * @see #setReceiver
      */

    public LoggingReceiverUpdater(
       UpdateableLogger myloggerx, LoggingReceiver myreceiverx) {
	this();
	mylogger=myloggerx;
	myreceiver=myreceiverx;
	}

    /** Sets the UpdateableLogger through which we should communicate. 
      * @see #LoggingReceiverUpdater(UpdateableLogger,LoggingReceiver)
      */

    public void setLogger(UpdateableLogger ulx) { mylogger = ulx; }
    /** Sets the LoggingReceiver for which we should work.
      * @see #LoggingReceiverUpdater(UpdateableLogger,LoggingReceiver)
      */

    public void setReceiver(LoggingReceiver lrx) { myreceiver = lrx; }

    /** Stores an object for later sending by {@link #sendDelayed}.
      */

    public void storeForDelayedSending(Object o,long ts, int seqnr)  {
	try { 
            ti.produce(new KeeperInterfaceContent(o,ts,seqnr)); 
            }
        catch (IOException e) {}
	}

    /** Sends data delayed collected inside {@link #ti} to 
      * {@link #mylogger} for {@link #myreceiver}.
      */

    public void sendDelayed() {
	try {
	    while (! ti.consumerWouldIdle()) {
		((KeeperInterfaceContent)ti.consume()).
                   sendMyselfThroughLogger(mylogger,myreceiver);
		}
	    }
        catch (IOException e) {
	    }
	}

    /** Starts the update thread.
      */

    public void startUpdate() {
	start();
	}


    public void run() {
	runUpdate();
	if (!shouldbestopped) {
	    mylogger.finishUpdateDelayedSending(myreceiver);
	    }
	}

    /** This is the user-exchanged core routine.
      * It is called by {@link #run}. 
      * It should end itself if {@link #shouldbestopped}.
      * */

    public abstract void runUpdate();

    /** Asks the update work to finish.
      * Only the stopupdate flag is set; unless the update is cancelled,
      * {@link #mylogger}.finishUpdateDelayedSending({@link #myreceiver})
      * is called when {@link #run} ends.
      */

    public void stopUpdate() { stopupdate = true; }

    /** Cancel the work.
      * Sets both the {@link #shouldbestopped} and the stopupdate flag,
      * so the final delayed sending is skipped.
      */

    public void cancelUpdate() {
	shouldbestopped = true;
	stopupdate = true;
	}

    /** Shortcut method.
      * Sends an object directly to {@link #myreceiver},
      * bypassing the queue of {@link #mylogger}.
      */

    protected void sendToReceiver(Object o)
	{
        mylogger.doSendToReceiver(o,myreceiver,-1,-1);
        }
    }
