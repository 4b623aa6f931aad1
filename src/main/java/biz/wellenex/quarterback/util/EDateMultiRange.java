package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Related to EDateRange but able to model non-contigous ranges.
 */
public class EDateMultiRange implements Comparable, Serializable {

	// when normalized: subranges are uniquely sorted by their .start

	private List subranges=new ArrayList();

	// false if subranges are not necessarily unique or sorted.
	private boolean normalized=true;

	public EDateMultiRange() {
		super();
	}

	public EDateMultiRange(EDateMultiRange o) {
		this();
		Iterator it=o.getChunks().iterator();
		while (it.hasNext())
			subranges.add(new EDateRange((EDateRange)it.next()));
		normalized=o.normalized;
	}

	public EDateMultiRange(EDateRange r) {
		this();
		subranges.add(new EDateRange(r));
	}

	// merges overlapping ranges and sorts their list.
	private void normalize() {
		if (normalized)
			return;
		Collections.sort(subranges,new Comparator() {
			public int compare(Object o1,Object o2) {
				if (!(o1 instanceof EDateRange)||
				 !(o2 instanceof EDateRange)||
				 o1==null||
				 o2==null)
				 	return 0;
				int retval=((EDateRange)o1).start.compareTo(((EDateRange)o2).start);
				if (retval==0)
					return ((EDateRange)o1).end.compareTo(((EDateRange)o2).end);
				else return retval;
			}
		});

		ListIterator lit=subranges.listIterator();

		while(lit.hasNext()) {
			EDateRange currentchunk=(EDateRange)lit.next();
			if(currentchunk.end.equals(currentchunk.start)) {
				lit.remove(); // drop empty chunks.
				continue;
			}
			lit.previous(); // to current item;
			if(!(lit.previousIndex()>-1)) {
				lit.next();
				continue;
			}
			EDateRange formerchunk=(EDateRange)subranges.get(lit.previousIndex());
			if(!formerchunk.overlaps(currentchunk)&&!formerchunk.end.equals(currentchunk.start)) {
				lit.next();
				continue;
			}
			if(currentchunk.end.laterThan(formerchunk.end))
				formerchunk.end=currentchunk.end;
			lit.remove();
		}
		normalized=true;
	}

	/**
	 * Subtraction.
	 */
	public void remainder(EDateRange other) {
		List newchunks=new LinkedList();
		Iterator it=subranges.iterator();
		while(it.hasNext()) {
			EDateRange newchunk=((EDateRange)it.next()).remainder(other);
			if (newchunk!=null)
				newchunks.add(newchunk);
		}
		subranges.addAll(newchunks);
		normalized=false;
	}

	/**
	 * Subtraction.
	 */
	public void remainder(EDateMultiRange other) {
		Iterator it=other.getChunks().iterator();
		while(it.hasNext())
			remainder((EDateRange)it.next());
	}

	/**
	 * Addition.
	 * Normalization is deferred until the chunks are needed.
	 */
	public void unite(EDateRange other) {
		subranges.add(new EDateRange(other));
		normalized=false;
	}

	/**
	 * Addition.
	 */
	public void unite(EDateMultiRange other) {
		Iterator it=other.getChunks().iterator();
		while(it.hasNext()) {
			subranges.add(new EDateRange((EDateRange)it.next()));
		}
		normalized=false;
	}

	/**
	 * Intersection.
	 */
	public void intersect(EDateMultiRange other) {
		throw new UnsupportedOperationException("error.notimplemented");
	}

	/**
	 * How many contigous chunks are contained in this field?
	 */
	public int getChunkCount() {
		normalize();
		return subranges.size();
	}

	/**
	 * Does this range contain nothing at all?
	 */
	public boolean isEmpty() {
		normalize();
		if(subranges.size()==0)
			return true;
		return false;
	}


	/**
	 * Does this range contain one chunk only?
	 */
	public boolean isSingular() {
		normalize();
		if(subranges.size()==1)
			return true;
		return false;
	}

	/**
	 * The naming doesn't exactly comply with other getters since this is volatile against modifications!
	 */
	public List getChunks() {
		normalize();
		return Collections.unmodifiableList(subranges);
	}

	/**
	 * Returns a EDateRange inclusive the intervals between gaps (if any)
	 * or null in case of an empty MultiRange.
	 */
	public EDateRange getEnvelope() {
		normalize();
		return subranges.size()==0?null:new EDateRange(new EDate(((EDateRange)subranges.get(0)).start),new EDate(((EDateRange)subranges.get(subranges.size()-1)).end));
	}

	public boolean equals(Object o) {
		if (o instanceof EDateMultiRange) {
			normalize();
			((EDateMultiRange)o).normalize();
			return subranges.equals(((EDateMultiRange)o).subranges);
		} else
			return false;
	}

	public int compareTo(Object o) {
		// Empty ranges come first; otherwise compares the first start, then the last end.
		EDateMultiRange other=(EDateMultiRange)o;
		normalize();
		other.normalize();
		if (other.subranges.size()==0)
			return subranges.size()==0?0:1;
		if (subranges.size()==0)
			return -1;
		int retval=((EDateRange)subranges.get(0)).start.compareTo(((EDateRange)other.subranges.get(0)).start);
		return retval==0?((EDateRange)subranges.get(subranges.size()-1)).end.compareTo(((EDateRange)other.subranges.get(other.subranges.size()-1)).end):retval;
	}

	public String toString() {
		StringBuffer sb=new StringBuffer("[EDateMultiRange ");
		if(subranges.size()!=0) {
			Iterator it=subranges.iterator();
			while(it.hasNext()) {
				EDateRange edr=(EDateRange)it.next();
				sb.append(edr.start+"-"+edr.end);
				if(it.hasNext())
					sb.append(", ");
			}
		} else
			sb.append("-empty-");
		sb.append("]");
		return sb.toString();
	}

}
