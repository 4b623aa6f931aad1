package biz.wellenex.quarterback.gjsa.server;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
  * Returns the bytes from a file, each element one
  * byte[] chunk of at most <code>MAXCHUNKSIZE</code> bytes.
  */
public class FileTransferBurstMaker
extends BurstMaker{

 public final int MAXCHUNKSIZE = 512;
 private InputStream is;
 private int currpos;

 public FileTransferBurstMaker(String filename)
 throws IOException{
  is = new BufferedInputStream( new FileInputStream(filename) );
  this.currpos = 0;
 }

 private byte[] readChunk()
 throws IOException{
  byte[] retval = new byte[ Math.min(is.available(), MAXCHUNKSIZE) ];
  is.read(retval);
  currpos++;
  return retval;
 }

 public boolean isLoggable(){
  return false;
 }

 public boolean linearContinueable(){
  try {
   if (is.available() > 0)
	return true;
   else
	return false;
  } catch (IOException ioe){
   return false;
  }
 }

 /**
  * Continuation only allowed in the correct position.
  * @throws IllegalStateException if an continuation was <em>not</em>
  *  done at the correct position in order
  */
 public List getReplyPart(int start, int num){
  try {
   if (start != currpos && is.available() > 0)
	throw new IllegalStateException("File bursting must be in order! start is " + start + " but should be " + currpos);
   List v = new ArrayList();
   while (num-- > 0 && is.available() > 0)
	v.add(readChunk() );
   if (is.available() == 0)
	is.close();
   return v;
  } catch (IOException e){
   throw new IllegalStateException("IO error: " + e.toString() );
  }
 }

}
