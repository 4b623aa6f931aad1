package biz.wellenex.quarterback.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The TableHeaderConfigurationModel
 * represents a selection of the columns of the underlying table
 * model. The available columns are defined by the array of
 * all headers. A configuration is a named subset of
 * all headers.
 *
 * The constructor uses the allheadersx as given with no copy.
 */
public class TableHeaderConfigurationModel {

    // All available headers. That's the reference, which columns
    // exist.
    private String[] allheaders;
    // the value of the last fired property change event, as
    // returned by getCurrentConfiguration().
    private String[] lastfiredconfig;
    private Map lastfiredlockedwidth;
    // the current configuration as a String[] cache.
    private String[] currentconfigasarray;
    // The current configuration as set by the user.
    private java.util.List currentconfig;
    private Map currentlockedwidth;
    // All configurations defined by the user.
    private java.util.List configurations;
    // Each configuration is represented as a Map of:
    // "NAME" => Name (String)
    // "ENTRIES" => List of (String) headers.
    // "LOCKED" => Map of (String) header => (Integer) fixed width

    private PropertyChangeSupport pcs;

    /**
     * The normal constructor.
     *
     * @param allheadersx a array of all headers.
     */
    public TableHeaderConfigurationModel(String[] allheadersx) {

        allheaders = allheadersx;

        currentconfig = new java.util.ArrayList();
        for (int i = 0;
                i < allheaders.length;
                i++) {
            currentconfig.add(allheaders[i]);
        }

        currentlockedwidth  = new HashMap();

        lastfiredconfig = null;
        currentconfigasarray = null;

        configurations = new java.util.ArrayList();

        pcs = new PropertyChangeSupport(this);
    }

    /**
     * Appends the given config collection as a "|" separated
     * string of the indices of the headers.
     * Every header is converted to its index by the cache, headers
     * without an index are skipped.
     * The first value is the number of elements in the config.
     */
    private StringBuffer listToString(
            Collection config,
            Map cache,
            StringBuffer sb)
    {

        sb.append(config.size()).append('|');

        Iterator it = config.iterator();
        while (it.hasNext()) {
            Integer ii = (Integer) cache.get(it.next());
            if (ii != null) {
                sb.append(ii).append('|');
            }
        }

        return sb;
    }

    private StringBuffer mapToString(
            Map config,
            Map cache,
            StringBuffer sb) {

        sb.append(config.size()).append('|');

        Iterator it = config.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            Integer ii = (Integer)cache.get(e.getKey());
            if (ii != null) {
                sb.append(ii)
                    .append('|')
                    .append(e.getValue())
                    .append('|');
            }
        }

        return sb;
    }

    /**
     * Gets this TableHeaderConfigurationModel, that is the
     * allheaders and all configurations to a String, that can be used as
     * a paramter of putConfiguration in another instance of
     * TableHeaderConfigurationModel, that has the identical allheaders.
     * On the first place is a version number.
     *
     * version allheaders currentconfig lockconf configurations
     *
     * The allheaders are delimited by "|":
     *
     * int, "|", allheaders[0], "|", ... , allheaders[int-1], "|".
     *
     * Headers in lists and maps are stored by their index relative
     * to the allheaders.
     *
     * <current-list>,<current-lockmap>,<number>,"|",
     * <name1>,"|",<list1>,"|",<lockmap1>,
     *  ...,
     * <nameN>,"|",<listN>,"|",<lockmapN>
     *
     * list:
     * <count>,"|",<index1>,"|",<index2>,"|",...
     *
     * lockmap:
     * <count>,"|",<index1>,"|",<width1>,"|",<index2>,"|",<width2>,"|",...
     *
     * @return a String representation of this TableHeaderConfigurationModel.
     **/
    public String getConfiguration() {
        StringBuffer sb =  (new StringBuffer("2|"))
                .append(allheaders.length).append('|');
        Map m = new HashMap();
        for (int i = 0;
                i < allheaders.length;
                i++) {
            m.put(
                    allheaders[i],
                    new Integer(i));
            sb.append(allheaders[i]).append('|');
        }

        // ok the allheaders is marked, now the current config is also
        // stored.
        sb = listToString(currentconfig, m, sb);
        mapToString(currentlockedwidth, m, sb);
        sb.append(configurations.size()).append('|');

        Iterator it = configurations.iterator();
        while (it.hasNext()) {
            Map conf = (Map)it.next();
            sb.append((String)conf.get("NAME")).append('|');
            listToString((java.util.List)conf.get("ENTRIES"), m, sb)
                    .append('|');
            sb = mapToString((Map)conf.get("LOCKED"), m, sb);
        }

        return sb.toString();
    }

    private java.util.List stringToList(
            StringTokenizer str,
            Map cache,
            Set allheaderset) {

        java.util.List target = new ArrayList();

        int j = Integer.parseInt(str.nextToken());
        while (j > 0) {
            String ee = (String)cache.get(new Integer(str.nextToken()));
            if (ee != null && allheaderset.contains(ee)) {
                target.add(ee);
            }
            --j;
        }

        return target;
    }

    private Map stringToMap(
            StringTokenizer str,
            Map cache,
            Set allheaderset) {

        Map target = new HashMap();

        // each entry consists of an index and a width
        int j = Integer.parseInt(str.nextToken());
        while (j > 0) {
            String ee = (String)cache.get(new Integer(str.nextToken()));
            Integer value = new Integer(str.nextToken());
            if (ee != null && allheaderset.contains(ee)) {
                target.put(ee, value);
            }
            --j;
        }

        return target;
    }

    /**
     * Sets the configuration, that is the current list and configurations.
     *
     * Headers, that are not in allheaders are ignored!
     *
     * Please see the shape of such a String by the description of
     * getConfiguration().
     *
     * @param s the String, that represents a allheaders and configurations
     * combination.
     * @exception IllegalStateException if the version of the String
     * is unknown.
     **/
    public void putConfiguration(String s) {
        Set allheaderset = new HashSet(Arrays.asList(allheaders));

        StringTokenizer str = new StringTokenizer(s, "|");

        int version = Integer.parseInt(str.nextToken());
        if (version < 1 || version > 2) {
            throw new IllegalStateException("error.unknownversion");
        }
        boolean withlocked = version == 2;

        // Here we just have to read the allheaders again,
        // and then set the current configuration and the other
        // configurations.
        {
            Map m = new HashMap();

            int elemcount = Integer.parseInt(str.nextToken());
            int i = 0;
            while (i < elemcount) {
                m.put(new Integer(i), str.nextToken());
                ++i;
            }

            currentconfig = stringToList(str, m, allheaderset);
            currentlockedwidth = withlocked
                    ? stringToMap(str, m, allheaderset)
                    : new HashMap();

            // Now all the configurations.
            configurations.clear();

            i = Integer.parseInt(str.nextToken());
            Map conf;
            while (i > 0) {
                conf = new HashMap();

                conf.put("NAME", str.nextToken());

                conf.put("ENTRIES", stringToList(str, m, allheaderset));
                conf.put("LOCKED", withlocked
                        ? stringToMap(str, m, allheaderset)
                        : new HashMap());

                configurations.add(conf);
                --i;
            }
        }

        fireCurrentConfiguration();
    }

    /**
     * Moves a column of the current configuration from
     * sourcecolumn to targetcolumn.
     */
    public void moveCurrentColumn(
            int sourcecolumn,
            int targetcolumn) {

        currentconfig.add(targetcolumn,
                currentconfig.remove(sourcecolumn));

        fireCurrentConfiguration();
    }

    public void setInCurrentConfig(
            String columnname,
            boolean selected) {

        if (selected && !currentconfig.contains(columnname)) {

            int indexinall = Arrays.asList(allheaders).indexOf(columnname);
            if (indexinall < 0) {
                return;
            }

            int preceedingincurrent = -1;

            // insert behind the nearest preceding header, that is shown
            while (--indexinall >= 0 && preceedingincurrent < 0) {
                preceedingincurrent =
                        currentconfig.indexOf(allheaders[indexinall]);
            }

            currentconfig.add(preceedingincurrent + 1, columnname);
        } else {
            if (!selected
            && currentconfig.contains(columnname)
            && currentconfig.size() > 1) {
                currentconfig.remove(columnname);
            } else {
                return;
            }
        }

        fireCurrentConfiguration();
    }

    public void setInCurrentLockedWidth(
            String columnname,
            int width) {

        if (width > -1
        && !currentlockedwidth.keySet().contains(columnname)) {
            currentlockedwidth.put(columnname, new Integer(width));
            fireCurrentLockedWidth();
        } else if (width < 0
        && currentlockedwidth.keySet().contains(columnname)) {
            currentlockedwidth.remove(columnname);
            fireCurrentLockedWidth();
        }
    }

    /**
     * Gives the names of all headers, as given in the constructor.
     * @return a (readonly!) array of all headers.
     **/
    public String[] getAllHeaders() {
        return allheaders;
    }

    /**
     * Gets the currently set list, that is a List of the
     * selected headers.
     *
     * @return the current TableHeaderConfiguration as it is
     * currently set. The returned array is only valid until the
     * next call of getCurrentConfiguration() and may be changed on
     * next calls!
     */
    public String[] getCurrentConfiguration() {

        if (currentconfigasarray == null
        || currentconfigasarray.length != currentconfig.size()) {
            currentconfigasarray = new String[currentconfig.size()];
        }

        int i = 0;
        Iterator it = currentconfig.iterator();
        while (it.hasNext()) {
            currentconfigasarray[i++] = (String)it.next();
        }

        return currentconfigasarray;
    }

    /**
     * Gets the currently set locked widths as a Map
     *  of header names to the widths.
     *
     * @return the current fixed column widths as a read-only
     * Map of the selected headers, that are fixed to a fixed value.
     */
    public Map getCurrentLockedWidth() {
        return Collections.unmodifiableMap(currentlockedwidth);
    }

    /**
     * Gets the current configration as a set of headers.
     *
     * @return the current configuration as a Set.
     */
    public Set getCurrentConfigAsSet() {
        return new HashSet(currentconfig);
    }

    /**
     * Fires a property change event.
     *
     * The property is "currentConfiguration". As the new value an
     * array as returned by getCurrentConfiguration() is set.
     * The old value is a copy of the latest value, that was fired
     * for this event or null, if no value was fired before.
     */
    protected void fireCurrentConfiguration() {
        String[] llfc = lastfiredconfig == null ? null
                : new String[lastfiredconfig.length];
        if (llfc != null) {
            System.arraycopy(
                    lastfiredconfig,
                    0,
                    llfc,
                    0,
                    lastfiredconfig.length);
        }

        lastfiredconfig = getCurrentConfiguration();

        pcs.firePropertyChange(
                "currentConfiguration",
                llfc,
                lastfiredconfig);
    }

    protected void fireCurrentLockedWidth() {
        if ((lastfiredlockedwidth != null)
        && (lastfiredlockedwidth.equals(currentlockedwidth))) {
            return;
        }

        pcs.firePropertyChange(
                "currentLockedWidth",
                lastfiredlockedwidth,
                getCurrentLockedWidth());

        lastfiredlockedwidth = new HashMap(currentlockedwidth);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(
            String prop,
            PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(prop, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(
            String prop,
            PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(prop, listener);
    }
}
