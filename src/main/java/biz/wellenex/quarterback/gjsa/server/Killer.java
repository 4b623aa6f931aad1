package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.StoppableThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is used to send the server down.
 * It first waits the optional prekill time and then
 * waits for all connections to allow being closed,
 * but if there are still blocking connections after
 * the <code>maximumwait</code> the server is
 * brought down anyway.
 */
public class Killer
extends StoppableThread{

 /**
  * The maximum number of milliseconds after we
  * have to kill we wait for any connection handlers
  * to inform us that they might be closed.
  */
 private final static long maximumwait = 30000;

 protected GJSAServer server;
 protected int exitcode;
 protected Logger mess;
 protected Logger config;

 /** The seconds to wait before the kill phase starts. */
 protected int prekilltime;

 /**
  * Is this instance in prekill phase?
  */
 protected boolean prekillphase = false;

 /**
  * The message which shall be sent via the CONFIG-logger
  * when the KILL status is entered.
  */
 protected String killmessage;

 /**
  * @param exitcode The code with which the server
  *        should be exited.
  * @param configloggername The logger this will use
  *        to log the kill events.
  */
 public Killer(GJSAServer server, int exitcode, String configloggername){
  super("Server Killer");
  this.server = server;
  this.exitcode = exitcode;
  this.mess = this.server.getLogger("MESS");
  if (configloggername != null){
   this.config = this.server.getLogger(configloggername);
  }
 }

 public Killer(GJSAServer server, int exitcode){
  this(server, exitcode, null);
 }

 /**
  * Inform the server we want to be exited in a given amount
  * of seconds minimum.
  * @param seconds the value that must be time that the server will run
  * @exception IllegalStateException if the killer thread has already been started.
  */
 public void setPrekillTime(int seconds){
  if (isAlive())
   throw new IllegalStateException("error.alreadyrunning");
  if (seconds < 1)
   throw new IllegalArgumentException("error.secondsmustbepositive");
  this.prekilltime = seconds;
  this.prekillphase = true;
 }

 /**
  * Set the message to send through the config logger
  * if the kill phase starts.
  */
 public void setKillMessage(String message){
  if (isAlive() ){
   throw new IllegalStateException("error.alreadyrunning");
  }
  this.killmessage = message;
 }

 /**
  * While in prekill phase, this stops the killer.
  * Otherwise, running this method will throw an exception.
  * @exception CommandException if the kill phase has already been entered.
  */
 public void stopGracefully(){
  if (prekillphase)
   super.stopGracefully();
  else
   throw new CommandException("error.alreadyinkillphase");
 }


 /**
  * This thread kills the gjsa server in which it exists
  * after the set time has gone. The server waits in prekillphase,
  * and after that waits until all connections may be closed, but at
  * most an additional <code>maximumwait</code> milliseconds.
  */
 public void run(){
  long closetime = System.currentTimeMillis();
  int lastsent = -1;
  if (prekilltime > 0){
   if (config != null && killmessage != null){
	Map data = new HashMap();
	data.put("MESSAGE", killmessage);
	data.put("TIMEOUT", new EDate(prekilltime) );
	config.logObject(new ServerReply(BasicReplySymbols.EXITANNOUNCED, data) );
   }
   closetime += prekilltime * 1000L;
   long currtime = System.currentTimeMillis();
   while( currtime < closetime){
    int waitrestseconds = (int) ( (closetime - currtime) / 1000);
    if (
	(waitrestseconds % 10 == 0 && waitrestseconds != lastsent) ||
	 lastsent < 0){
     if (config != null){
	  lastsent = waitrestseconds;
	  EDate waitrest = new EDate(waitrestseconds);
	  config.logObject(new ServerReply(BasicReplySymbols.EXITPENDING, waitrest) );
	 }
    }
    try{
	 synchronized(this){
	  this.wait(200);
	 }
    } catch (InterruptedException e){
    }
    if (shouldbestopped){
	 if (config != null)
      config.logObject(new ServerReply(BasicReplySymbols.EXITSTOPPED) );
	 return;
    }
    currtime = System.currentTimeMillis();
   }
   prekillphase = false;

   // if we have been stopped we should not continue.
   if (shouldbestopped){
	if (config != null)
     config.logObject(new ServerReply(BasicReplySymbols.EXITSTOPPED) );
	return;
   }
  }
  closetime += maximumwait;
  /*
   * Now we wait for any kind of stuff in
   * any handler to be finished. We give
   * the handlers maximumwait milliseconds before we
   * really exit, but we check much more often.
   */
  lastsent = -1;

  while(true) {
   boolean maybeclosed = true;
   Map m = server.getServerThreadBaseMap();
   ServerThreadBase blocker = null;
   synchronized(m){
    Iterator it = m.values().iterator();
    while (it.hasNext() ){
     ServerThreadBase stb = (ServerThreadBase) it.next();
     if (!stb.mayBeClosed() ){
      maybeclosed = false;
      blocker = stb;
      break;
     }
    }
   }
   if (blocker != null){
    maybeclosed = false;
    mess.logObject("K -- Not exiting due to handler " + blocker.getConnectionID() + " (" + blocker.getClientHostDescription() + ")");
   }
   long thistime = System.currentTimeMillis();
   if(maybeclosed || thistime > closetime){
    System.exit(exitcode);
   }
   int killrestseconds = (int) ( (closetime - thistime) / 1000);
   if ( (killrestseconds % 10 == 0 && killrestseconds != lastsent) ||
	lastsent < 0){
    if (config != null){
	 config.logObject(new ServerReply(BasicReplySymbols.EXITCOUNTDOWN,
										   new Integer(killrestseconds) ) );
	 lastsent = killrestseconds;
    }
   }
   try{
    synchronized(this){
	 this.wait(200);
    }
   } catch (InterruptedException e){
   }
  }
 }
}
