package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.LoggingReceiverUpdater;
import biz.wellenex.quarterback.util.LoggingReceiverUpdaterFactory;
import biz.wellenex.quarterback.util.UpdateableLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This factory makes updaters which provide a list
 * of logged clients via an updater.
 */
public class ClientUpdaterFactory implements LoggingReceiverUpdaterFactory{

 private GJSAServer myserv;

 public ClientUpdaterFactory (GJSAServer serv){
  this.myserv = serv;
 }

 public LoggingReceiverUpdater getLoggingReceiverUpdater (UpdateableLogger logger, LoggingReceiver receiver){
  return new ClientUpdater(logger, receiver);
 }

 private class ClientUpdater
 extends LoggingReceiverUpdater{

  public ClientUpdater(UpdateableLogger logger, LoggingReceiver receiver){
   super(logger, receiver);
  }

  /**
   * This one iterates over the latest
   * list of current (internal) representations of
   * the ServerThreads and sends their data to the receiver.
   */
  public void runUpdate(){
   Set s = new HashSet(myserv.getServerThreadBaseMap().values() );
   for (Iterator it = s.iterator(); it.hasNext(); ){
    if (shouldbestopped || stopupdate){
     break;
    }
    ServerThreadBase h = (ServerThreadBase) it.next();
    Map data = h.getData();
    synchronized (data) {
     sendToReceiver( new ServerReply(BasicReplySymbols.CONNECTIONSTATE, new HashMap(data)) );
    }
   }
  }
 }

}
