package biz.wellenex.quarterback.util;

import java.util.StringTokenizer;

/** helper functions to treat version numbers.
 */
public final class VersionUtilities {
    private VersionUtilities() {
    }


    /** compare versions.
     * The comparison takes this form:<pre>
     * v1 \ v2 | smaller  | equal  | greater
     * --------+----------+--------+---------
     * smaller | smaller  | smaller| smaller
     * equal   | smaller  | equal  | greater
     * greater | greater  | greater| greater
     * </pre>
     * @param v1 first major version
     * @param s1 first minor version
     * @param p1 first patchlevel version
     * @param v2 second major version
     * @param s2 second minor version
     * @param p2 second patchlevel version
     * @return smaller: negative value, equal: 0, greater: positive value
     */
    public static final int compareVersions( int v1, int s1,
                int p1, int v2, int s2, int p2){
        return ( v1 < v2) ? -1 : ( v1 > v2) ? 1 : ( s1 < s2) ? -1 
            : ( s1 > s2) ? 1 : ( p1 < p2) ? -1 : ( p1 > p2) ? 1 : 0 ;
    }

    /** tells whether version 1 is smaller than version 2.
     * @param v1 first major version
     * @param s1 first minor version
     * @param p1 first patchlevel version
     * @param v2 second major version
     * @param s2 second minor version
     * @param p2 second patchlevel version
     * @return <code>true</code> if version 1 is smaller than version 2,
     * <code>false</code> else
     */
    public static final boolean firstLessThanSecond( int v1, int s1,
                int p1, int v2, int s2, int p2){
        return ( compareVersions( v1, s1, p1, v2, s2, p2) < 0) ? true : false;
    }

    /** tells whether version 1 is smaller than or equal to version 2.
     * @param v1 first major version
     * @param s1 first minor version
     * @param p1 first patchlevel version
     * @param v2 second major version
     * @param s2 second minor version
     * @param p2 second patchlevel version
     * @return <code>true</code> if version 1 is smaller than or equal 
     * to version 2, <code>false</code> else
     */
    public static final boolean firstLessThanOrEqualsSecond( int v1, int s1,
                int p1, int v2, int s2, int p2){
        return ( compareVersions( v1, s1, p1, v2, s2, p2) <= 0) 
            ? true : false;
    }


    /** evaluates a version string like "x.y.z".
     * @param v the version string
     * @return an int array containing the Major, Minor, and Patchlevel version
     * contained in v
     */
    private static final int[] evalVersion( String v){
        int[] retval = new int[3];
        int curridx = 0;
        StringTokenizer str = new StringTokenizer( v, ". _");
        while( str.hasMoreTokens() && curridx < 3){
            retval[ curridx++] = Integer.parseInt( str.nextToken());
        }
        while( curridx < 3){
            retval[ curridx++] = 0;
        }


        return retval;
    }

    /** compares two version strings.
     * @param v1 the first version
     * @param v2 the second version
     * @return smaller: negative value, equal: 0, greater: positive value
     * @see #compareVersions(int, int, int, int, int, int)
     */
    public static final int compareVersions( String v1, String v2){

        int[] v1a = evalVersion( v1);
        int[] v2a = evalVersion( v2);
        return compareVersions( v1a[0], v1a[1], v1a[2], v2a[0], v2a[1], 
            v2a[2]);
    }

    /** compares version data.
     * Smaller numbers in front mean that the version is older.
     * If all common numbers are equal, the version with more
     * numbers is the greater one.
     * @param v1 the first version
     * @param v2 the second version
     * @return smaller: negative value, equal: 0, greater: positive value
     * @see #compareVersions(int, int, int, int, int, int)
     */
    public static final int compareVersions( int[] v1, int[] v2){

        int maxi = Math.min( v1.length, v2.length);
        for ( int i = 0; i < maxi; i++){
            int retval = v1[ i] - v2[ i];
            if ( retval != 0){
                return retval;
            }
        }
        return v1.length - v2.length;
    }


    /** tells whether version 1 is smaller than version 2.
     * @param v1 first version, like "0.8.0" 
     * @param v2 second version
     * @return <code>true</code> if version 1 is smaller than version 2,
     * <code>false</code> else
     */
    public static final boolean firstLessThanSecond( String v1, String v2) {

        return ( compareVersions( v1, v2) < 0) ? true : false;
    }

    /** tells whether version 1 is smaller than version 2.
     * @param v1 first version to be compared
     * @param v2 second version to be compared
     * @return <code>true</code> if version 1 is smaller than version 2,
     * <code>false</code> else
     * @see #firstLessThanSecond(int, int, int, int, int, int)
     */
    public static final boolean firstLessThanSecond( int[] v1, int[] v2) {
        return ( compareVersions( v1, v2) < 0) ? true : false;
    }

    /** tells whether version 1 is smaller than or equal to version 2.
     * @param v1 first version, like "0.8.0" 
     * @param v2 second version
     * @return <code>true</code> if version 1 is smaller than or equal 
     * to version 2, <code>false</code> else
     */
    public static final boolean firstLessThanOrEqualsSecond( String v1, 
                    String v2) {

        return ( compareVersions( v1, v2) <= 0) ? true : false;
    }

    /** tells whether version 1 is smaller than or equal to version 2.
     * @param v1 first version to be compared
     * @param v2 second version to be compared
     * @return <code>true</code> if version 1 is smaller than or equal
     * to version 2, <code>false</code> else
     * @see #firstLessThanOrEqualsSecond(int, int, int, int, int, int)
     */
    public static final boolean firstLessThanOrEqualsSecond( int[] v1, int[] v2) {
        return ( compareVersions( v1, v2) <= 0) ? true : false;
    }

}
