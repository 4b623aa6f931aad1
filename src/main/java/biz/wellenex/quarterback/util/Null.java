package biz.wellenex.quarterback.util;

import java.io.Serializable;

/** Marks an explicit "no value" where a <i>null</i> cannot be stored, e.g. in Maps.
 * In the GJSA text form it is written as <code>nullobject</code>.
 */
public class Null implements Serializable {

	public static final Null NULL = new Null();

	public Null() {
	}

	public boolean equals(Object o) {
		return o instanceof Null;
	}

	public int hashCode() {
		return 0;
	}

	public String toString() {
		return "nullobject";
	}
}
