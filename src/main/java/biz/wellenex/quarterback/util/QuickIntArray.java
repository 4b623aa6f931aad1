package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
  * This class provides a lean, optimized int array.
  */
public class QuickIntArray implements Cloneable, Serializable
{
private static final int DEFAULTGROWCHUNK=10;
private int[] xa;
private int size;
private int growchunk=DEFAULTGROWCHUNK;
private boolean singular;
private boolean sorted;

/** Returns whether uniqueness is checked with this instance. */
public boolean isSingular() { return singular; }

/** Returns whether this instance was sorted. */
public boolean isSorted() { return sorted; }

public QuickIntArray(boolean sgx,boolean srx,int szx,int grx,int xax[])
{
  singular=sgx;
  sorted=srx;
  size=szx;
  growchunk=grx;
  xa=xax;
}

/**
  * This starts a {@link QuickIntArray} with neither uniqueness nor sorting.
  */
public QuickIntArray()
{
  this(false,false);
}

/**
  * This starts a {@link QuickIntArray} with no elements yet.
  */
public QuickIntArray(boolean singularx,boolean sortedx)
{
  xa=new int[growchunk];
  size=0;
  singular=singularx;
  sorted=sortedx;
}

/**
  * This creates a {@link QuickIntArray} from an <tt>int[]</tt>.
  * The elements are copied; changing the <tt>int[]</tt> afterwards never
  * affects the {@link QuickIntArray}.
  * @param ii The initial elements
  * @param singularx Uniqueness check ? (Both for the created array, and for any later actions on it.)
  * @param sortedx The array will be kept sorted ? (Both for the created array, and for any later actions on it.)
  */
public QuickIntArray(int[] ii,boolean singularx,boolean sortedx)
{
  singular=singularx;
  sorted=sortedx;
  xa=new int[ii.length];
  if(singular || sorted)
  {
    size=0;
    for(int i=0;i<ii.length;i++)
    {
      insert(ii[i]);
    }
  }
  else
  {
    System.arraycopy(ii,0,xa,0,ii.length);
    size=ii.length;
  }
}

/**
  * This creates a {@link QuickIntArray} from an <tt>int[]</tt>,
  * with neither uniqueness nor sorting.
  * The elements are copied; changing the <tt>int[]</tt> afterwards never
  * affects the {@link QuickIntArray}.
  * @param ii The initial elements
  */
public QuickIntArray(int[] ii)
{
  this(ii,false,false);
}

/** 
  * This creates a {@link QuickIntArray} from a List, which has to
  * contain {@link Number}s (which it converts to integers).
  */
public QuickIntArray(List list,boolean singularx,boolean sortedx)
{
  singular=singularx;
  sorted=sortedx;
  xa = new int[list.size()];
  if(!singular && !sorted)
  {
    for(int i=0;i<xa.length;i++) xa[i]=((Number)list.get(i)).intValue();
    size=list.size();
  }
  else
  {
    size=0;
    for(int i=0;i<list.size();i++) { insert(((Number)list.get(i)).intValue()); }
  }
}

public QuickIntArray(List list)
{
  this(list,false,false);
}

/** This creates a newly-initialized {@link QuickIntArray} instance
  * from an existing instance. Note that modifying the old instance
  * afterwards has no influence on the contents of the new instance.
  */
public QuickIntArray (QuickIntArray x)
{
  xa = new int[x.xa.length];
  System.arraycopy(x.xa,0,xa,0,x.size);
  size=x.size;
  singular=x.singular;
  sorted=x.sorted;
  growchunk=x.growchunk;
}

/** This sets the growth chunk, which specifies the default increment
  * in size of the array held in this instance whenever it is enlarged. 
  * @param i the growth chunk value; values below 1 cause an
  *          <tt>IllegalArgumentException</tt>.
  */
public void setGrowChunk(int i)
{
  if(i<1) throw new IllegalArgumentException("error.mustbegreater|1|"+i);
  growchunk=i;
}

/** Returns the value currently instructed to use for growth chunks in this
  * array.
  */
public int getGrowChunk()
{
  return growchunk;
}

/** Produces an exact, independent copy of this structure. */
public Object clone()
{
  return (Object)(new QuickIntArray(this));
}

private void checkAndEnlargeArray(int newlyneeded)
{
  int missing=size+newlyneeded-xa.length;
  if(missing<0) return;
  int thisgrow=(missing/growchunk+1)*growchunk;
  int[] newxa=new int[xa.length+thisgrow];
  System.arraycopy(xa,0,newxa,0,size);
  xa=newxa;
}

public synchronized void clear() { xa = new int[growchunk]; size=0; }

/** This returns a copy of this {@link QuickIntArray}'s contents. */
public synchronized int[] getContent()
{
  int[] result=new int[size];
  System.arraycopy(xa,0,result,0,size);
  return result;
}

/** This returns a part of this {@link QuickIntArray}'s contents.
  * In contrast to {@link List#subList}, the resulting array is
  * <b><i>not</i></b> dynamic.
  *
  * @param start Position of the first element returned.
  *              If <tt>start<0</tt>, an <tt>IndexOutOfBoundsException</tt> is
  *              thrown.
  *              If <tt>start>=size</tt>, an empty array is returned.
  * @param length Number of elements requested, starting
  *               from <tt>start</tt>.
  *               If longer than the available length, only up to the last available
  *               element is returned.
  *               A parameter of 0 returns an empty array.
  */
public synchronized int[] getContentPart(int start,int length)
{
  if(start >= size) return new int[0];
  if(start+length > size) length=size-start;
  int[] result=new int[length];
  System.arraycopy(xa,start,result,0,length);
  return result;
}

/** Inserts y into the array, either at the end or according to the sort
  * order if sorted; if singular is set returns
  * true if y has not been contained in the {@link QuickIntArray} before.
  * Otherwise, returns true always. If singular is unset,
  * multiple occurrences of the same value may be generated.
  */
public synchronized boolean insert(int y)
{
  int insertpos=0;

  if(sorted)
  {
    int highest=size; int lowest=-1;
    while(highest-lowest>1)
    {
      insertpos=(highest+lowest)/2;
      if(xa[insertpos]<y) lowest=insertpos;
      else if(xa[insertpos]>y) highest=insertpos;
      else if(singular) return false;  // value already contained
      else { break; }
    }
    // move on to the first element which is not smaller than y
    for(;insertpos<size && xa[insertpos]<y;insertpos++);
  }
  else
  {
    if(singular && contains(y)) return false;
    insertpos=size;
  }
    
  checkAndEnlargeArray(1);
  if(insertpos<size) System.arraycopy(xa,insertpos,xa,insertpos+1,size-insertpos);
  size++;
  xa[insertpos]=y;
  return true;
}

/** Inserts contents of y into the array, either at the end or according to the
  * sort order if sorted; if singular is set, the contents are kept unique.
  * Returns true if y is empty, if neither singular nor sorted is set,
  * or if at least one element was inserted.
  */
public synchronized boolean insert(int[] y)
{
  if(y.length<1) return true;
  else
  if((!singular) && (!sorted))
  {
    checkAndEnlargeArray(y.length);
    System.arraycopy(y,0,xa,size,y.length);
    size+=y.length;
    return true;
  }
  else
  {
    boolean retval=false;
    for(int i=0;i<y.length;i++) retval|=insert(y[i]);
    return retval;
  }
}

/** Inserts all elements of qia, one by one, into this array.
  * Singularity and sorting of qia do not matter; those of this
  * instance apply.
  */
public void insert(QuickIntArray qia)
{
  for(int i=0;i<qia.length();i++) { insert(qia.get(i)); }
}

/** Deletes element in position idx. If idx out of bounds, does nothing.
 */
public synchronized void deleteAt(int idx)
{
  if (idx<0 || idx>=size) return;
  System.arraycopy(xa,idx+1,xa,idx,size-idx-1);
  size--;
}

/** Checks whether y is contained in this {@link QuickIntArray}. */
public boolean contains(int y)
{
  if(sorted)
  {
    int highest=size; int lowest=-1;
    while(highest-lowest>1)
    {
      int curr=(highest+lowest)/2;
      if(xa[curr] <y) { lowest=curr; }
      else if(xa[curr]>y){ highest=curr; }
      else { return true; }
    }
    return false;
  }
  else
  {
    for(int i=0;i<size;i++) if(xa[i]==y) return true;
    return false;
  }
}

/** Finds the smallest position the contents y may be found at. */
public int indexOf(int y)
{
  for(int i=0;i<size;i++) if(xa[i]==y) return i;
  return -1;
}

/**
  * Returns element in position <tt>i</tt>.
  */
public int elementAt(int i)
{
  return get(i);
}

/**
  * Returns element in position <tt>i</tt>.
  */
public int get(int i)
{
  if(i>=0 && i<size)
    return xa[i];
  else
    throw new IndexOutOfBoundsException("QuickIntArray.get(): "+i+" should have been between 0 and "+size);
}

/**
  * Returns the number of elements in the array.
  */
public int length() { return size; }

/** This returns the content as a {@link List} of {@link Integer}s. */
public List toList()
{
   List v=new ArrayList();
   for(int i=0;i<size;i++) v.add(new Integer(xa[i]));
   return v;
}

public List asList()
{
  List l = new ArrayList(size);
  for (int i = 0; i < size; i++) { l.add(new Integer(xa[i])); }
  return l;
}

/** Generates an SQL where clause from the elements of this {@link QuickIntArray}.
  * @param elemnam Column name which the conditions apply to
  * @param concatenate Any other clause, e.g. "and" or "where";
  *                    the result is "<ELEMNAM> in (...)", or
  *                    "<ELEMNAM>=..." if only a single element is contained.
  *                    An empty array yields an empty string.
  * @param concatafter True appends the string to the end of the SQL where
  *		       clause, false starts the SQL where clause by it.
  */
public String whereClause(String elemnam,String concatenate,boolean concatafter)
{
  if(size==0) return "";
  StringBuffer sb=null;
  if(size!=1)
  {
    sb=new StringBuffer(elemnam+" in (");
    for(int i=0;i<size-1;i++) sb.append(xa[i]+",");
    sb.append(xa[size-1]+")");
  }
  else
  {
    sb=new StringBuffer(elemnam+"="+xa[0]);
  }
  if(concatafter)
       return sb+" "+concatenate;
  else return concatenate+" "+sb;
}

/** Generates an SQL where clause which negates those from the elements
  * of this {@link QuickIntArray}.
  * @param elemnam Column name which the conditions apply to
  * @param concatenate Any other clause, e.g. "and" or "where";
  *                    the result is "<ELEMNAM> not in (...)", or
  *                    "<ELEMNAM><>..." if only a single element is contained.
  *                    An empty array yields an empty string.
  * @param concatafter True appends the string to the end of the SQL where
  *		       clause, false starts the SQL where clause by it.
  */
public String whereNotClause(String elemnam,String concatenate,boolean concatafter)
{
  if(size==0) return "";
  StringBuffer sb=null;
  if(size!=1)
  {
    sb=new StringBuffer(elemnam+" not in (");
    for(int i=0;i<size-1;i++) sb.append(xa[i]+",");
    sb.append(xa[size-1]+")");
  }
  else
  {
    sb=new StringBuffer(elemnam+"<>"+xa[0]);
  }
  if(concatafter)
       return sb+" "+concatenate;
  else return concatenate+" "+sb;
}

public String toString()
{
  if(size==0) return "[]";
  StringBuffer x=new StringBuffer("[");
  for(int i=0;i<size;i++) x.append(xa[i]).append(i==(size-1)?']':',');
  return x.toString();
}

public QuickIntArray uniteWith(QuickIntArray other)
{
  for(int i=0;i<other.length();i++) insert(other.get(i));
  return (this);
}

public QuickIntArray intersectWith(QuickIntArray other)
{
  for(int i=0;i<length();)
  {
    if(!other.contains(get(i))) deleteAt(i);
    else i++;
  }
  return this;
}

public QuickIntArray restWith(QuickIntArray other)
{
  for(int i=0;i<length();)
  {
    if(other.contains(get(i))) deleteAt(i);
    else i++;
  }
  return this;
}

/** Creates a {@link QuickIntArray} from a {@link QuickIntArray} (returned as is),
  * a {@link Number}, an <tt>int[]</tt> or a {@link List} of {@link Number}s.
  * Any other argument type, or null, causes an <tt>IllegalArgumentException</tt>.
  */
public static QuickIntArray createQuickIntArray(Object orgx)
{
  if(orgx==null) throw new IllegalArgumentException("error.argumentmustnotbenull");
  if(orgx instanceof QuickIntArray) return (QuickIntArray)(orgx);
  else if(orgx instanceof Number) 
  {
    QuickIntArray orgs=new QuickIntArray(); orgs.insert(((Number)orgx).intValue());
    return orgs;
  }
  else if(orgx instanceof int[]) return new QuickIntArray((int[])orgx);
  else if(orgx instanceof List) return new QuickIntArray((List)orgx);
  else
  {
    throw new IllegalArgumentException("error.cannothandleargumenttype|"+orgx.getClass().getName());
  }
}

}
