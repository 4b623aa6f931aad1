/*
 * Serves a ResourceBundle from a Map handed in at construction, together with a fixed Locale. The
 * Map is kept by reference, so later changes to it show up in the bundle's keys and lookups.
 */
package biz.wellenex.quarterback.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * MapResourceBundle is a ResourceBundle-implementation which uses a supplied
 * Map as base, i.e. the keySet() iterator is used to derive the keys
 * and the map method get() is used to get the objects.
 * The Locale is given at construction and returned by getLocale().
 */
public class MapResourceBundle extends ResourceBundle {

    private Locale mylocale;
    private Map mymap;

    /**
     * Constructs a ResourceBundle with a given Locale and a map as base.
     *
     * @param locale The Locale of this ResourceBundle
     * @param map The Map to be used to fetch values
     */
    public MapResourceBundle(Locale locale, Map map) {
        mylocale = locale;
        mymap = map;
    }

    /**
     * Gets the locale of this ResourceBundle
     *
     * @return The locale of the ResourceBundle
     */
    public Locale getLocale() {
        return mylocale;
    }

    /**
     * Gets the keys of the map as Enumeration
     *
     * @return An Enumeration containing all the String keys of the map
     * @see java.util.ResourceBundle
     */
    public Enumeration getKeys() {
        // The Map's key-set iterator is handed to IteratorEnumeration, which provides the
        // Enumeration that ResourceBundle requires.
        return new IteratorEnumeration(mymap.keySet().iterator());
    }

    /**
     * handleGetObject() does the real work of this class;
     * it is called via getObject() to fetch the values to the keys.
     * So if a key was not there or the value is null, it simply
     * returns a null.
     *
     * @param key The key to be searched for
     * @return The object fetched for the given value.
     * @see java.util.ResourceBundle
     */
    protected Object handleGetObject(String key) {
        // A null here makes ResourceBundle.getObject look in the parent bundle and, failing that,
        // throw MissingResourceException.
        return mymap.get(key); // that easy
    }
}
