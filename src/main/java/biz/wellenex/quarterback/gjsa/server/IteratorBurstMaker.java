package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
  * Bursts through the elements of an iterator.
  * Only linear continuation is allowed: each request
  * must start where the previous one ended, the first
  * one at zero. If not, an exception is thrown.
  */
public class IteratorBurstMaker
extends BurstMaker{

 private int currentstart;
 private Iterator it;

 public IteratorBurstMaker(Iterator it){
  this.it = it;
  this.currentstart = 0;
 }

 public List getReplyPart(int returnstart, int returnsize)
 throws SQLException{
  if (returnstart != currentstart){
   throw new IllegalStateException("Only linear continuations allowed, start should be " + currentstart + " but is " + returnstart);
  } else {
   List retval = new ArrayList();
   for (int i = 0; i < returnsize && it.hasNext(); i++){
    retval.add(it.next() );
   }
   currentstart += returnsize;
   return retval;
  }
 }

 public boolean linearContinueable(){
  return it.hasNext();
 }

}
