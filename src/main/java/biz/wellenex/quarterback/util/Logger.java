package biz.wellenex.quarterback.util;

import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;

import java.util.ArrayList;
import java.util.List;

 /** Logs LogObjects.
  *
  * A logger is for sending log messages stepwise to
  * all receivers which are registered with this logger object.
  * This is buffered, so a logging
  * thread finishes immediately.
  * A receiver is a {@link LoggingReceiver}.
  * They should be declared with {@link #addReceiver(LoggingReceiver)}.
  * A thread there starts working off all 
  * {@link #logObject(Object)} calls in the right order.
  * It passes on the logobjects to all receivers
  * whose condition expression accepts the object.
  *
  * Everytime we get a logObject for logging,
  * we put it in our logging queue for further work.
  *
  * Note: A {@link LoggingReceiver} may throw an {@link java.lang.IllegalStateException}
  * within {@link LoggingReceiver#handleLogObject(Logger, Object)}.
  * This {@link LoggingReceiver} is then deleted from our
  * receiver list.
  * */

public class Logger {
    /** Constructs a Logger with one mostly unfilled chain element. */

    public Logger() {
	first = new ChainElem(null,null,"ROOT",false);
	worked = first;
	sleeping = false;
	handleloophandler = new Thread(
           new Runnable() { 
               public void run() { handleloop(); } 
               } );
	handleloophandler.setName("Logger.handleLoopHandler");
	handleloophandler.setPriority(Thread.NORM_PRIORITY+1);
	handleloophandler.start();
	}

    protected class ChainElem {
       ChainElem next;
       long timestamp = System.currentTimeMillis();
       LoggingReceiver sender;
       Object content;
       boolean tosenderonly;
       public ChainElem(
           ChainElem chain, LoggingReceiver se, Object c,boolean tosenderonlyx)
           {
           sender=se;
           content=c;
           tosenderonly=tosenderonlyx;
           next=null;
           if (chain!=null) {
	       synchronized (chain) {
		   chain.next = this;
		   }
	       }
           }
       public synchronized ChainElem getNext() { return next; }
       }

    protected List receivers = new ArrayList();
    protected List receiverexpr = new ArrayList();

    /** Adds a LoggingReceiver to the tail of the receiver list. */

    public void addReceiver(LoggingReceiver lr) {
	addReceiver(lr,ConstantExpr.TRUE);
	}

    /** Adds a LoggingReceiver to the tail of the receiver list. 
      * The given expression is evaluated for each logged object
      * <CODE>o</CODE>; only objects for which it is true are passed
      * to the given receiver.
      * */

    public void addReceiver(LoggingReceiver lr, LogicExpr sexpr) {
	synchronized (receivers) {
	    if (receivers.contains(lr)) return;
	    receivers.add(lr);
	    receiverexpr.add(sexpr);
	    }
	}

    /** Removes a LoggingReceiver from the receiver list. */

    public void removeReceiver(LoggingReceiver lr) {
	synchronized (receivers) {
	    int idx = receivers.indexOf(lr);
	    if (idx<0) return;
	    receivers.remove(idx);
	    receiverexpr.remove(idx);
	    }
	}

    /** Checks whether the receiver list contains the given LoggingReceiver. */

    public boolean containsReceiver(LoggingReceiver lr) {
       return receivers.contains(lr);
       }

    protected Thread handleloophandler;

    protected ChainElem first;
    protected ChainElem worked;
    protected boolean sleeping;
   
    /** First receive elements from logqueue,
      * then pass the objects to all receivers.
      * This methods then will run forever.
      */

    public void handleloop() {
	while (true) {
	    ChainElem ce=null;
	    synchronized (this) {
		while (ce==null) {
		    ce = worked.getNext();
		    if (ce==null) {
			try {
			    sleeping=true;
			    wait();
			    sleeping=false;
			    }
			catch (InterruptedException e) {}
			}
		    }
		}
	    worked = ce;
	    handleLogObject(
	       worked.content,worked.sender,worked.timestamp,worked.tosenderonly);
	    }
	}

    /** This is the method handling the logging receivers.
      * Overload it when you really want to received aditional 
      * or other parameters in transmitted messages 
      * and cause another yet receiver handling.
      */

    protected void handleLogObject(
	Object o, LoggingReceiver sender, long ts,boolean tosenderonly) 
	{ 
        continueHandleLogObject(o,sender,ts,-1,tosenderonly);
        }

    /** This is the bottom level method handling the logging receivers.
      * Do not overload it!
      * Attention: A single receiver may eventually block all
      * further receivers.
      */

    protected void continueHandleLogObject(
        Object o, LoggingReceiver sender, long ts, int seqnr, boolean tosenderonly) 
	{ 
	synchronized (receivers) {
	    for (int i=0;i<receivers.size();i++) {
		LoggingReceiver rec = (LoggingReceiver)receivers.get(i);
		if ((!tosenderonly && rec != sender)
                  || (tosenderonly && rec == sender))
                    {
	    	    LogicExpr cond = (LogicExpr)(receiverexpr.get(i));
                    if (cond.evaluate(o)) {
			try {
			    doSendInHandleLoop(o,rec,ts,seqnr);
			    }
			catch (IllegalStateException e) {
			    removeReceiver(rec);
			    i--; // the next receiver has moved to this index
			    }
			}
		    }
		}
	    }
	}

    /** Finishing up sending step. */

    protected void doSendInHandleLoop(
        Object o, LoggingReceiver receiver, long ts, int seqnr)
        {
        doSendToReceiver(o,receiver,ts,seqnr);
        }

    /** Shortcutting the queue: Sending to this receiver right now.
      * A {@link TransactionLoggingReceiver} gets the sequence number
      * if it is not negative.
      * Attention: We don't check whether the receiver is in some 
      * {@link Logger}'s receive list.
      */

    protected void doSendToReceiver(Object o, LoggingReceiver receiver, long ts, int seqnr)
        {
        if (receiver instanceof TransactionLoggingReceiver && seqnr >=0) 
		{
		((TransactionLoggingReceiver)receiver).handleLogObject(
		   this,seqnr,o);
                }
            else
		{
		receiver.handleLogObject(this,o);
		}
	}

    /** Provides synchronization by just returning 
      * whether the internal logging queue is empty.
      * This does <I>not</I> make sure the receivers have taken
      * anything from us.
      * */

    public synchronized boolean nothingToHandle() { return sleeping; }

    /** Logs an Object by putting the LogObject in the internal working queue. */

    public synchronized void logObject(Object o) {
	first = new ChainElem(first,null,o,false);
	notify();
	}

    public synchronized void logObject(LoggingReceiver lr, Object o) {
	first = new ChainElem(first,lr,o,false);
	notify();
	}

    public synchronized void logObject(LoggingReceiver lr, Object o, boolean tosenderonly) {
	first = new ChainElem(first,lr,o,tosenderonly);
	notify();
	}

    public synchronized void logObjectToSenderOnly(LoggingReceiver lr, Object o) {
	first = new ChainElem(first,lr,o,true);
	notify();
	}

    /** Replaces an accelerator {@link LogicExpr} for a registered {@link LoggingReceiver}.
      * Nothing is done if the {@link LoggingReceiver} is not registered.
      */

    public synchronized boolean replaceExprForReceiver(LoggingReceiver lr, LogicExpr lex) {
	int lrnum = receivers.indexOf(lr);
	if (lrnum<0) return false;
	receiverexpr.set(lrnum, lex);
	return true;
	}
    }
