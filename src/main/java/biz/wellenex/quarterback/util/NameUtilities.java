/*
 * Builds display strings from name parts: a person's name and prename in either order, or a street
 * with its number. Null parts are read as empty, and separators are added only between two
 * non-empty parts.
 */
package biz.wellenex.quarterback.util;

import java.util.Locale;

/**
 * NameUtilities is a class for assisting programmers handling various name
 * conventions in Quaterback. This class may definitely be expanded!
 */
public final class NameUtilities {

    /*
     * NAMETYPES
     */
    public static final int ORDEREDBYNAME = 1;
    /**
     * Any type value other than ORDEREDBYNAME is handled in prename-first order.
     */
    public static final int ORDEREDBYPRENAME = 2;

    /**
     * No instances
     */
    private NameUtilities() {
    }

    /**
     * Combines two names of the Person. Null Strings are accepted for
     * the sake of simplicity and treated as empty.
     *
     * @param type ORDEREDBYNAME or ORDEREDBYPRENAME
     * @param loc Locale for name combination
     * @param name The name
     * @param prename The prename (optional) null is tolerated here
     * @return The combined compound like "Smith, Charles" or "Charles Smith"
     */
    public static String combineNameAndPrename(int type, Locale loc, String name, String prename) {
        if (name == null) {
            name = "";
        }
        if (prename == null) {
            prename = "";
        }
        // With name "X" and prename "Y", ORDEREDBYNAME yields "X, Y" and any other type yields "Y
        // X"; if either part is empty, no separator is added and only the other part is returned.
        StringBuffer sb = new StringBuffer(type == ORDEREDBYNAME ? name : prename);
        if (name.length() > 0 && prename.length() > 0) {
            sb.append(type == ORDEREDBYNAME ? ", " : " ");
        }
        sb.append(type == ORDEREDBYNAME ? prename : name);
        return sb.toString();
    }

    /**
     * Short method using the default locale.
     *
     * @param type ORDEREDBYNAME or ORDEREDBYPRENAME
     * @param name The name
     * @param prename The prename (optional) null is tolerated here
     * @return The combined compound like "Smith, Charles" or "Charles Smith"
     */
    public static String combineNameAndPrename(int type, String name, String prename) {
        return combineNameAndPrename(type, Locale.getDefault(), name, prename);
    }

    /**
     * Combines street and street number. Null is tolerated for both
     * and treated as empty.
     * We currenty not make language differences.
     * @param loc Locale for name combination.
     * @param street The (rudimentary) street, can be JUST the street name!
     * @param streetnumber streetnumber number including extras like "A", empty is allowed!
     */
    public static String combineStreetAndStreetNumber(Locale loc, String street, String streetnumber) {
        // Street "Main St" with number "12A" gives "Main St 12A"; a null or empty number leaves
        // just the street.
        StringBuffer sb = new StringBuffer(street != null ? street : "");
        if (streetnumber != null && streetnumber.length() > 0) {
            sb.append(" ").append(streetnumber);
        }
        return sb.toString();
    }
}
