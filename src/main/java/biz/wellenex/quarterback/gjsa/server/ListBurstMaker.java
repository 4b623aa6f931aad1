package biz.wellenex.quarterback.gjsa.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Burstmakes based on a given list of objects up to
 * a given maximum of elements. Continuation is allowed to the
 * end.
 */
public class ListBurstMaker
extends BurstMaker{

 private List all;
 private int maxall;
 private boolean cntbl;

 /**
  * Create a burstmaker to burst through a
  * list of allowed size given the size of all bursts and the maximum
  * of number of elements the caller is allowed to receive.
  * @param elements The list of elements this return from
  * @param elementmax The maximum number of elements returned
  * @param loggable Wheter the elements returned by this will be loggable
  */
 public ListBurstMaker(List elements, int elementmax, boolean loggable){
  this.all = elements;
  if (elementmax <= 0){
   this.maxall = this.all.size();
  } else {
   this.maxall = Math.min(elementmax, this.all.size() );
  }
  this.cntbl = true;
  this.loggable = loggable;
 }

 /**
  * Loggable true.
  */
 public ListBurstMaker(List elements, int elementmax){
  this(elements, elementmax, true);
 }

 public ListBurstMaker(List elements, boolean loggable){
  this(elements, Integer.MAX_VALUE, loggable);
 }

 /**
  * Loggable true, no maximum more than the elements themselves.
  */
 public ListBurstMaker(List elements){
  this(elements, Integer.MAX_VALUE, true);
 }

 public List getReplyPart(int start, int num){
  int end = start + num;
  List retval = new ArrayList();
  for (int i = start; i < end && i < maxall; i++){
   retval.add(all.get(i) );
  }
  this.cntbl = maxall > end;
  return retval;
 }

 public boolean linearContinueable(){
  return cntbl;
 }

}
