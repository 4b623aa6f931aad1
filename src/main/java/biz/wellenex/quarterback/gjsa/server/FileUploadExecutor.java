package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.BasicReplySymbols;
import biz.wellenex.quarterback.gjsa.BasicRequestSymbols;
import biz.wellenex.quarterback.gjsa.CommandException;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
  * Provides the means to receive an upload
  * of a file. Once called, this handles the upload
  * data, commit and rollback commands, but returns all other commands with
  * a null, allowing the caller to indiscriminantly forward all
  * commands to it.
  * <p>Leaves the thread's state after committal or rollback, so
  * the threadhandler may return to its normal operations.
  */
public class FileUploadExecutor
extends CommandExecutor{

 private File targetfile;
 private OutputStream targetstream;
 private boolean successful;
 private Runnable failrun;
 private Runnable succrun;

 public FileUploadExecutor(ServerThreadBase stb, File targetfile, Runnable success_run, Runnable failrun)
 throws IOException{
  super(stb);
  this.targetfile = targetfile;
  this.targetstream = new BufferedOutputStream(
   new FileOutputStream(this.targetfile) );
  this.successful = false;
  this.succrun = success_run;
  this.failrun = failrun;
 }

 public ServerReply query(ServerRequest sq){
  switch (sq.command){
   // upload data
   case BasicRequestSymbols.FILEPART: {
	try{
	 byte[] data = (byte[]) sq.getParam(0);
	 targetstream.write(data);
	} catch (Exception e){
	 mythreadbase.leaveState();
	 throw new CommandException(e.toString() );
	}
	return new ServerReply(BasicReplySymbols.OK);
   }
   // commit
   case BasicRequestSymbols.FILECOMPLETE: {
	  Object retval = null;
	try{
	 targetstream.close();
	 if (succrun != null){
	  if (succrun instanceof ReturnValueRunnable)
	   retval = ((ReturnValueRunnable) succrun).runWithReturnValue();
	  else
	   succrun.run();
	 }
	 successful = true;
	} catch (IOException e){
	 successful = false;
	 mythreadbase.leaveState();
	 throw new CommandException(e.toString() );
	}
	mythreadbase.leaveState();
	return new ServerReply(BasicReplySymbols.OK, retval);
   }
   // rollback
   case BasicRequestSymbols.FILEABORT: {
	mythreadbase.leaveState();
	return new ServerReply(BasicReplySymbols.OK);
   }
   default:
	return null;
  }
 }

 public void leavingActions(){
  try {
   targetstream.close();
  } catch (IOException e){
  }
  if (successful == false){
   targetfile.delete();
   if (failrun != null)
	failrun.run();
  }
 }

 /**
  * Allows to return some value in the final
  * reply.
  */
 public static interface ReturnValueRunnable
 extends Runnable{

  /**
   * Called instead of <code>run()</code> when the commit
   * has been received; the returned value will be
   * sent to the caller.
   */
  public Object runWithReturnValue();
 }

}
