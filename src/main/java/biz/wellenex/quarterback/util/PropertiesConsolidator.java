/*
 * Packs several Properties into one by prefixing each key with a group name and a dot, and splits
 * such a compound back into per-prefix Properties. The merge overloads all end in merge(String,
 * Properties, Properties) and add to a target they return; the divide overloads end in divide(Set,
 * Properties), and extract picks one group from it. A key survives the round trip only if its
 * prefix contains no dot, because divide splits at the first dot.
 */
package biz.wellenex.quarterback.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * PropertieConsildator merge multiple Properties with different names into
 * one single Properties. Later one can be divided into one property object
 * with the previous name and then again its contents are those of the former
 * object.
 * <br>
 * This class is designed to put all single file properties into one properties
 * to reduce the number of files.
 */
public final class PropertiesConsolidator {

    /**
     * No instances
     */
    private PropertiesConsolidator() {
    }

    /**
     * The merge adds several properties objects together.
     * @param source Map of prefixes to the Properties to be merged under them.
     * @param target The target property is extended by the new properties.
     * @return The final Properties
     */
    public static Properties merge(Map source, Properties target) {
        // Each Map key must be a String prefix and each value a Properties, or the casts below
        // throw; later groups overwrite equal compound keys from earlier ones.
        for (Iterator it = source.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry me = (Map.Entry) it.next();
            // The inner merge returns the same target it was given, so reassigning keeps one
            // accumulating object.
            target = merge((String) me.getKey(), (Properties) me.getValue(), target);
        }
        return target;
    }

    /**
     * Merge of a Map of prefixes to property sets into new Properties.
     * @param source Map of prefixes to the Properties to be merged under them.
     * @return The result Properties
     */
    public static Properties merge(Map source) {
        return merge(source, new Properties());
    }

    /**
     * Merge  a property set with a name.
     *
     * @param prefix The prefix to the given source
     * @param source The source to be built on.
     * @param target The target property is extended by the new properties.
     * @return The result Properties
     */
    public static Properties merge(String prefix, Properties source, Properties target) {
        for (Iterator it = source.keySet().iterator(); it.hasNext();) {
            // keySet covers only this table's own entries, not its defaults; prefix "db" with key
            // "url" becomes "db.url".
            String key = (it.next()).toString();
            target.put(prefix + "." + key, source.getProperty(key));
        }
        return target;
    }

    /**
     * Merge of a list of property sets with names.
     * Null entries in the source array are skipped.
     *
     * @param prefix The prefixes to the source array
     * @param source The array of properties each to be merged to the target
     * @param target The target property is extended by the new properties.
     * @return The result Properties
     */
    public static Properties merge(String[] prefix, Properties[] source, Properties target) {
        // The arrays are paired by index, so their lengths must match.
        if (prefix.length != source.length) {
            throw new IllegalStateException("error.prefixandsourcemusthavesamelength");
        }
        for (int i = 0; i < prefix.length; i++) {
            // A null source is skipped, and its prefix then adds nothing.
            if (source[i] != null) {
                merge(prefix[i], source[i], target);
            }
        }
        return target;
    }

    /**
     * Merge of a list of property sets with names;
     * the missing target is created automatically
     * @param prefix The prefixes to the source array
     * @param source The array of properties each to be merged
     * @return The result Properties
     */
    public static Properties merge(String[] prefix, Properties[] source) {
        return merge(prefix, source, new Properties());
    }

    /**
     * Divide a compounded Properties into multiple parts.
     *
     * @param prefixes Set of prefixes where the dot prefix point will be
     * cut away. If it is null or its size is 0 ALL will be taken in.
     * @param compound The compoinded source to be taken apart
     * @return The final Map of Property objects
     */
    public static Map divide(Set prefixes, Properties compound) {
        Map retval = new HashMap();
        for (Iterator it = compound.keySet().iterator(); it.hasNext();) {
            String compoundkey = (it.next()).toString();
            // The split is at the first dot, so "db.pool.size" goes to prefix "db" under key
            // "pool.size"; keys with no dot are ignored.
            int dotpos = compoundkey.indexOf('.');
            if (dotpos < 0) {
                continue; // property not for us
            }
            String currprefix = compoundkey.substring(0, dotpos);
            // A null or empty prefix set accepts every prefix.
            if (prefixes != null && prefixes.size() != 0 && !prefixes.contains(currprefix)) {
                continue; // property prefix not for us
            }
            String newkey = compoundkey.substring(dotpos + 1);
            // Each prefix's Properties is created on first use.
            Properties target = (Properties) retval.get(currprefix);
            if (target == null) {
                target = new Properties();
                retval.put(currprefix, target);
            }
            target.setProperty(newkey, compound.getProperty(compoundkey));
        }
        // every requested prefix gets an entry, even if empty
        if (prefixes != null) {
            // Every requested prefix ends up in the result, with an empty Properties if no key
            // matched.
            for (Iterator it = prefixes.iterator(); it.hasNext();) {
                String key = it.next().toString();
                if (!retval.containsKey(key)) {
                    retval.put(key, new Properties());
                }
            }
        }
        return retval;
    }

    /**
     * Divide a compounded Properties into multiple parts.
     *
     * @param prefix Array of prefixes where the dot prefix point will be
     * cut away. If it is null or empty ALL will be taken in.
     * @param compound The compoinded source to be taken apart
     * @return The final Map of Property objects
     */
    public static Map divide(String[] prefix, Properties compound) {
        // A null array becomes an empty set, which divide treats as "accept all".
        Set prefixes = new HashSet();
        if (prefix != null) {
            for (int i = 0; i < prefix.length; i++) {
                prefixes.add(prefix[i]);
            }
        }
        return divide(prefixes, compound);
    }

    /**
     * Divide a compounded Properties into multiple parts.
     * No selection is done
     *
     * @param compound The compoinded source to be taken apart
     * @return The final Map of Property objects
     */
    public static Map divide(Properties compound) {
        // The cast selects the Set overload, since a bare null would match both the Set and the
        // String[] versions.
        return divide((Set) null, compound);

    }

    /**
     * Simple dedicated fetch of the properties for one prefix out of the compound.
     */
    public static Map extract(String prefix, Properties compound) {
        // Because the requested prefix is always given an entry, this never returns null for a
        // non-null prefix; the value is a Properties typed as Map.
        Map interim = divide(Collections.singleton(prefix), compound);
        return (Map) interim.get(prefix);

    }


}
