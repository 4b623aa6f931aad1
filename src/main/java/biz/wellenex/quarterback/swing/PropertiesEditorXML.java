/*
 * Builds a Swing form for editing string-valued properties from an XML description and moves
 * values between that form and a Map. A SAX content handler turns each ITEM element into a
 * PropertyControlElement. LINE, LABEL and PAGE elements lay the items out in one scrolling panel
 * or in tabs. setProperties pushes map values into every element's widget and getValues collects
 * them back, in document order. Labels, combo texts and help texts come from a caller's resource
 * bundle layered over the editor's own. One shared HelpTextPresenter writes the help text of the
 * focused widget into the help area. The calls must come in this order: construct, init, then
 * optionally setCustomCombo or setExternalData, then setProperties, and finally getProperties,
 * getMap or fillProperties.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.HierarchicalResourceBundle;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.metal.MetalComboBoxButton;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The panel keeps the help area in its SOUTH region, and init places the built form in CENTER. All
 * inner elements share the rb, prefix, footer and helptextpresenter fields of the enclosing
 * instance.
 */
public class PropertiesEditorXML extends JPanel {

    // placeholder model while the value combo box is refilled
    private final static ComboBoxModel interimcbm = new DefaultComboBoxModel();

    /**
     * Keys offered by a SLAFTHEME item. Each key is shown as the bundle text "slaf.theme." plus
     * the key, and the same array serves as the _KEYS list, so combo index i always maps to
     * slafthemes[i] when loading and storing.
     */
    private final static String[] slafthemes =
            new String[]{"default", "kde", "gtk",
                "shadow",
                "mondrian", "tx", "alien", "clown", "ecologic",
                "sand", "children", "x11"};

    /**
     * Each type code must equal the position of its name in proptypelist, because the
     * PropertyControlElement constructor derives the code with indexOf. An unknown TYPE gives -1,
     * which matches no case, so that item gets no component and the builder skips it.
     */
    private final static int INT = 0;
    private final static int STRING = 1;
    private final static int BOOL = 2;
    private final static int COMBO = 3;
    private final static int FONT = 4;
    private final static int LNF = 5;
    private final static int SLAFTHEME = 6;
    private final static int CUSTOMCOMBO = 7;
    private final static int FILENAME = 8;
    private final static int LOCALE = 9;
    private final static int EXTERNALCOMBO = 10;
    private final static int EXTERNALDOUBLECOMBO = 11;
    private final static int MULTILINE = 12;
    private final static int FLOAT = 13;

    /**
     * The order must match the constants above. For example, TYPE="bool" is upper-cased to "BOOL",
     * found at index 2, and so becomes BOOL.
     */
    private final static List proptypelist = Arrays.asList(new String[]{"INT",
                "STRING", "BOOL", "COMBO",
                "FONT", "LNF", "SLAFTHEME",
                "CUSTOMCOMBO", "FILENAME",
                "LOCALE", "EXTERNALCOMBO",
                "EXTERNALDOUBLECOMBO",
                "MULTILINE", "FLOAT"});

    // used by FONT
    private static String[] fontnames;

    /**
     * A single reader shared by all editors. setXMLParserClass chooses its class, otherwise init
     * creates a default one, and every init replaces its content handler before parsing.
     */
    private static XMLReader xmlreader;

    static {
        // The family names are read once, when the class is loaded. If the graphics classes cannot
        // be loaded, the three logical families are offered instead, so FontChoice always has a
        // non-empty list.
        try {
            fontnames =
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        } catch (NoClassDefFoundError choke) {
            // fall back to the logical font families
            fontnames = new String[]{"Serif", "SansSerif", "Monospaced"};
        }
    }


    /**
     * Both external combo kinds implement this, so setExternalData can refresh every collected box
     * without knowing which kind it is.
     */
    private interface ExternalCombo {

        void checkExternalData(Map externaldata);
    }


    /**
     * One editable property as described by an ITEM element. It creates its widget lazily from the
     * type and converts between the property's string form in a map and the widget state. attribs
     * holds the type-specific XML attributes plus the lists _KEYS, _VALUES and _LOCALES that child
     * elements add.
     */
    private class PropertyControlElement {

        private Component c;
        private int type;
        private String name;
        private String property; // May be different from name.
        private Map attribs;

        public PropertyControlElement(Map startattribs) {
            // TYPE is required: without it, toUpperCase is called on null and construction fails.
            type =
                    proptypelist.indexOf(((String) startattribs.get("TYPE")).toUpperCase());
            name = (String) startattribs.get("NAME");
            property = (String) startattribs.get("PROP");
            if (property == null) {
                property = name;
            }
            // The builder's attribute map is changed in place. After these removals only
            // type-specific attributes remain, such as SIZE, DIRONLY, FILEEXT, KEY, UNSELECTABLE
            // or LINES.
            startattribs.remove("TYPE");
            startattribs.remove("NAME");
            startattribs.remove("PROP");
            attribs = new HashMap();
            if (startattribs != null) {
                attribs.putAll(startattribs);
            }
        }

        // shortcut
        private String getRBString(String addkey) {
            // The key is built from the item name. For example, name "dir" with editor prefix
            // "app" looks up "app.dir.label", and with no prefix it looks up "dir.label".
            return getRBStringWithPrefix(name + "." + addkey);
        }

        /**
         * Keeps two parallel lists in which position i of the combo box stands for _KEYS[i]. The
         * key is the value stored in the map, and the display text is looked up in the bundle with
         * the editor prefix. Both lists are created together on the first call, and duplicate keys
         * are kept as separate entries.
         */
        public void addAlternative(String key, String value) {
            List thekeys = (List) attribs.get("_KEYS");
            List thevalues = (List) attribs.get("_VALUES");
            if (thekeys == null) {
                thekeys = new ArrayList();
                attribs.put("_KEYS", thekeys);
                thevalues = new ArrayList();
                attribs.put("_VALUES", thevalues);
            }
            thekeys.add(key);
            thevalues.add(getRBStringWithPrefix(value));
        }

        /**
         * Joins the parts with underscores and leaves out null or empty parts. For example,
         * ("de","DE",null) gives "de_DE", ("en",null,null) gives "en", and ("en",null,"POSIX")
         * gives "en_POSIX".
         */
        public void addLocale(String language, String country, String variant) {
            List thelocales = (List) attribs.get("_LOCALES");
            if (thelocales == null) {
                thelocales = new ArrayList();
                attribs.put("_LOCALES", thelocales);
            }
            thelocales.add(language
                    + ((country == null || country.length() == 0) ? "" :
                            "_" + country)
                    + ((variant == null || variant.length() == 0) ? "" :
                            "_" + variant));
        }

        /**
         * Replaces any list built from LOCALE children with every locale the runtime reports.
         */
        public void setAllLocales() {
            attribs.put("_LOCALES", Arrays.asList(Locale.getAvailableLocales()));
        }

        /**
         * Only valid for a CUSTOMCOMBO whose combo box already exists; the builder creates it
         * during init. The previous selection is put back after refilling, so it survives if the
         * new content still contains an equal item.
         */
        public void setCustomCombo(List content) {
            JComboBox jcmb = (JComboBox) c;

            Object selecteditem = jcmb.getSelectedItem();
            jcmb.removeAllItems();
            for (Iterator it = content.iterator(); it.hasNext();) {
                jcmb.addItem(it.next());
            }
            if (selecteditem != null) {
                jcmb.setSelectedItem(selecteditem);
            }

        }

        /**
         * A missing attribute, a non-numeric one or a non-String value falls back to the default.
         * For example, SIZE="abc" on an INT item gives 6 columns.
         */
        private int getIntAttrib(String key, int defaultvalue) {
            try {
                return Integer.parseInt((String) attribs.get(key));
            } catch (NullPointerException npe) {
                return defaultvalue;
            } catch (NumberFormatException nfe) {
                return defaultvalue;
            } catch (ClassCastException cce) {
                return defaultvalue;
            }
        }

        /**
         * Only the text "true", in any letter case, yields true. The default is returned only when
         * the stored value is not a String.
         */
        private boolean getBooleanAttrib(String key, boolean defaultvalue) {
            try {
                return Boolean.valueOf((String) attribs.get(key)).booleanValue();
            } catch (NullPointerException npe) {
                return defaultvalue;
            } catch (NumberFormatException nfe) {
                return defaultvalue;
            } catch (ClassCastException cce) {
                return defaultvalue;
            }
        }

        /**
         * Returns the stored attribute as is, and returns the default only when the stored value
         * is not a String.
         */
        private String getStringAttrib(String key, String defaultvalue) {
            try {
                return (String) attribs.get(key);
            } catch (NullPointerException npe) {
                return defaultvalue;
            } catch (NumberFormatException nfe) {
                return defaultvalue;
            } catch (ClassCastException cce) {
                return defaultvalue;
            }
        }

        /**
         * The widget is created on the first call and the same instance is returned afterwards.
         * Each widget's focusable parts are registered with the help presenter under the key
         * name+".help". The default column widths are 6 for INT, 8 for FLOAT and 50 for STRING,
         * FILENAME and MULTILINE.
         */
        public Component getComponent() {
            String helpkey = name + ".help";
            if (c == null) {
                switch (type) {
                    case INT:
                        c = new JTextField(getIntAttrib("SIZE", 6));
                        helptextpresenter.registerTo(c, helpkey);
                        break;
                    case FLOAT:
                        c = new JTextField(getIntAttrib("SIZE", 8));
                        helptextpresenter.registerTo(c, helpkey);
                        break;
                    case STRING:
                        c = new JTextField(getIntAttrib("SIZE", 50));
                        helptextpresenter.registerTo(c, helpkey);
                        break;
                    case BOOL:
                        c = new JCheckBox();
                        helptextpresenter.registerTo(c, helpkey);
                        break;
                    // Needs at least one ALTERNATIVE child, because _VALUES only exists after
                    // addAlternative. The display list is dropped once it is shown, since load and
                    // store only need _KEYS to map an index back to a key.
                    case COMBO:
                        c = new JComboBox();
                        for (Iterator it =
                                ((List) attribs.get("_VALUES")).iterator();
                                it.hasNext();) {
                            ((JComboBox) c).addItem(it.next());
                        }
                        attribs.remove("_VALUES");
                        helptextpresenter.registerTo(getFocusComponentForJComboBox((JComboBox) c),
                                helpkey);
                        break;
                    case CUSTOMCOMBO:
                        c = new JComboBox();
                        helptextpresenter.registerTo(c, helpkey);
                        break;
                    case FONT:
                        c = new FontChoice();
                        ((FontChoice) c).attachHelp(helptextpresenter, helpkey);
                        break;
                    case LNF:
                        // Built with includeempty true, so entry 0 is the "none" entry and storing
                        // it yields "-".
                        c = new LookAndFeelComboBox(rb, true);
                        helptextpresenter.registerTo(getFocusComponentForJComboBox((LookAndFeelComboBox) c),
                                helpkey);
                        break;
                    case SLAFTHEME:
                        c = new JComboBox();
                        for (Iterator it = Arrays.asList(slafthemes).iterator();
                                it.hasNext();) {
                            ((JComboBox) c).addItem(RB.getString(rb,
                                    "slaf.theme." + it.next()));
                        }
                        // Makes load and store of SLAFTHEME work exactly like COMBO, using the
                        // theme array as the key list.
                        attribs.put("_KEYS", Arrays.asList(slafthemes));
                        helptextpresenter.registerTo(getFocusComponentForJComboBox((JComboBox) c),
                                helpkey);
                        break;
                    case FILENAME:
                        // The item's label text also serves as the file chooser's filter
                        // description and approve-button text.
                        c = new FileNameChoice(getIntAttrib("SIZE", 50),
                                getBooleanAttrib("DIRONLY", false),
                                getStringAttrib("FILEEXT", null),
                                getRBString("label"));
                        ((FileNameChoice) c).attachHelp(helptextpresenter,
                                helpkey);
                        break;
                    case LOCALE:
                        // Built from the _LOCALES list, which is removed afterwards, as with
                        // _VALUES for COMBO.
                        c =
                        LocaleSelector.getComboBox((List) attribs.get("_LOCALES"));
                        attribs.remove("_LOCALES");
                        helptextpresenter.registerTo(getFocusComponentForJComboBox((JComboBox) c),
                                helpkey);
                        break;
                    case EXTERNALCOMBO:
                        // KEY names the entry in the map passed to setExternalData that holds this
                        // box's choices. UNSELECTABLE controls whether an "unselected" entry
                        // numbered -1 leads the list.
                        c = new ExternalComboBox(getStringAttrib("KEY", "__"),
                                getBooleanAttrib("UNSELECTABLE", true));
                        ((ExternalComboBox) c).attachHelp(helptextpresenter,
                                helpkey);
                        break;
                    case EXTERNALDOUBLECOMBO:
                        c = new ExternalDoubleComboBox(getStringAttrib("KEY",
                                "__"), getBooleanAttrib("UNSELECTABLE", true));
                        ((ExternalDoubleComboBox) c).attachHelp(helptextpresenter,
                                helpkey);
                        break;
                    case MULTILINE:
                        c = new MultiLineEditor(getIntAttrib("SIZE", 50),
                                getIntAttrib("LINES", 5));
                        ((MultiLineEditor) c).attachHelp(helptextpresenter,
                                helpkey);
                        break;
                }
            }
            // Also registers the outer component. This leaves the presenter's lastkey set to this
            // item's help key, which the builder relies on when it calls setElementTitle right
            // after getComponent.
            if (c != null)
                helptextpresenter.registerTo(c, name + ".help");
            return c;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getProperty() {
            return property;
        }

        /**
         * Reads the raw value of the property. For a Properties map it uses getProperty, so
         * defaults chained into that Properties object are seen too. FONT, the external combos and
         * MULTILINE receive the whole map instead, because they read their own keys.
         */
        public void loadToElement(Map m) {
            String rawvalue;
            if (m instanceof Properties) {
                rawvalue = ((Properties) m).getProperty(property);
            } else {
                rawvalue = (String) m.get(property);
            }
	    // Must run after getComponent, since every branch casts the cached widget c.
	    switch (type) {
                case INT:
                case FLOAT:
                case STRING:
                    ((JTextField) c).setText(rawvalue);
                    ((JTextField) c).setCaretPosition(0);
                    break;
                case BOOL:
                    ((JCheckBox) c).setSelected(new Boolean(rawvalue).booleanValue());
                    break;
                case COMBO:
                case SLAFTHEME:
                    // Looks the raw value up in _KEYS, and an unknown or missing value selects the
                    // first entry. For example, with keys ["a","b"], "b" selects index 1 and "c"
                    // selects index 0.
                    int rawnum = -1;
                    try {
                        rawnum = ((List) attribs.get("_KEYS")).indexOf(rawvalue);
                    } catch (NullPointerException e) {
                    }
                    if (rawnum < 0) {
                        rawnum = 0;
                    }
                    ((JComboBox) c).setSelectedIndex(rawnum);
                    break;
                case FONT:
                    ((FontChoice) c).setData(m, property);
                    break;
                case LNF:
                    ((LookAndFeelComboBox) c).setSelectedLookAndFeel(rawvalue);
                    break;
                case CUSTOMCOMBO:
                case LOCALE:
                    ((JComboBox) c).setSelectedItem(rawvalue);
                    break;
                case FILENAME:
                    ((FileNameChoice) c).setFilename(rawvalue);
                    break;
                case EXTERNALCOMBO:
                    ((ExternalComboBox) c).setData(m, property);
                    break;
                case EXTERNALDOUBLECOMBO:
                    ((ExternalDoubleComboBox) c).setData(m, property);
                    break;
                case MULTILINE:
                    ((MultiLineEditor) c).setData(m, property);
                    break;
            }
        }

        /**
         * Writes the widget state under the property name. Empty INT or FLOAT text leaves any
         * existing entry in the map untouched, while empty STRING text removes the entry. An
         * unparsable number writes nothing and reports on the footer instead.
         */
        public void storeToMap(Map m) {
	    switch (type) {
                case INT:
                    String s = ((JTextField) c).getText();
                    if (s != null && s.length() > 0) {
                        try {
                            // Stores the number in normalised form. For example, "007" is stored
                            // as "7".
                            int x = Integer.parseInt(s);
                            m.put(property, Integer.toString(x));
                        } catch (NumberFormatException ee) {
                            // The message is the "numeric.error" pattern filled with the item's
                            // label. Without a footer the error goes unreported and the entry is
                            // left as it was.
                            if (footer != null) {
                                footer.setText(MF.format(RB.getString(rb,
                                        "numeric.error"),
                                        RB.getString(rb, name + ".label")));
                            }
                            return;
                        }
                    }
                    break;
                case FLOAT:
                    s = ((JTextField) c).getText();
                    if (s != null && s.length() > 0) {
                        try {
                            // Accepts a decimal comma. For example, "3,5" becomes 3.5 and is
                            // stored as "3.5".
                            double x =
                                    Double.parseDouble(s.replace(',', '.'));
                            m.put(property, Double.toString(x));
                        } catch (NumberFormatException ee) {
                            if (footer != null) {
                                footer.setText(MF.format(RB.getString(rb,
                                        "numeric.error"),
                                        RB.getString(rb, name + ".label")));
                            }
                            return;
                        }
                    }
                    break;
                case STRING:
                    s = ((JTextField) c).getText();
                    if (s != null && s.length() > 0) {
                        m.put(property, s);
                    } else {
                        m.remove(property);
                    }
                    break;
                case BOOL:
                    // Always writes "true" or "false", so a BOOL property is present after every
                    // store.
                    m.put(property, new Boolean(((JCheckBox) c).isSelected()).toString());
                    break;
                case COMBO:
                case SLAFTHEME:
                    // Stores the key found at the selected position, not the display text, which
                    // keeps the map independent of the bundle language.
                    m.put(property, ((List) attribs.get("_KEYS")).get(((JComboBox) c).getSelectedIndex()));
                    break;
                case FONT:
                    ((FontChoice) c).getData(m, property);
                    break;
                case LNF:
                    // Stores the class name of the chosen look and feel, or "-" for the none
                    // entry.
                    m.put(property, ((LookAndFeelComboBox) c).getSelectedLookAndFeel());
                    break;
                case CUSTOMCOMBO:
                case LOCALE:
                    // Stores the selected item's text form; with no selection nothing is stored.
                    if (((JComboBox) c).getSelectedItem() != null)
                        m.put(property, ((JComboBox) c).getSelectedItem().toString());
                    break;
                case FILENAME:
                    m.put(property, ((FileNameChoice) c).getFilename());
                    break;
                case EXTERNALCOMBO:
                    ((ExternalComboBox) c).getData(m, property);
                    break;
                case EXTERNALDOUBLECOMBO:
                    ((ExternalDoubleComboBox) c).getData(m, property);
                    break;
                case MULTILINE:
                    ((MultiLineEditor) c).getData(m, property);
                    break;
            }
        }
    }


    /**
     * A combo box whose entries are NumberedStrings supplied at run time through setExternalData;
     * it stores the entry's number rather than its text. origvalue is the number last loaded, and
     * changed records whether the box has fired an action. Number -1 marks the "unselected" entry
     * and -2 marks a placeholder for a loaded value that is not among the entries.
     */
    private class ExternalComboBox extends JPanel
            implements ActionListener, ExternalCombo {

        private JComboBox cbx;
        private NumberedStringComboBoxModel cbm;
        private int origvalue;
        private boolean changed;
        private List externaldatalist;
        private String externaldatakey;
        private boolean withunselected;
        private String helpkey;

        public ExternalComboBox(String datakey, boolean allowunselected) {
            super(new GridLayout(1, 1));
            externaldatakey = datakey;
            externaldatalist = null;
            withunselected = allowunselected;
            add(cbx = new JComboBox(cbm =
                    new NumberedStringComboBoxModel()));
            cbx.addActionListener(this);
            origvalue = -1;
            changed = false;
        }

        /**
         * Rebuilds the list while keeping the current selection, unless forceorig is set or
         * nothing valid was selected, in which case origvalue is chosen. Example: with
         * UNSELECTABLE set, entries (5,A) and (7,B), and origvalue 9, no entry has number 9. A -2
         * placeholder is then appended and selected, so the unknown value stays visible instead of
         * being replaced silently.
         */
        private void fillModel(boolean forceorig) {
            int oldsel = cbm.GUI2NSIdx(cbx.getSelectedIndex());
            cbm.clear();
            if (withunselected) {
                cbm.add(new NumberedString(-1,
                        RB.getString(rb, "cmb.unselected")));
            }
            if (externaldatalist != null && externaldatalist.size() > 0) {
                for (Iterator it = externaldatalist.iterator(); it.hasNext();) {
                    cbm.add((NumberedString) it.next());
                }
            }
            // The list can only be empty when there is neither an unselected entry nor any
            // external data. The box then shows a single disabled placeholder.
            if (cbm.getSize() == 0) {
                cbm.add(new NumberedString(-1,
                        RB.getString(rb, "cmb.unrepresentable")));
                cbx.setSelectedIndex(0);
                cbx.setEnabled(false);
            } else {
                if (oldsel < 0 || forceorig) {
                    oldsel = origvalue;
                }
                int newidx = cbm.NS2GUIIdx(oldsel);
                if (newidx < 0) {
                    cbm.add(new NumberedString(-2,
                            RB.getString(rb, "cmb.unrepresentable")));
                    oldsel = -2;
                    newidx = cbm.NS2GUIIdx(oldsel);
                }
                cbx.setSelectedIndex(newidx);
                cbx.setEnabled(true);
                // The box itself is registered as well as the component chosen in attachHelp, so
                // its help shows whichever of the two gains focus.
                helptextpresenter.registerTo(cbx, helpkey);
            }
        }

        /**
         * Any action event from the box sets this flag. getData then writes the shown selection
         * instead of the loaded value.
         */
        public void actionPerformed(ActionEvent e) {
            changed = true;
        }

        /**
         * Expects a List of NumberedString under externaldatakey. A missing entry leaves only the
         * unselected entry, or the disabled placeholder.
         */
        public void checkExternalData(Map data) {
            externaldatalist = (List) data.get(externaldatakey);
            fillModel(false);
        }

        /**
         * A missing or unparsable value becomes -1. forceorig makes the loaded value win over
         * whatever is currently selected.
         */
        public void setData(Map props, String prefix) {
            origvalue = -1;
            try {
                origvalue =
                        Integer.parseInt((String) props.get(prefix));
            } catch (Exception e) {
            }
            fillModel(true);
        }

        /**
         * A -2 placeholder selection falls back to origvalue, so an unknown loaded value is
         * written back unchanged. A negative result, such as the unselected entry, removes the
         * property. For example, origvalue 9 on the placeholder writes "9", while choosing
         * (-1,unselected) removes the key.
         */
        public Map getData(Map props, String prefix) {
            int thevalue;
            if (changed) {
                thevalue = cbm.GUI2NSIdx(cbx.getSelectedIndex());
                if (thevalue < -1) {
                    thevalue = origvalue;
                }
            } else {
                thevalue = origvalue;
            }
            if (thevalue < 0) {
                props.remove(prefix);
            } else {
                props.put(prefix, Integer.toString(thevalue));
            }
            return props;
        }

        public void attachHelp(HelpTextPresenter presenter, String key) {
            presenter.registerTo(getFocusComponentForJComboBox(cbx),
                    key);
            helpkey = key;
        }

    }


    /**
     * A two-level choice: the first box picks a key entry and the second picks one of the values
     * listed for that key. Both come from setExternalData, and the numbers are stored under
     * prefix+".key" and prefix+".value". origkey and origvalue hold the loaded numbers.
     */
    private class ExternalDoubleComboBox extends JPanel
            implements ActionListener, ExternalCombo {

        private JComboBox keycbx;
        private JComboBox valuecbx;
        private NumberedStringComboBoxModel keycbm;
        private NumberedStringComboBoxModel valuecbm;
        private int origkey;
        private int origvalue;
        private boolean changed;
        private List externalkeys;
        private List externalvalues;
        private String externaldatakey;
        private boolean withunselected;
        private String helpkey;

        public ExternalDoubleComboBox(String datakey, boolean allowunselected) {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            externaldatakey = datakey;
            externalkeys = new ArrayList();
            externalvalues = new ArrayList();
            withunselected = allowunselected;
            add(keycbx = new JComboBox(keycbm =
                    new NumberedStringComboBoxModel()));
            add(valuecbx = new JComboBox(valuecbm =
                    new NumberedStringComboBoxModel()));
            keycbx.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
            keycbx.addActionListener(this);
            valuecbx.addActionListener(this);
            origkey = -1;
            origvalue = -1;
            changed = false;
        }

        /**
         * Follows the same rules as the single box for the key list, including the -2 placeholder
         * for an unknown loaded key. It ends by rebuilding the value list for whichever key is
         * selected.
         */
        private void fillModel(boolean forceorig) {
            int oldkey = keycbm.GUI2NSIdx(keycbx.getSelectedIndex());
            keycbm.clear();
            if (withunselected) {
                keycbm.add(new NumberedString(-1,
                        RB.getString(rb, "cmb.unselected")));
            }
            if (externalkeys != null && externalkeys.size() > 0) {
                for (Iterator it = externalkeys.iterator(); it.hasNext();) {
                    keycbm.add((NumberedString) it.next());
                }
            }
            if (keycbm.getSize() == 0) {
                keycbm.add(new NumberedString(-1, RB.getString(rb,
                        "cmb.unrepresentable")));
                keycbx.setSelectedIndex(0);
                keycbx.setEnabled(false);
            } else {
                if (oldkey < 0 || forceorig) {
                    oldkey = origkey;
                }
                int newidx = keycbm.NS2GUIIdx(oldkey);
                if (newidx < 0) {
                    keycbm.add(new NumberedString(-2,
                            RB.getString(rb, "cmb.unrepresentable")));
                    oldkey = -2;
                    newidx = keycbm.NS2GUIIdx(oldkey);
                }
                keycbx.setSelectedIndex(newidx);
                keycbx.setEnabled(true);
                helptextpresenter.registerTo(keycbx, helpkey);
                fillValues();
            }
        }

        /**
         * The box shows interimcbm while valuecbm is being refilled. A value list is used only
         * when the selected key entry has a number of 0 or more. The lists are indexed by
         * position, shifted by one when an unselected entry leads the key box. The loaded value is
         * preselected only under the loaded key: with origkey 3 and origvalue 12, switching to key
         * 4 selects its first value, and switching back to 3 selects 12 again.
         */
        private void fillValues() {
            valuecbm.clear();
            valuecbx.setModel(interimcbm);

            int keyidx = keycbx.getSelectedIndex();
            int thekey = keycbm.GUI2NSIdx(keyidx);
            if (thekey > -1) {
                List vx = (List) externalvalues.get(keyidx
                        - (withunselected ? 1 : 0));
                if (vx != null && vx.size() > 0) {
                    for (Iterator it = vx.iterator(); it.hasNext();) {
                        valuecbm.add((NumberedString) it.next());
                    }
                    valuecbx.setModel(valuecbm);
                    valuecbx.setEnabled(true);
                    int vidx = (thekey == origkey && origvalue > -1) ?
                            valuecbm.NS2GUIIdx(origvalue) : 0;
                    valuecbx.setSelectedIndex(vidx < 0 ? 0 : vidx);
                    helptextpresenter.registerTo(valuecbx, helpkey);
                    return;
                }
            }
            // With no usable key, or with an empty value list, the value box shows a single
            // disabled "no value" entry numbered -2.
            valuecbm.add(new NumberedString(-2, RB.getString(rb, "cmb.novalue")));
            valuecbx.setModel(valuecbm);
            valuecbx.setSelectedIndex(0);
            valuecbx.setEnabled(false);
        }

        /**
         * The value list follows the key box immediately, so a new key never keeps values
         * belonging to another key.
         */
        public void actionPerformed(ActionEvent e) {
            changed = true;
            if (e.getSource() == keycbx) {
                fillValues();
            }
        }

        /**
         * Expects a flat list that alternates key and value list, such as [k1, L1, k2, L2]. A
         * trailing key without a list is dropped, so [k1, L1, k2] yields only k1. The lists are
         * cleared first, so each call replaces the previous data.
         */
        public void checkExternalData(Map data) {
            externalkeys.clear();
            externalvalues.clear();
            List ed = (List) data.get(externaldatakey);
            if (ed != null) {
                NumberedString ns;
                List vx;
                for (Iterator it = ed.iterator(); it.hasNext();) {
                    ns = (NumberedString) it.next();
                    if (!it.hasNext()) {
                        break;
                    }
                    vx = (List) it.next();
                    externalkeys.add(ns);
                    externalvalues.add(vx);
                }
            }
            fillModel(false);
        }

        /**
         * Both numbers are parsed inside one try. If the key parses but the value does not,
         * origkey keeps its number and origvalue stays -1; if the key fails, the value is not read
         * at all.
         */
        public void setData(Map props, String prefix) {
            origkey = -1;
            origvalue = -1;
            try {
                origkey =
                        Integer.parseInt((String) props.get(prefix + ".key"));
                origvalue =
                        Integer.parseInt((String) props.get(prefix + ".value"));
            } catch (Exception e) {
            }
            fillModel(true);
        }

        /**
         * The key follows the same rules as the single box, and both keys are removed when it is
         * negative. The value written is the number of the entry currently shown in the value box.
         */
        public Map getData(Map props, String prefix) {
            int thevalue;
            if (changed) {
                thevalue = keycbm.GUI2NSIdx(keycbx.getSelectedIndex());
                if (thevalue < -1) {
                    thevalue = origkey;
                }
            } else {
                thevalue = origkey;
            }
            if (thevalue < 0) {
                props.remove(prefix + ".key");
                props.remove(prefix + ".value");
            } else {
                props.put(prefix + ".key", Integer.toString(thevalue));
                props.put(prefix + ".value",
                        Integer.toString(valuecbm.GUI2NSIdx(valuecbx.getSelectedIndex())));
            }
            return props;
        }

        public void attachHelp(HelpTextPresenter presenter, String key) {
            presenter.registerTo(getFocusComponentForJComboBox(keycbx),
                    key);
            presenter.registerTo(getFocusComponentForJComboBox(valuecbx),
                    key);
            helpkey = key;
        }

    }


    // a font choice consisting of a font family combo box and bold and
    // italic toggle buttons
    private class FontChoice extends JPanel implements ActionListener {

        /**
         * family lists the names from fontnames in the same order, so a position in fontnames is
         * also a combo index.
         */
        private JComboBox family;
        private JToggleButton bold, italic;

        public FontChoice() {
            super();
            bold =
                    new JToggleButton(RB.getString(rb, "fontbutton.bold"));
            italic =
                    new JToggleButton(RB.getString(rb, "fontbutton.italic"));

            setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
            family = new JComboBox(fontnames);
            family.addActionListener(this);
            bold.addActionListener(this);
            italic.addActionListener(this);
            add(family);
            add(bold);
            add(italic);
        }

        /**
         * Reads prop+".family", prop+".bold" and prop+".italic". A missing or unknown family
         * selects the first name in the list, and a flag is set only when its text is "true" in
         * any letter case.
         */
        public void setData(Map props, String prefix) {
            String familyname =
                    (String) props.get(prefix + ".family");
            if (familyname == null) {
                familyname = fontnames[0];
            }
            int rawnum = 0;
            for (int j = 0; j < fontnames.length; j++) {
                if (fontnames[j].equals(familyname)) {
                    rawnum = j;
                    break;
                }
            }
            family.setSelectedIndex(rawnum);
            String flagvalue =
                    (String) props.get(prefix + ".bold");
            bold.setSelected(flagvalue != null && new Boolean(flagvalue).booleanValue());

            flagvalue = (String) props.get(prefix + ".italic");
            italic.setSelected(flagvalue != null && new Boolean(flagvalue).booleanValue());
            setInternalFont();
        }

        /**
         * Always writes all three keys, with the flags as "true" or "false".
         */
        public Map getData(Map props, String prefix) {
            props.put(prefix + ".family", family.getSelectedItem().toString());
            props.put(prefix + ".bold", new Boolean(bold.isSelected()).toString());
            props.put(prefix + ".italic", new Boolean(italic.isSelected()).toString());
            return props;
        }

        public void actionPerformed(ActionEvent e) {
            setInternalFont();
        }

        /**
         * Previews the choice by giving the combo and both buttons the chosen family and style at
         * their current size. For example, bold and italic both selected give style Font.BOLD +
         * Font.ITALIC.
         */
        private void setInternalFont() {
            Font oldfont = family.getFont();
            boolean boldsel = bold.isSelected();
            boolean italicsel = italic.isSelected();
            int style =
                    boldsel ? (italicsel ? Font.BOLD + Font.ITALIC : Font.BOLD) :
                    (italicsel ? Font.ITALIC : Font.PLAIN);
            Font newfont =
                    new Font(family.getSelectedItem().toString(), style,
                    oldfont.getSize());
            family.setFont(newfont);
            bold.setFont(newfont);
            italic.setFont(newfont);
        }

        public void attachHelp(HelpTextPresenter presenter, String key) {
            presenter.registerTo(getFocusComponentForJComboBox(family),
                    key);
            presenter.registerTo(bold,
                    key);
            presenter.registerTo(italic,
                    key);
        }

    }


    /**
     * A text field with a "..." button that opens a file chooser. The field's text is the stored
     * value, so paths typed by hand are kept as typed.
     */
    private class FileNameChoice extends JPanel {

        private JTextField namefield;
        private JButton selboxbutton;
        private JFileChooser jfc;
        private String filterdesc;

        public FileNameChoice(int fieldsize, boolean dirsonly, String filterexts,
                String desc) {
            super();
            // A size below 1 falls back to 50 columns.
            namefield = new JTextField(fieldsize < 1 ? 50 : fieldsize);
            selboxbutton = new JButton("...");
            filterdesc = desc == null ? "" : desc;

            setLayout(new BorderLayout());

            add(BorderLayout.CENTER, namefield);
            add(BorderLayout.EAST, selboxbutton);

            jfc = new JFileChooser();
            FileFilter filter = dirsonly ? new PropertiesEditorXML.MyFileFilter(true,
                    filterdesc) :
                    new PropertiesEditorXML.MyFileFilter(filterexts, filterdesc);

            jfc.setFileFilter(filter);
            // Directories stay selectable in both modes. The filter decides which files are
            // listed, and for DIRONLY it lists directories only.
            jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            selboxbutton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The chooser starts from the path currently typed in the field, and approving
                    // replaces the field text with the absolute path chosen.
                    jfc.setCurrentDirectory(new File(namefield.getText()));
                    if (jfc.showDialog(PropertiesEditorXML.this, filterdesc) ==
                            JFileChooser.APPROVE_OPTION) {
                        namefield.setText(jfc.getSelectedFile().getAbsolutePath());
                    }
                }
            });
        }

        public void setFilename(String filename) {
            namefield.setText(filename);
        }

        public String getFilename() {
            return namefield.getText();
        }

        public void attachHelp(HelpTextPresenter presenter, String key) {
            presenter.registerTo(namefield, key);
            presenter.registerTo(selboxbutton, key);
        }

    }


    // selects an installed look and feel by its position in the list
    private static class LookAndFeelComboBox extends JComboBox {

        /**
         * With the empty entry, lafi[i] sits at combo index i+1; otherwise it sits at index i.
         */
        private UIManager.LookAndFeelInfo[] lafi;
        private boolean withempty;

        public LookAndFeelComboBox(ResourceBundle rb, boolean includeempty) {
            super();
            withempty = includeempty;
            lafi = UIManager.getInstalledLookAndFeels();
            // The none entry is added when requested, and also when no look and feel is installed.
            if (withempty || lafi.length == 0) {
                addItem(RB.getString(rb, "lnf.none"));
            }
            for (int i = 0; i < lafi.length; i++) {
                addItem(lafi[i].getName());
            }
        }

        /**
         * Matches by class name. An unknown name selects the none entry if there is one, and
         * otherwise leaves the selection unchanged.
         */
        public void setSelectedLookAndFeel(String lnfclass) {
            for (int i = 0; i < lafi.length; i++) {
                if (lafi[i].getClassName().equals(lnfclass)) {
                    setSelectedIndex(i + (withempty ? 1 : 0));
                    return;
                }
            }
            if (withempty) {
                setSelectedIndex(0);
            }
        }

        /**
         * Maps the index back through the offset. For example, with the empty entry present, index
         * 2 gives lafi[1] and index 0 gives "-".
         */
        public String getSelectedLookAndFeel() {
            if (withempty) {
                int selidx = getSelectedIndex();
                return selidx == 0 ? "-" :
                        lafi[selidx - 1].getClassName();
            } else {
                return lafi[getSelectedIndex()].getClassName();
            }
        }

    }


    private class MultiLineEditor extends JPanel {

        private JTextArea jta;

        public MultiLineEditor(int width, int lines) {
            super(new GridLayout(1, 1));
            // The vertical scroll bar is always shown, and word wrapping keeps long lines inside
            // the given width.
            add(new JScrollPane(jta = new JTextArea(lines, width), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
            jta.setLineWrap(true);
            jta.setWrapStyleWord(true);
        }

        public void setData(Map props, String prefix) {
            String s = (String) props.get(prefix);
            jta.setText(s == null ? "" : s);
            jta.setCaretPosition(0);
        }

        /**
         * Empty text removes the property rather than storing an empty string.
         */
        public Map getData(Map props, String prefix) {
            String s = jta.getText();
            if (s == null || s.length() == 0) {
                props.remove(prefix);
            } else {
                props.put(prefix, s);
            }
            return props;
        }

        public void attachHelp(HelpTextPresenter presenter, String key) {
            presenter.registerTo(jta, key);
        }

    }


    /**
     * Filters file chooser entries by extension and can also be limited to directories.
     * Directories are always accepted so the user can still move through the tree.
     */
    private static class MyFileFilter extends FileFilter {

        private Set allowedexts = null;
        private String description = null;
        private boolean dironly = false;

        public MyFileFilter() {
            super();
        }

        public MyFileFilter(boolean dirsonly) {
            super();
            dironly = dirsonly;
        }

        public MyFileFilter(boolean dirsonly, String descr) {
            super();
            dironly = dirsonly;
            description = descr;
        }

        public MyFileFilter(String exts, String descr) {
            super();
            setExtensions(exts);
            description = descr;
        }

        /**
         * A file passes only when directories are not required and its lower-cased extension is in
         * the set, or when no set is given. For example, with {txt}, "Report.TXT" passes and
         * "notes" does not.
         */
        @Override
        public boolean accept(File f) {
            if (f != null) {
                if (f.isDirectory() ||
                        (f.isFile() && !dironly &&
                        (allowedexts == null || allowedexts.contains(getExtension(f))))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the lower-cased text after the last dot. A dot in first place, as in ".profile",
         * or in last place, as in "a.", yields null, and null never matches a non-null set.
         */
        private String getExtension(File f) {
            if (f != null) {
                String filename = f.getName();
                int i = filename.lastIndexOf('.');
                if (i > 0 && i < filename.length() - 1) {
                    return filename.substring(i + 1).toLowerCase();
                }
            }
            return null;
        }

        /**
         * Null, empty text or "*" allow every extension. Otherwise the extensions are separated by
         * semicolons and lower-cased, so "txt;XML" gives {txt, xml}.
         */
        public void setExtensions(String exts) {
            if (exts == null || exts.length() == 0 || "*".equals(exts)) {
                allowedexts = null;
            } else {
                allowedexts = new HashSet();
                StringTokenizer tokenizer = new StringTokenizer(exts, ";");
                while (tokenizer.hasMoreTokens()) {
                    allowedexts.add(tokenizer.nextToken().toLowerCase());
                }
            }
        }

        @Override
        public String getDescription() {
            return description == null ? "" : description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }


    /**
     * Attached as the focus listener of every registered component. On focus it shows the bundle
     * text for that component's key, headed by the item title when one was recorded.
     */
    private class HelpTextPresenter implements FocusListener {

        // help text key per registered component
        private Map elementstore;
        // element title per help text key
        private Map titlestore;
        // key of the most recently registered component, used by setElementTitle
        private String lastkey;

        public HelpTextPresenter() {
            elementstore = new HashMap();
            titlestore = new HashMap();
        }

        /**
         * Later registrations of the same component replace its key. lastkey is kept so that
         * setElementTitle can attach a title to the item registered last.
         */
        public void registerTo(Component c, String rbkey) {
            elementstore.put(c, rbkey);
            c.addFocusListener(this);
            lastkey = rbkey;
        }

        /**
         * Formats the title as a heading. For example, "Name" becomes "Name:\n\n", while "Name:"
         * gets no second colon. Null or empty titles are ignored.
         */
        public void setElementTitle(String title) {
            if (title == null || title.length() == 0) {
                return;
            }
            if (!title.endsWith(":")) {
                title += ":";
            }
            title += "\n\n";
            // Keyed by lastkey, so it must be called directly after the item's components are
            // registered, which the builder's endElement does.
            titlestore.put(lastkey, title);
        }

        /**
         * Shows the title, if any, followed by the help text from the bundle. Any lookup failure
         * falls through and clears the area, and only unexpected exceptions are printed.
         */
        public void focusGained(FocusEvent e) {
            String thekey = (String) elementstore.get(e.getSource());
            try {
                String t = (String) titlestore.get(thekey);
                helptextarea.setText((t == null ? "" : t)
                        + rb.getString(thekey));
                helptextarea.setCaretPosition(0);
                return;
            } catch (MissingResourceException mre) {
            } catch (NullPointerException npe) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            helptextarea.setText("");
        }

        public void focusLost(FocusEvent e) {
        }

    }


    /**
     * SAX handler that builds the form while parsing. Each ITEM start creates the current element,
     * and ALTERNATIVE, LOCALE and ALLLOCALES children change the most recent element, so they need
     * an enclosing ITEM. The ITEM end lays the element out. Panels are created lazily, each PAGE
     * end turns the current panel into a tab, and endDocument uses the single panel when no page
     * exists.
     */
    private class PropertyControlBuilder implements ContentHandler {

        private JComponent maincomponent;

        private Locator locator;

        /**
         * Every element that produced a component, in document order; the editor's load and store
         * passes iterate this list.
         */
        private List pcbpropertycontrolers;
        private Map pcbcustomcombos;
        private Set pcbexternalcombos;

        private JPanel currentpanel;
        private PropertyControlElement currentelement;
        private String currentpagename;

        public PropertyControlBuilder() {
            super();
            pcbpropertycontrolers = new LinkedList();
            pcbcustomcombos = new HashMap();
            pcbexternalcombos = new HashSet();
        }

        public JComponent getMainComponent() {
            return maincomponent;
        }

        public List getPropertyControlers() {
            return pcbpropertycontrolers;
        }

        public Map getCustomCombos() {
            return pcbcustomcombos;
        }

        public Set getExternalCombos() {
            return pcbexternalcombos;
        }

        /**
         * Adds an empty panel as the last cell with GBC.expandingtableC, puts a 10-pixel empty
         * border around the panel, and registers the panel itself under an empty help key.
         */
        private JPanel getFinishedCurrentPanel() {
            currentpanel.add(new JPanel(), GBC.expandingtableC);
            currentpanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            helptextpresenter.registerTo(currentpanel, "");
            return currentpanel;
        }

        public void setDocumentLocator(Locator locatorx) {
            locator = locatorx;
        }

        public org.xml.sax.Locator getDocumentLocator() {
            return locator;
        }

        public void startDocument()
                throws org.xml.sax.SAXException {
            // There's no real action needed for this
        }

        /**
         * Runs only when no PAGE element has ended; in that case the one accumulated panel,
         * wrapped in a scroll pane, becomes the main component.
         */
        public void endDocument()
                throws org.xml.sax.SAXException {
            if (maincomponent == null) {
                // no pages: the single panel becomes the main component
                maincomponent = new JScrollPane(getFinishedCurrentPanel());
            }
            locator = null;
        }

        public void startElement(java.lang.String namespaceURI,
                java.lang.String localName,
                java.lang.String qName,
                Attributes atts) throws org.xml.sax.SAXException {
            // Attribute names are upper-cased, so their letter case in the XML does not matter;
            // element names are upper-cased below in the same way.
            int attslength = atts.getLength();
            Map attsmap = new HashMap();
            for (int i = 0; i < attslength; i++) {
                attsmap.put(atts.getLocalName(i).toUpperCase(),
                        atts.getValue(i));
            }
            localName = localName.toUpperCase();
            if ("ITEM".equals(localName)) {
                currentelement = new PropertyControlElement(attsmap);
            } else if ("PAGE".equals(localName)) {
                currentpagename = (String) attsmap.get("NAME");
            } else if ("LINE".equals(localName)) {
                if (currentpanel == null) {
                    currentpanel = new JPanel(GBC.gbl);
                }
                currentpanel.add(new JSeparator(), GBC.separatorHC);
            } else if ("LABEL".equals(localName)) {
                if (currentpanel == null) {
                    currentpanel = new JPanel(GBC.gbl);
                }
                currentpanel.add(new JLabel(RB.getString(rb, (String) attsmap.get("NAME"))),
                        GBC.rhorizelemC);

            } else if ("ALTERNATIVE".equals(localName)) {
                // VALUE becomes the stored key and NAME the bundle key for the shown text.
                currentelement.addAlternative((String) attsmap.get("VALUE"),
                        (String) attsmap.get("NAME"));
            } else if ("LOCALE".equals(localName)) {
                currentelement.addLocale((String) attsmap.get("LANGUAGE"),
                        (String) attsmap.get("COUNTRY"),
                        (String) attsmap.get("VARIANT"));
            } else if ("ALLLOCALES".equals(localName)) {
                currentelement.setAllLocales();
            }
        }

        public void endElement(java.lang.String namespaceURI,
                java.lang.String localName,
                java.lang.String qName)
                throws org.xml.sax.SAXException {
            localName = localName.toUpperCase();
            if ("ITEM".equals(localName)) {
                // An item of unknown type has no component and is left out completely, so it is
                // neither shown nor loaded or stored.
                if (currentelement == null || currentelement.getComponent() == null) {
                    return;
                }
                if (currentpanel == null) {
                    currentpanel = new JPanel(GBC.gbl);
                }

                // The label is looked up as name+".label" without the editor prefix, unlike
                // FILENAME's chooser text, which goes through getRBString.
                String labelname = RB.getString(rb, currentelement.getName() + ".label");
                helptextpresenter.setElementTitle(labelname);
                QSwingUtilities.addLabelAndElementToPanel(currentpanel,
                        labelname,
                        currentelement.getComponent(),
                        GBC.elemC,
                        GBC.relemC);

                // if name != property, cmb cannot be fetched via name.
                if (currentelement.getType() == CUSTOMCOMBO) {
                    // Keyed by the property name, which is the name that setCustomCombo receives.
                    pcbcustomcombos.put(currentelement.getProperty(),
                            currentelement);
                } else if (currentelement.getType() == EXTERNALCOMBO ||
                        currentelement.getType() == EXTERNALDOUBLECOMBO) {
                    // A set, so each external box is refreshed once per setExternalData call.
                    pcbexternalcombos.add((ExternalCombo) currentelement.getComponent());
                }

                // Document order matters here: when two items share a property, the later one's
                // value wins in getValues.
                pcbpropertycontrolers.add(currentelement);
            } else if ("PAGE".equals(localName)) {
                if (maincomponent == null) {
                    maincomponent = new JTabbedPane();
                }
                // The finished panel becomes a tab titled through TOM.addTabbedPane with the
                // page's NAME. currentpanel is then cleared so the next page starts a new panel.
                TOM.addTabbedPane(rb, (JTabbedPane) maincomponent,
                        new JScrollPane(getFinishedCurrentPanel()),
                        currentpagename);
                currentpanel = null;
            } else if ("PROPERTIES".equals(localName)) { // end
                // The main component is registered under an empty help key once the root
                // PROPERTIES element ends.
                if (maincomponent != null) {
                    helptextpresenter.registerTo(maincomponent, "");
                }
            }
        }

        public void characters(char[] ch, int start, int length)
                throws org.xml.sax.SAXException {
            // ignore and do not write anything
        }

        public void ignorableWhitespace(char[] ch,
                int start,
                int length)
                throws org.xml.sax.SAXException {
            // ignore and do not write anything
        }

        public void startPrefixMapping(String prefix,
                String uri)
                throws org.xml.sax.SAXException {
            // ignore and do not write anything
        }

        public void endPrefixMapping(String prefix)
                throws org.xml.sax.SAXException {
            // ignore and do not write anything
        }

        public void skippedEntity(String name)
                throws org.xml.sax.SAXException {
            // ignore and do not write anything
        }

        public void processingInstruction(String target,
                String data)
                throws org.xml.sax.SAXException {
            // ignore and do not write anything
        }

    }



    private ResourceBundle baserb;
    /**
     * The bundle used for every lookup: either baserb alone or the caller's bundle together with
     * baserb.
     */
    private ResourceBundle rb;
    /**
     * These three are null until init has run, and setProperties and getValues rely on
     * propertycontrolers being set.
     */
    private List propertycontrolers;
    private Map customcombos;
    private Set externalcombos;
    private Map externaldata;
    /**
     * Optional target for numeric error messages; while it is null, invalid numbers are dropped
     * without a message.
     */
    private JLabeller footer;
    private JTextArea helptextarea;
    // the panel visibly containing the helptextarea
    private JComponent helppane;
    /**
     * Prepended with a dot to bundle keys looked up through getRBStringWithPrefix. An empty prefix
     * is stored as null, so no dot is added.
     */
    private String prefix;
    private HelpTextPresenter helptextpresenter;

    /**
     * Sets up the bundles and the help area only; the form is added later by init.
     * setResourceBundle must come before the help pane's title lookup, which reads rb.
     */
    public PropertiesEditorXML(ResourceBundle bundle, String keyprefix) {
        super();
        prefix = keyprefix;
        if (prefix != null && prefix.length() == 0) {
            prefix = null;
        }
        // The editor's own bundle as returned by RB.getBundle, used as the fallback layer.
        baserb = RB.getBundle(this);
        setResourceBundle(bundle);
        helptextarea = new JTextArea();
        helptextarea.setRows(7);
        helptextarea.setLineWrap(true);
        helptextarea.setWrapStyleWord(true);
        helptextarea.setEditable(false);
        helppane = new JScrollPane(helptextarea);
        helppane.setBorder(new TitledBorder(new EtchedBorder(),
                RB.getString(rb, "helppane.title")));
        setLayout(new BorderLayout());
        add(BorderLayout.SOUTH, helppane);
        footer = null;
        helptextpresenter = new HelpTextPresenter();
    }

    public PropertiesEditorXML(ResourceBundle bundle) {
        this(bundle, "");
    }

    protected PropertiesEditorXML(String prefix) {
        this(null, prefix);
    }

    public PropertiesEditorXML() {
        this(null, "");
    }

    public PropertiesEditorXML(ResourceBundle bundle, String keyprefix, InputSource source) {
        this(bundle, keyprefix);
        init(source);
    }

    public PropertiesEditorXML(ResourceBundle bundle, InputSource source) {
        this(bundle, "");
        init(source);
    }

    /**
     * Static, so it affects every later init in every editor; a SAXException from creating the
     * reader propagates to the caller.
     */
    public static void setXMLParserClass(String parserclassname) throws SAXException {
        xmlreader = XMLReaderFactory.createXMLReader(parserclassname);
    }

    // can be repetitively used:
    public void setResourceBundle(ResourceBundle bundle) {
        // The caller's bundle is added before baserb. Labels already built are not updated,
        // because they were read during init.
        if (bundle != null) {
            rb = new HierarchicalResourceBundle();
            ((HierarchicalResourceBundle) rb).addBundle(bundle);
            ((HierarchicalResourceBundle) rb).addBundle(baserb);
        } else {
            rb = baserb;
        }
    }

    /**
     * Parses the description into a new builder and installs the resulting form and element
     * collections. The reader is created here on the first use unless setXMLParserClass already
     * created one.
     */
    public void init(InputSource is) {
        try {
            if (xmlreader == null) {
                xmlreader = XMLReaderFactory.createXMLReader();
            }
            // keep external entities out of the parsed description
            try {
                // A reader that does not support these features keeps its own behaviour and
                // parsing goes ahead.
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException fe) {
                // parser doesn't support these features
            }
            PropertiesEditorXML.PropertyControlBuilder pcb =
                    new PropertiesEditorXML.PropertyControlBuilder();
            xmlreader.setContentHandler(pcb);
            try {
                xmlreader.parse(is);
            } catch (Exception e) {
                Locator l = pcb.getDocumentLocator();
                if (l != null) {
                    System.out.println("While parsing XML at line "
                            + l.getLineNumber() + ", column " + l.getColumnNumber() + ":");
                }
                e.printStackTrace(System.out);
            }

            add(BorderLayout.CENTER, pcb.getMainComponent());
            propertycontrolers = pcb.getPropertyControlers();
            customcombos = pcb.getCustomCombos();
            externalcombos = pcb.getExternalCombos();
        } catch (SAXException e) {
            throw new IllegalStateException("SAXException: " + e.toString());
        }
    }

    public void setFooter(JLabeller footerlabel) {
        footer = footerlabel;
    }

    /**
     * Hides or shows the help pane; the help text itself keeps being updated on focus.
     */
    public void showHelp(boolean doshow) {
        helppane.setVisible(doshow);
    }

    // Fills the custom combo box registered for the given property.
    public void setCustomCombo(String prop, List content) {
        // An unknown property, or a call before init, is ignored because the NullPointerException
        // is caught. Existing items are replaced and the selection is kept when still present.
        try {
            ((PropertyControlElement) customcombos.get(prop)).setCustomCombo(content);
        } catch (NullPointerException e) {
        }
    }

    /**
     * The map is kept in externaldata and passed on to every external combo collected by init.
     * Before init there are no boxes, so the map is only stored.
     */
    public void setExternalData(Map data) {
        externaldata = data;
        if (externalcombos != null) {
            for (Iterator it = externalcombos.iterator(); it.hasNext();) {
                ((ExternalCombo) it.next()).checkExternalData(externaldata);
            }
        }
    }

    /**
     * Loads the given values into the editor elements; same as
     * setProperties. Each element reads its property; FONT reads
     * prop+".family", prop+".bold" and prop+".italic" instead.
     */
    public void setMap(Map props) {
        setProperties(props);
    }
    
    /**
     * Every element reads its value from the same map in document order, and values missing from
     * the map reset widgets according to each type's rules.
     */
    public void setProperties(Map props) {
        for (Iterator it = propertycontrolers.iterator();
                it.hasNext();) {
            ((PropertyControlElement) it.next()).loadToElement(props);
        }
    }

    /**
     * Collects into a new Properties object, so the result holds only what the editor writes.
     */
    public Properties getProperties() {
        return (Properties) getValues(new Properties());
    }

    public Map getMap() {
        return getValues(new HashMap());
    }

    /**
     * Writes into the caller's Properties object. Entries the editor does not manage stay, and so
     * do old INT or FLOAT values whose field is empty or invalid.
     */
    public Properties fillProperties(Properties props) {
        return (Properties) getValues(props);
    }

    /**
     * Each element writes or removes its own keys in the given map, which is also returned.
     */
    protected Map getValues(Map props) {
        for (Iterator it = propertycontrolers.iterator();
                it.hasNext();) {
            ((PropertyControlElement) it.next()).storeToMap(props);
        }
        return props;

    }

    /**
     * For example, prefix "app" and key "x.label" look up "app.x.label"; with no prefix the key is
     * used unchanged.
     */
    private String getRBStringWithPrefix(String key) {
        return RB.getString(rb, (prefix != null ? prefix + "." : "") + key);
    }

    /**
     * Picks the component that gets the help focus listener. On runtimes whose version starts with
     * "1.3" or "1.4" and with a look and feel whose ID is one of the two checked, the box's
     * MetalComboBoxButton child is returned. In every other case the box itself is returned.
     */
    private static Component getFocusComponentForJComboBox(JComboBox box) {
        LookAndFeel currentLAF = null;
        if ((System.getProperty("java.version").startsWith("1.3")
                || System.getProperty("java.version").startsWith("1.4")) &&
                (currentLAF = UIManager.getLookAndFeel()) != null &&
                (currentLAF.getID().equals("Metal")
                || currentLAF.getID().equals("Kunststoff"))) {
            Component[] comboComponents = box.getComponents();
            for (int i = 0; i < comboComponents.length; i++) {
                if (comboComponents[i] instanceof MetalComboBoxButton) {
                    return comboComponents[i];
                }
            }
            return box; // no combo button found, fall back to the box itself
        } else {
            return box;
        }
    }

    /**
     * Builds an editor from the description, fills the custom combos, loads inputprops, and shows
     * it in a modal dialog with OK and Cancel. inputprops is only read; the edited values can be
     * fetched from the editor given as the event source to al.
     */
    public static final void editProperties(final Properties inputprops,
            final Frame parent,
            final ResourceBundle rb,
            final InputSource is,
            final String prefix,
            final Map customs,
            final ActionListener al) {
        final PropertiesEditorXML ped =
                new PropertiesEditorXML(rb, prefix, is);
        // The editor's own bundle, used for the button texts and as the fallback for the dialog
        // title.
        ResourceBundle pedrb = RB.getBundle(ped);

        if (customs != null) {
            for (Iterator it = customs.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                ped.setCustomCombo(key, (List) customs.get(key));
            }
        }

        ped.setProperties(inputprops);

        String title;
        try {
            // The caller's bundle supplies the title when it has "dlg.title"; otherwise the
            // editor's own text is used.
            title = rb.getString("dlg.title");
        } catch (MissingResourceException | NullPointerException mre) {
            title = RB.getString(pedrb, "dlg.title");
        }
        final JDialog dlg = new JDialog(parent, title, true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        Box buttonbox = Box.createHorizontalBox();
        buttonbox.add(Box.createHorizontalGlue());
        JButton okbutt;
        buttonbox.add(okbutt = TOM.makeJButton(pedrb, "dlg.ok"));
        buttonbox.add(Box.createHorizontalStrut(3));
        JButton cancelbutt;
        buttonbox.add(cancelbutt =
                TOM.makeJButton(pedrb, "dlg.cancel"));
        buttonbox.add(Box.createHorizontalGlue());
        buttonbox.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        dlg.getContentPane().add(BorderLayout.CENTER, ped);
        dlg.getContentPane().add(BorderLayout.SOUTH, buttonbox);
        okbutt.addActionListener(new ActionListener() {
            // OK closes the dialog and then notifies al with the editor as source and id 1. The
            // listener reads the values through getProperties on that source.
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
                if (al != null) {
                    al.actionPerformed(new ActionEvent(ped,
                            1,
                            ""));
                }
            }
        });
        cancelbutt.addActionListener(new ActionListener() {
            // Cancel only closes the dialog, so al is never called and nothing is collected.
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        });
        dlg.pack();
        QSwingUtilities.showWindow(dlg);
    }

}
