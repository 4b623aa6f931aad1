/*
 * Wraps one connection handler: the constructor copies its thread, socket, connection number,
 * removal-logging flag and class name, while getData and mayBeClosed ask the handler directly. The
 * description methods report uptime in whole seconds since construction. dropMe releases the
 * thread, socket and handler references.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.util.EDate;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents one connection and
 * thread. It can be stopped using
 * the <code>Thread</code> gotten through
 * a call to <code>getThread()</code>.
 */
public class ConnectionListObject{

 public Thread mythread;
 public Socket mysocket;
 public boolean logremove;
 public long opentimestamp;
 public int connnum;
 public String cn;
 private ServerThreadHandler sth;

 public ConnectionListObject(){
  this.opentimestamp = System.currentTimeMillis();
 }

 public ConnectionListObject(ServerThreadHandler sth){
  // Chains to the no-argument constructor so opentimestamp records when this wrapper was created.
  this();
  this.mythread = sth.getBaseThread();
  this.mysocket = sth.getSocket();
  this.connnum = sth.getConnNr();
  this.logremove = sth.getRemovementLogging();
  // The handler's runtime class name, reported under TYPE by getDescription.
  this.cn = sth.getClass().getName();
  this.sth = sth;
 }

 public Thread getThread(){
  return mythread;
 }

 public boolean isThreadAlive(){
  return mythread.isAlive();
 }

 public boolean getLogRemove(){
  return logremove;
 }

 public Map getData(){
  return sth.getData();
 }

 /**
  * getData, mayBeClosed and both description methods read the references cleared here.
  */
 public void dropMe(){
  mythread = null;
  mysocket = null;
  sth = null;
 }

 public boolean mayBeClosed(){
  return sth.mayBeClosed();
 }

 public Map getDescription(){
  Map h = new HashMap();
  h.put("TYPE", cn);
  h.put("CONNNUM", new Integer(connnum) );
  h.put("THREAD", mythread.toString() );
  h.put("SOCKET", mysocket.toString() );
  // Milliseconds since construction; dividing by 1000 truncates, so 2500 ms becomes 2 seconds.
  long alivetime = System.currentTimeMillis() - opentimestamp;
  h.put("ALIVE", new EDate( (int) ( alivetime / 1000) ) );

  return h;
 }

 public String getSmallDescription(){
  return
   "CVO " + connnum + " from " + mysocket.getInetAddress().getHostName() +
   " to port " + mysocket.getLocalPort() +
   ", alive " + new EDate( (int) ( ( System.currentTimeMillis() - opentimestamp ) / 1000) );
 }

 public String toString(){
  return "{CVO " + Obj2StrParser.parseObject(getDescription() ) + "}";
 }
}
