package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.util.RB;

import java.sql.SQLException;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Basic superclass for all things which execute a GJSA
 * command. Ensures that is is given the local configured
 * locale attribute for the identified thread etc.
 */
public class CommandExecutor{

 protected ResourceBundle rb;
 protected GJSAServer myserv;
 protected ServerThreadBase mythreadbase;

 public CommandExecutor(ServerThreadBase mythreadbase){
  this.mythreadbase = mythreadbase;
  this.myserv = mythreadbase.getGJSAServer();
  Locale l = (Locale) mythreadbase.getProperty("LOCALE");
  rb = RB.getBundle(this, l);
 }

 public ServerThreadBase getServerThreadBase(){
  return mythreadbase;
 }

 public ServerReply query(ServerRequest sr)
 throws SQLException{
  return null;
 }

 public void leavingActions(){
 }

 public String toString(){
  return "<" + getClass().toString() + ">";
 }

}
