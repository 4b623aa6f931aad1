package biz.wellenex.quarterback.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Helpers for EDate calculations. */
public final class EDateUtilities {

	private EDateUtilities() {
	}

	/**
	 * Iterates over the starts of the intervals of length <i>ivpartsize</i>
	 * from <i>start</i> up to (excluding) <i>end</i>.
	 */
	public static Iterator getIntervalIterator(final EDate start, final EDate end, final EDate ivpartsize) {
		return new Iterator() {
			private EDate next = new EDate(start);

			public boolean hasNext() {
				return end.laterThan(next);
			}

			public Object next() {
				if (!hasNext()) throw new NoSuchElementException();
				EDate retval = new EDate(next);
				next.add(ivpartsize);
				return retval;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
