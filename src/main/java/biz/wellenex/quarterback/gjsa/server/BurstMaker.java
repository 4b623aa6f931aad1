package biz.wellenex.quarterback.gjsa.server;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
  * A burstmaker goes through a list of elements
  * from top to bottom and gets a list of a certain
  * size. It is to further process this list and
  * to allow the other side to continue to get
  * replies which may be bigger than the internally
  * maximum allowable reply size.<p>
  * Besides a linear access a burstmaker also
  * supports an iterator view (which does not bother
  * about the structure of bursts directly).
  */
public abstract class BurstMaker{

 private int refnr = -1;

 /**
   * Sets the reference number under which this
   * burstmaker is registered.
   * @param refnr The reference number
   */
 public void setRefNr(int refnr){
  this.refnr = refnr;
 }

 /**
   * The refnr which was set by
   * <code>setRefNr(int)</code>.
   * @return the refnr or -1 if none was set.
   */
 public int getRefNr(){
  return refnr;
 }

 /**
   * Used internally to store whether the elements handled by this
   * burstmaker may be exposed via LOGOBJECT events.
   */
 protected boolean loggable;

 /**
   * Used internally to set wether threads etc. should generate
   * LOGOBJECT events for retrieved data.
   */
 public void setLoggable(boolean loggable){
  this.loggable = loggable;
 }

 /**
   * The loggable flag, if this is true objects handled by
   * this burstmaker should be logged via LOGOBJECT
   */
 public boolean isLoggable(){
  return loggable;
 }

 /**
   * Returns a burstlist of the elements this burstmaker has to offer,
   * starting at <code>start</code> and containing at most
   * <code>maxdatacount</code> elements.
   * @param start the position of the first element to return.
   * @param maxdatacount the maximum number of data elements to return in the result list.
   * @return a list containing the elements in the given range.
   */
 public abstract List getReplyPart(int start, int maxdatacount)
	throws SQLException;

 /**
  * Return if this burstmaker can be continued linearly, i.e. if
  * further elements can be fetched after the last returned one.
  */
 public abstract boolean linearContinueable();

 /**
  * The same as <code>getReplyPart(0, burstlength)</code>.
  * Allows for clients to get a burstlist with
  * only one query.
  */
 public List getCompleteReply(int burstlength)
 throws SQLException{
  return getReplyPart(0, burstlength);
 }

 /**
  * Get a complete burstlist from us, up to 200
  * elements max.
  */
 public List getCompleteReply()
 throws SQLException{
  return getCompleteReply(200);
 }

 /**
  * Creates a burstiterator on this burstmaker. The iterator goes through
  * all elements in this burstmaker but each <code>next()</code>
  * contains a list of burstsize <code>elementcount</code>, the last of these
  * receiving only a subset maybe.
  * @param elementcount the size of the bursts to generate.
  * @return an iterator in the structure described above.
  * @see java.util.Iterator
  */
 public Iterator burstIterator(int elementcount){
  return new BurstMakerIterator(elementcount);
 }

 /**
  * Creates a burstiterator on this burstmaker. The iterator goes through
  * all elements in this burstmaker but each <code>next()</code>
  * contains a list of at most 50 elements,
  * the last of these
  * receiving only a subset maybe.
  * @return an iterator in the structure described above.
  * @see java.util.Iterator
  */
 public Iterator burstIterator(){
  return burstIterator(50);
 }

 /**
  * Creates an iterator on this burstmaker which iterates over
  * single elements. Both the presence and the use of the
  * bursts is invisible to the caller.
  * @param elementcount the size of the bursts to generate.
  * @return an iterator in a structure decribed above.
  * @see java.util.Iterator
  */
 public Iterator elementIterator(int elementcount){
  return new ElementWiseIterator(new BurstMakerIterator(elementcount));
 }

 /**
  * Creates an iterator on this burstmaker which iterates over
  * single elements. Both the presence and the use of the
  * bursts is invisible to the caller.
  * @return an iterator in a structure decribed above.
  * @see java.util.Iterator
  */
 public Iterator elementIterator(){
  return elementIterator(50);
 }

 /**
  * This is the metaIterator. Returns an element-wise iterator
  * if <code>byelement</code> is true, otherwise an iterator
  * over bursts.
  */
 public Iterator iterator(boolean byelement, int elementcount){
  if (byelement){
   return elementIterator(elementcount);
  } else {
   return burstIterator(elementcount);
  }
 } 

 /**
  * This is the metaIterator. Returns an element-wise iterator
  * if <code>byelement</code> is true, otherwise an iterator
  * over bursts.
  */
 public Iterator iterator(boolean byelement){
  return iterator(byelement, 50);
 } 



 private class BurstMakerIterator implements Iterator{
  private int num;
  private int start = 0;
  public BurstMakerIterator(int elementcount){
   num = elementcount;
  }

  public void remove(){
   throw new UnsupportedOperationException();
  }

  public boolean hasNext(){
   return linearContinueable();
  }

  /**
   * @throws IllegalStateException if there is a SQLException, unlike the method stated
   */
  public Object next(){
   try {
    Object retval = getReplyPart(start, num);
    start+=num;
    return retval;
   } catch (SQLException sqe){
    throw new IllegalStateException(sqe.toString());
   }
  }
 }

 private class ElementWiseIterator implements Iterator {

  private Iterator burstmakeriterator;
  
  private Iterator currentchunkiterator;

  public ElementWiseIterator(Iterator burstmakeriterator){
   this.burstmakeriterator = burstmakeriterator;
   this.currentchunkiterator = null;
  }

  public void remove(){
   throw new java.lang.UnsupportedOperationException();
  }
  
  public boolean hasNext(){
   return burstmakeriterator.hasNext() || (currentchunkiterator != null && currentchunkiterator.hasNext());
  }

  public Object next(){
   while ( currentchunkiterator == null || ! currentchunkiterator.hasNext() ){
    // fetch bursts until one with a remaining element is found
    currentchunkiterator = ((List) burstmakeriterator.next()).iterator();
   }
   return currentchunkiterator.next();
  }
 }

}
