package biz.wellenex.quarterback.util;

/** Null-safe comparisons. */
public final class EqualityUtilities {

	private EqualityUtilities() {
	}

	/** @return true if both are null or a equals b */
	public static boolean equals(Object a, Object b) {
		if (a == null) return b == null;
		return a.equals(b);
	}
}
