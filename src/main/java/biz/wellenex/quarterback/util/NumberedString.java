/*
 * Holds a numeric key, a display name and an optional secondary number, and offers equality,
 * ordering and list lookups over them. equals() needs all three values to match, while compareTo
 * orders by name or by nr. The static helpers scan a List for the first element with a given nr.
 */
package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * The NumberedString class allows in a transparent manner to have
 * Strings associated with surrogate keys to avoid name key problems
 * while using real programmer named values. An alternative number
 * can be added.<br>
 * equals() checks for ALL 2+1 heldvalues equal, so a NS is equal to another
 * with same nr and Name and addnr. compareTo() allows by additional arg(bool)
 * to control whether the name or surrogateid has to be used for comparing.
 * Name is default.<br>
 * Note that names and numerical surrogates are not checked against each
 * other; if equality is needed this should be done for both!<br>
 */
public class NumberedString implements Serializable {

    /**
     * surrogateid, nr, id (Short name of this)
     */
    public int nr;
    /**
     * "Long name/Strings of this surrogateid
     */
    public String name;
    /**
     * Secondary surrogateid for this NN:1 relationatop
     */
    public int addnr;

    /**
     *Creates a full-set NumberedString
     */
    public NumberedString(int nr, String name, int addnr) {
        // The name is stored unchecked, so a null name is possible here and through the public
        // field, even though setName rejects it.
        this.nr = nr;
        this.name = name;
        this.addnr = addnr;
    }

    /**
     *Creates a minimal NumberedString, the secondary surrogate is defaulted to -1
     */
    public NumberedString(int nr, String name) {
        // -1 marks "no secondary number"; toString omits addnr when it has this value.
        this(nr, name, -1);
    }

    /**
     * gets the (integer) surrogateid from this object
     * Note that your datastructures shall hold this always bijective - one ID => one String!
     */
    public int getNr() {
        return nr;
    }

    /**
     * Sets the string name of this object
     */
    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("Null name not allowed in NumberedString");
        }
        this.name = name;
    }

    /**
     * gets the string name of this object
     */
    public String getName() {
        return name;
    }

    /**
     * gets the secondary (integer) surrogateid from this object
     * Note that this may be different than the contents of getNr()!
     */
    public int getAddnr() {
        return addnr;
    }

    public boolean equals(Object o) {
        if (!(o instanceof NumberedString)) {
            return false;
        }
        NumberedString other = (NumberedString) o;
        // Rejects a pair where exactly one name is null, so the expression below only calls
        // equals() when both names are non-null.
        if ((other.name == null) ^ (name == null)) {
            return false;
        }

        return other.nr == nr
                && (other.name == null && name == null || other.name.equals(name))
                && other.addnr == addnr;
    }

    public int hashCode() {
        return (nr * 31 + addnr) * 31 + (name == null ? 0 : name.hashCode());
    }

/**
 * gets a comparison based on same class and then either nr or name compartions.
 * Objects of other classes are taken as smaller.
 */
    public int compareTo(Object o, boolean byname) {
        try {
            NumberedString other = (NumberedString) o;
            // By name this is String order; otherwise it is the sign of the nr difference, so nr 3
            // against nr 5 gives -2.
            return byname ? name.compareTo(other.name) : nr - other.nr;
        } catch (ClassCastException cce) {
            // Any non-NumberedString argument ranks below this object.
            return 1; // others are smaller
        }
    }

    public int compareTo(Object o) {
        // Name order is the default.
        return compareTo(o, true);
    }

    public String toString() {
        // nr 3, name "abc" and addnr 7 render as "(NumberedString: 3: abc (7))"; with addnr -1 the
        // result is "(NumberedString: 3: abc)".
        String retval = "(NumberedString: " + nr + ": " + name;
        if (addnr != -1) {
            retval += " (" + addnr + ")";
        }
        return retval + ")";
    }

    /**
     * Linear scan that returns the first element with the given nr, or null if there is none;
     * every element must be a NumberedString or the cast throws.
     */
    public static NumberedString getNSfromListbyNSIdx(List v, int nsidx) {
        for (int i = 0; i < v.size(); i++) {
            NumberedString ns = (NumberedString) v.get(i);
            if (ns.getNr() == nsidx) {
                return ns;
            }
        }
        return null;
    }
/**
 * Tests whether a List contains a NS that has the (main) numeric surrogate
 * as given
 */
    public static boolean vectorContainsNS(List v, int nsidx) {
        // Same result as listContainsNS, which does the work.
        return listContainsNS(v, nsidx);
    }
/**
 * Tests whether a List contains a NS that has the (main) numeric surrogate
 * as given
 */
    public static boolean listContainsNS(List v, int nsidx) {
        Object o;
        for (Iterator it = v.iterator(); it.hasNext();) {
            o = it.next();
            // Elements of other types are skipped rather than cast, so mixed lists are allowed
            // here.
            if (o instanceof NumberedString && ((NumberedString) o).getNr() == nsidx) {
                return true;
            }
        }
        return false;
    }
}
