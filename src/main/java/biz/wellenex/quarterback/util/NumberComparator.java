/*
 * Compares any two Number objects by value, choosing int, long or double arithmetic from the
 * concrete wrapper classes of both arguments. Only when both values fit the integer types is exact
 * integer comparison used. All other mixes are compared as doubles.
 */
package biz.wellenex.quarterback.util;

import java.util.Comparator;

/**
 * A pure and simple Comparator for Numbers is designed here. It is somewhat
 * simple in that it does not use a precision metric. All numbers encountered
 * are dealt as Numbers! It allows comparing any number against any other
 * number. equals() only tests if the object is the same class; hashCode()
 * is not implemented. It deals to some extent with pure precision
 * types (int,long and short) to allow better performance and still the
 * correct result but does not deal with anything else but the API-predefined
 * types.
 */
public class NumberComparator implements Comparator {

    /**
     * Compares two Numbers.
     * Checks for Byte,Short,Int,Long and Integer equality, if not it uses
     * a double compare.
     * <br>
     * Precision problems MAY occur with too big numbers.
     */
    public int compare(Object o1, Object o2) {
        // Both arguments must be Numbers, or the cast throws ClassCastException.
        Number n1 = (Number) o1, n2 = (Number) o2;
        if ((n1 instanceof Integer || n1 instanceof Short || n1 instanceof Byte)
                && (n2 instanceof Integer || n2 instanceof Short || n2 instanceof Byte)) {
            // Both values are Integer, Short or Byte, so they are compared as ints.
            return Integer.compare(n1.intValue(), n2.intValue());
        }
        if ((n1 instanceof Long || n1 instanceof Integer || n1 instanceof Short || n1 instanceof Byte)
                && (n2 instanceof Long || n2 instanceof Integer || n2 instanceof Short || n2 instanceof Byte)) {
            // At least one side is a Long and neither is a floating or other Number type, so the
            // comparison is exact in long. Any remaining mix, such as Integer against Double,
            // falls through to a double comparison.
            return Long.compare(n1.longValue(), n2.longValue());
        }
        // more is not simple enough:double prec should be sufficient
        return Double.compare(n1.doubleValue(), n2.doubleValue());
    }

    /**
     * We implemnt equals to test for object equality, not state!
     * There are no real settings in this (meta)comparator.
     * We only can tell whether the object is of Numbercomparator and leave this as real test
     * result!
     */
    public boolean equals(Object o) {
        // Every NumberComparator counts as equal, since instances carry no configuration.
        return o instanceof NumberComparator;
    }
}
