/*
 * Adapts an Iterator to Enumeration by forwarding hasMoreElements to hasNext and nextElement to
 * next, sharing its position.
 */
package biz.wellenex.quarterback.util;

import java.util.Enumeration;
import java.util.Iterator;

/** Presents an Iterator as an Enumeration. */
public class IteratorEnumeration implements Enumeration {

	private Iterator it;

	public IteratorEnumeration(Iterator it) {
		this.it = it;
	}

	public boolean hasMoreElements() {
		return it.hasNext();
	}

	public Object nextElement() {
		return it.next();
	}
}
