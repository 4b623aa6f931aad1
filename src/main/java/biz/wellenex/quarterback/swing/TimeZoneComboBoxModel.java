/*
 * Fills a combo box model with every available time zone ID, sorted alphabetically, optionally
 * preceded by a localized "unselected" entry at index 0. The lookup methods map between list
 * indices, IDs and TimeZone objects, using index 0 as the result for null, empty or unknown input.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.DefaultComboBoxModel;

public class TimeZoneComboBoxModel extends DefaultComboBoxModel {

    private ResourceBundle rb = RB.getBundle(this);
    private boolean withunselected;

    public TimeZoneComboBoxModel(boolean withunselectedx) {
        withunselected = withunselectedx;
        initEntries();
    }

    public TimeZoneComboBoxModel() {
        this(false);
    }

    private void initEntries() {
        removeAllElements();
        if (withunselected) {
            addElement(
                    RB.getString(
                            rb,
                            "element.unselected"));
        }

        String[] timezones = TimeZone.getAvailableIDs();
        Arrays.sort(timezones);
        for (int i = 0;
                i < timezones.length;
                i++) {
            addElement(timezones[i]);
        }
    }

    public int timeZoneToIndex(TimeZone tz) {
        if (tz == null) {
            return 0;
        }

        return timeZoneIDToIndex(tz.getID());
    }

    /**
     * Search for the TimeZoneID in the model.
     *
     * @return index of id or 0, if not found, 0 for empty.
     */
    public int timeZoneIDToIndex(String id) {
        if (id == null || id.length() == 0) {
            return 0;
        }

        // Starts past the placeholder entry so that an ID equal to its text cannot match it.
        for (int i = 0
                    + (withunselected ? 1 : 0);
                    i < getSize();
                    i++) {
            if (id.equals((String)getElementAt(i))) {
                return i;
            }
        }

        // Without the placeholder, index 0 is the first sorted zone, so an unknown ID selects that
        // zone.
        return 0;
    }

    public TimeZone indexToTimeZone(int index) {
        // Only the placeholder index yields null; any other index is resolved through its ID
        // string.
        if (index == 0 && withunselected) {
            return null;
        }

        return TimeZone.getTimeZone(
                (String)getElementAt(index));
    }

    /**
     * "" for index 0, if withunselected, otherwise the id at index.
     */
    public String indexToTimeZoneID(int index) {
        return index == 0 && withunselected
                ? ""
                : (String)getElementAt(index);
    }
}
