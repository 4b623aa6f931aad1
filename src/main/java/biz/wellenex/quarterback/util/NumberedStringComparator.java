/*
 * Orders NumberedStrings by a field chosen through a mode constant: nr, name, normalised name,
 * addnr, or name with a numeric leading token. compare() switches on the current mode at each
 * call, so changing the mode with setMode changes the order of any collection sorted afterwards.
 * An unknown mode makes every pair compare equal.
 */
package biz.wellenex.quarterback.util;

import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * NumberedStringComparator allows to order NumberedStrings to our needs. Using
 * no arguments, the default compare will be done by
 * number. A setMode() can be used to change the behaviour.<br>
 * Compares generally must return 0 if x==y, &lt;0 for x&lt;y and &gt;0
 * for x&gt;y.
 */
public class NumberedStringComparator implements Comparator {

    /**
     * Constant: Order compare by numeric key
     */
    public static final int BYNR = 1;
    /**
     * Constant: Order compare by string key
     */
    public static final int BYNAME = 2;
    /**
     * Constant: Order compare by normalized key
     * @see DBAbstractor#makeSortString(java.lang.String)
     */
    public static final int BYNORMALNAME = 3;
    /**
     * Constant: Order compare by string key but compare leading number numerically
     */
    public static final int BYNAMEASNUMBER = 4;
    /**
     * Constant: Order compare by Numberedstring addnr
     */
    public static final int BYADDNR = 5;
    /**
     * the chars that are used for separating numbers from other words
     */
    private static final String NUMBERDELIMITERS = " /.),:-_";
    /**
     * One of the BY constants; any other value is stored unchecked and makes compare() return 0.
     */
    private int mode;

    /**
     * Constructor: use a given mode to select what is compared.
     */
    public NumberedStringComparator(int mode) {
        this.mode = mode;
    }

    /**
     * Default constructor: Do use BYNR compare.
     */
    public NumberedStringComparator() {
        this(BYNR);
    }

    /**
     * Set the mode which is to be compared. Unlogical assignments may
     * cause non commutative results!
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
    Get the mode to see what type of sorting this compare is to be used
     */
    public int getMode() {
        return mode;
    }

    /**
     * The compare() method for this comparator
     */
    public int compare(Object o1, Object o2) {
        NumberedString n1 = (NumberedString) o1, n2 = (NumberedString) o2;

        switch (mode) {
            case BYNR:
                // Sign of the nr difference, so nr 2 against nr 9 gives -7.
                return n1.getNr() - n2.getNr();

            case BYNORMALNAME:
                // Both names pass through DBAbstractor.makeSortString, and the two results are
                // compared as Strings.
                return DBAbstractor.makeSortString(n1.getName()).compareTo(DBAbstractor.makeSortString(n2.getName()));

            case BYNAME:
                return n1.getName().compareTo(n2.getName());

            case BYNAMEASNUMBER:
                return compareByNameAsNumber(n1.getName(), n2.getName());

            // addnr is used only when both values are at least 0; for example addnr 4 against
            // addnr 1 gives 3, but addnr 4 against addnr -1 falls back to name order.
            case BYADDNR:
                // by addnr if both have one, else by name
                return (n1.getAddnr() > -1 && n2.getAddnr() > -1)
                        ? n1.getAddnr() - n2.getAddnr()
                        : n1.getName().compareTo(n2.getName());

            default:
                break;
        }

        // unknown mode: everything is equal
        return 0;
    }

    /**
     * compares two strings by leading numbers. Tokens are defined
     * by the NUMBERDELIMITERS.
     */
    private int compareByNameAsNumber(String s1, String s2) {
        // For "10. Foo" and "9 Bar" the first tokens are "10" and "9", so 10 - 9 > 0 puts "10.
        // Foo" after "9 Bar", where a plain String comparison would put it first.
        StringTokenizer str = new StringTokenizer(s1, NUMBERDELIMITERS);
        String n1 = str.hasMoreTokens() ? str.nextToken() : ""; // get first token
        str = new StringTokenizer(s2, NUMBERDELIMITERS);
        String n2 = str.hasMoreTokens() ? str.nextToken() : ""; // get first token

        int i1 = 0, i2 = 0;
        try {
            // A first token that is not an integer counts as 0, so names without a numeric token
            // all group together.
            i1 = Integer.parseInt(n1);
        } catch (NumberFormatException nfe) {
        }
        try {
            i2 = Integer.parseInt(n2);
        } catch (NumberFormatException nfe) {
        }
        // When the numbers match, the text after each first token decides, as in comparing ". a"
        // with ". b"; when that matches too, the first tokens themselves, as for two plain names.
        int rest = s1.substring(n1.length()).compareTo(s2.substring(n2.length()));
        return i1 != i2 ? i1 - i2 : (rest != 0 ? rest : n1.compareTo(n2));
    }

    /**
     * Test if an object will equal this Comparator
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NumberedStringComparator)) {
            return false;
        }
        // Instances are equal exactly when their modes match.
        if (mode == ((NumberedStringComparator)o).getMode()) {
            return true;
        }
        return false;
    }
}
