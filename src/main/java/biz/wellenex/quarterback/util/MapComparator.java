/*
 * Orders Maps by the values they hold under a list of keys, comparing key by key and stopping at
 * the first difference. The three parallel arrays compkey, ascending and elementcomparator share
 * one index per key and are replaced together by the setCompareKey, setCompareKeys and
 * setCompareConstraints methods that every constructor calls. compare() walks these arrays in key
 * order. A value under one key is compared by its own comparator, or else by Comparable, or else
 * by its String form. equals() matches two instances whose arrays agree entry by entry.
 */
package biz.wellenex.quarterback.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
MapComparator is a Comparator for Maps by specific keys.
This Class is very flexible to allow comparisons by any number of keys.<br>
These keys can be sorted ascending or descending, independently.<br>
In addition, a specific comparator for each key, to sort that object, can be specified.<br>
If no comparator is supplied for an object, the default behaviour is to test for the
Comparable interface. If the comparable inteface is used and the objects are of
different classes causing a ClassCastException, a toString() and then a String compare
is used.
equals() returns true for MapComparators with the same keys, sort orders and
element comparators.
 */
public class MapComparator implements Comparator {

    /**
     * Keys looked up in both Maps, in priority order; index i here matches index i in ascending
     * and elementcomparator.
     */
    private Object[] compkey;
    /**
     * Per key, true keeps the element result and false negates it.
     */
    private boolean[] ascending;
    /**
     * Per key, an optional comparator; a null entry means the Comparable or String fallback in
     * compare().
     */
    private Comparator[] elementcomparator;

    // construction and property handling

    /**
    Creates a Comparator without predefined compare keys
    (an array of size 0 is internally allocated)
     */
    public MapComparator() {
        // Only compkey is set here, so with no keys compare() never touches the other two arrays
        // and always returns 0.
        compkey = new Object[0];
    }

    /**
    Creates a Comparator for a single attribute for a given
    hashkey; a List is taken as a list of compare constraints
     */
    public MapComparator(Object compkeyx) {
        this();
        setCompareKey(compkeyx);
    }

    /**
    Creates a Comparator for a single attribute for a given
    hashkey and sort order
     */
    public MapComparator(Object compkeyx, boolean ascendingx) {
        this();
        setCompareKey(compkeyx, ascendingx);
    }

    /**
    Creates a Comparator for a single attribute for a given
    hashkey and elementcomparator
     */
    public MapComparator(Object compkeyx, Comparator elementcomparatorx) {
        this();
        setCompareKey(compkeyx, elementcomparatorx);
    }

    /**
    Creates a Comparator for a single attribute for a given
    hashkey, the given sort order, and elementcomparator
     */
    public MapComparator(Object compkeyx, boolean ascendingx, Comparator elementcomparatorx) {
        this();
        setCompareKey(compkeyx, ascendingx, elementcomparatorx);
    }

    /**
    Creates a comparator for several compare keys, all ascending.
     */
    public MapComparator(Object[] compkeyx) {
        this();
        setCompareKeys(compkeyx);
    }

    /**
    Creates a comparator for several compare keys with the given sort orders.
     */
    public MapComparator(Object[] compkeyx, boolean[] ascendingx) {
        this();
        setCompareKeys(compkeyx, ascendingx);
    }

    /**
    Creates a comparator for several compare keys with the given element
    comparators, all ascending.
     */
    public MapComparator(Object[] compkeyx, Comparator[] elementcomparatorx) {
        this();
        setCompareKeys(compkeyx, elementcomparatorx);
    }

    /**
    Creates a comparator for several compare keys with the given sort orders
    and element comparators.
     */
    public MapComparator(Object[] compkeyx, boolean[] ascendingx, Comparator[] elementcomparatorx) {
        this();
        setCompareKeys(compkeyx, ascendingx, elementcomparatorx);
    }

    /**
    Creates a comparator from a List of Maps with special constraints.<br>
    Each Map here must contain a "KEY", "COMPARATOR" (which may be null,
    indicating that Comparable is to be used)
    and a "ASCENDING" (if missing the default
    is "true"/ascending)
     */
    public MapComparator(List compkeyx) {
        // Does not chain to this(), because setCompareConstraints allocates all three arrays
        // itself.
        setCompareConstraints(compkeyx);
    }

    /**
    Changes the comparator for the Objects
    hashed to the given compkey. Setting the comparator to null
    will cause element comparison by the Comparable interface
    (which has an internal exception handler)
     */
    public void setCompareKey(Object compkeyx, boolean ascendingx, Comparator elementcomparatorx) {
        if (compkeyx == null) {
            throw new NullPointerException("Compare key is null!");
        }
        // Replaces any earlier multi-key setup with one-element arrays, so all three arrays keep
        // the same length.
        compkey = new Object[]{compkeyx};
        ascending = new boolean[]{ascendingx};
        elementcomparator = new Comparator[]{elementcomparatorx};
    }

    /**
    Changes the comparator for the Objects
    hashed to the given compkey. Setting the comparator to null
    will cause element comparison by the Comparable interface
    (which has an internal exception handler)
     */
    public void setCompareKey(Object compkeyx, boolean ascendingx) {
        setCompareKey(compkeyx, ascendingx, null);
    }

    /**
    Changes the comparator for the Objects
    hashed to the given compkey. Setting the comparator to null
    will cause element comparison by the Comparable interface
    (which has an internal exception handler)
     */
    public void setCompareKey(Object compkeyx, Comparator elementcomparatorx) {
        setCompareKey(compkeyx, true, elementcomparatorx);
    }

    /**
    Changes the comparator for the Objects
    hashed to the given compkey. Setting the comparator to null
    will cause element comparison by the Comparable interface
    (which has an internal exception handler)
     */
    public void setCompareKey(Object compkeyx) {
        // A List argument is read as a list of constraint Maps, not as a single key, so a List can
        // never itself serve as a lookup key through this method.
        if (compkeyx instanceof List) {
            setCompareConstraints((List) compkeyx);
        } else {
            setCompareKey(compkeyx, true, null);
        }
    }

    /**
    Sets up the Comparator by means of ordered compare keys, an accompanying
    ordered boolean as indiucation if they have to be treated ascending and
    a list of comparators whcih in turn will deliver the result
     */
    public void setCompareKeys(Object[] compkeyx, boolean[] ascendingx, Comparator[] elementcomparatorx) {
        if (compkeyx == null) {
            throw new NullPointerException("Compare key array is null!");
        }
        // Null keys are rejected before the length check, so a null element is reported with its
        // position.
        for (int i = 0; i < compkeyx.length; i++) {
            if (compkeyx[i] == null) {
                throw new NullPointerException("Compare key at position " + i + " is null");
            }
        }
        if (compkeyx.length < 1) {
            throw new IllegalStateException("Compare keys array length is null");
        }
        // A null ascending array is replaced by a fresh all-true array of matching length, which
        // is how the overloads without sort orders get ascending order.
        if (ascendingx == null) {
            ascendingx = new boolean[compkeyx.length];
            for (int i = 0; i < ascendingx.length; i++) {
                ascendingx[i] = true;
            }
        }
        if (elementcomparatorx.length != compkeyx.length) {
            throw new IllegalStateException("Compare keys (" + compkeyx.length
                    + ") and comparators (" + elementcomparatorx.length
                    + ") array must be of same length");
        }
        if (ascendingx.length != compkeyx.length) {
            throw new IllegalStateException("Ascending flags (" + ascendingx.length
                    + ") and compare keys (" + compkeyx.length
                    + ") array must be of same length");
        }
        // The caller's arrays are kept by reference, so later writes into them change how this
        // comparator sorts.
        compkey = compkeyx;
        ascending = ascendingx;
        elementcomparator = elementcomparatorx;
    }

    /**
    Sets up the Comparator by means of ordered compare keys and a list of
    comparators which in turn will deliver the result. All keys will be treated
    ascending
     */
    public void setCompareKeys(Object[] compkeyx, Comparator[] elementcomparatorx) {
        setCompareKeys(compkeyx, null, elementcomparatorx);
    }

    /**
    Sets up the Comparator by means of ordered compare keys and their sort
    orders. No element comparators are provided, so the values are compared
    as Comparables or by their String form
     */
    public void setCompareKeys(Object[] compkeyx, boolean[] ascendingx) {
        // A new all-null Comparator array means every key falls back to Comparable or String
        // comparison.
        setCompareKeys(compkeyx, ascendingx, new Comparator[compkeyx.length]);
    }

    /**
    Sets up the Comparator by means of ordered compare keys. No element
    comparators are provided, so the values are compared as Comparables or
    by their String form; all keys are taken as ascending
     */
    public void setCompareKeys(Object[] compkeyx) {
        setCompareKeys(compkeyx, null, new Comparator[compkeyx.length]);
    }

    /**
    Changes the comparator for single key Comparators
     */
    public void setElementComparator(Comparator elementcomparatorx) {
        // Only allowed when at most one key is set; the comparator goes into slot 0 of the
        // existing array.
        if (compkey.length > 1) {
            throw new IllegalArgumentException("elementcomparator array must be of same length as key array");
        }
        elementcomparator[0] = elementcomparatorx;
    }

    /**
    Changes the comparator for the Objects
    hashed to the corresponding compkey entry.
    The Comparator array may contain null entries without any adverse effect.
     */
    public void setElementComparators(Comparator[] elementcomparatorx) {
        if (elementcomparatorx.length != compkey.length) {
            throw new IllegalStateException("Compare keys (" + compkey.length
                    + ") and comparators (" + elementcomparatorx.length
                    + ") array must be of same length");
        }
        elementcomparator = elementcomparatorx;
    }

    /**
    Sets up the Comparator by means of ordered compare keys.<br>
    Each Map here must contain a "KEY", "COMPARATOR" (which may be null,
    indicating that Comparable is to be used) and a "ASCENDING" (if missing the default
    is "true"/ascending)
     */
    public void setCompareConstraints(List compkeyx) {
        // Unlike setCompareKeys, an empty list is accepted and yields zero-length arrays, so
        // compare() then returns 0 for all pairs.
        int l = compkeyx.size();
        compkey = new Object[l];
        ascending = new boolean[l];
        elementcomparator = new Comparator[l];
        int i = 0;

        Map m;

        for (Iterator it = compkeyx.iterator(); it.hasNext(); i++) {
            m = (Map) it.next();
            compkey[i] = m.get("KEY");
            if (compkey[i] == null) {
                throw new NullPointerException("Compare key at position " + i + " is null");
            }
            // A present "ASCENDING" entry must hold a Boolean; only an absent entry defaults to
            // ascending.
            ascending[i] = m.containsKey("ASCENDING") ? ((Boolean) m.get("ASCENDING")).booleanValue() : true;
            // A missing "COMPARATOR" entry yields null, which selects the Comparable or String
            // fallback.
            elementcomparator[i] = (Comparator) m.get("COMPARATOR");
        }
    }

    // actual compare operations

    /**
     * compare() method for this comparator,
     * examines the elements of the two maps for the
     * keys of the constructor.<br>
     * The keys are compared in order; the first result
     * that is not 0 is returned, negated if the key is
     * sorted descending.
     * Note that null objects are interpreted lowest.
     *
     * @param o1 The first Object implementing Map to be compared
     * @param o2 The second Object implementing Map
     * @return The result of the tests: see Comparator specs
     */
    public int compare(Object o1, Object o2) {
        Map m1 = (Map) o1;
        Map m2 = (Map) o2;
        int retval = 0;

        Object co1, co2; // container for comparison objects

        // Keys are tried in order, and a later key only matters when all earlier keys gave 0.
        for (int i = 0; i < compkey.length; i++) {
            co1 = m1.get(compkey[i]);
            co2 = m2.get(compkey[i]);

            // Check "object greater", "object lower" and "object equal" cases
            if (co1 == null && co2 == null) {
                // Two missing or null values count as equal, so the loop moves on to the next key.
                retval = 0;
            } else if (co1 == null) {
                // A null value ranks below any non-null one before the descending flip, so for a
                // descending key nulls come last.
                retval = -1; // I see an objet you do not
            } else if (co2 == null) {
                retval = 1; // I see an objet you do not
            } else if (elementcomparator[i] != null) {
                retval = elementcomparator[i].compare(co1, co2);
            } else if (co1 instanceof Comparable) {
                try {
                    retval = ((Comparable) co1).compareTo(co2);
                } catch (ClassCastException cce) // objects may be different types
                {
                    // Mixed types such as Integer 10 and String "9" make compareTo throw;
                    // comparing "10" with "9" as Strings then gives a negative result, because '1'
                    // sorts before '9'.
                    retval = co1.toString().compareTo(co2.toString());
                }
            } else {
                retval = co1.toString().compareTo(co2.toString());
            }

            if (retval != 0) {
                // For a descending key an element result of 3 is returned as -3; the first nonzero
                // result ends the comparison.
                return ascending[i] ? retval : -retval;
            }
        }
        // Reached only when every key compared equal, so this is 0.
        return retval;
    }

    /**
     * Test if an object will equal this Comparator
     *
     * @return True if the object is a MapComparator with same
     * configuration, false ifitis not.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MapComparator)) {
            return false;
        }
        MapComparator other = (MapComparator) o;

        // Different key counts can never match, which also protects the index loop below from
        // running past the other arrays.
        if (other.compkey.length != compkey.length) {
            return false;
        }

        for (int i = 0; i < compkey.length; i++) {
            // Keys must be equal by equals(), the ascending flags must agree, and the comparators
            // must either both be null or be equal by equals().
            if (!other.compkey[i].equals(compkey[i]) || other.ascending[i] ^ ascending[i] || (other.elementcomparator[i] == null) ^ (elementcomparator[i] == null) || (elementcomparator[i] != null && !elementcomparator[i].equals(other.elementcomparator[i]))) {
                return false;
            }
        }

        return true;
    }
}
