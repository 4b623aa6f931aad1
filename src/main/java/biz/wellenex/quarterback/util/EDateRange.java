package biz.wellenex.quarterback.util;

import java.io.Serializable;

/**
 * A contiguous range of dates from <i>start</i> (inclusive) to <i>end</i>;
 * it is empty if start equals end. See {@link EDateMultiRange}.
 */
public class EDateRange implements Serializable {

	public EDate start, end;

	public EDateRange(EDate start, EDate end) {
		this.start = start;
		this.end = end;
	}

	public EDateRange(EDateRange other) {
		this(new EDate(other.start), new EDate(other.end));
	}

	/** @return true if both ranges share a non-empty interval */
	public boolean overlaps(EDateRange other) {
		return end.laterThan(other.start) && other.end.laterThan(start);
	}

	/**
	 * Subtracts <i>other</i> from this range. This range keeps the part before
	 * <i>other</i> (or the only part left, or becomes empty).
	 * @return the part after <i>other</i> if <i>other</i> lies strictly inside, else null
	 */
	public EDateRange remainder(EDateRange other) {
		if (!overlaps(other)) return null;
		EDateRange after = null;
		if (end.laterThan(other.end)) after = new EDateRange(new EDate(other.end), end);
		if (other.start.laterThan(start)) {
			end = new EDate(other.start);
			return after;
		}
		if (after != null) {
			start = after.start;
			return null;
		}
		end = new EDate(start);
		return null;
	}

	public boolean equals(Object o) {
		if (!(o instanceof EDateRange)) return false;
		return start.equals(((EDateRange) o).start) && end.equals(((EDateRange) o).end);
	}

	public int hashCode() {
		return start.toString().hashCode() * 31 + end.toString().hashCode();
	}

	public String toString() {
		return start + "-" + end;
	}
}
