/*
 * Builds a Swing panel of labelled input widgets whose order, type and texts come from resource
 * bundle keys, and moves string values between those widgets and a Map or Properties. The
 * constructor walks the configured entry base names twice with PropBaseNameIterator: first to
 * count entries whose label is not "NULL" and size the parallel arrays, then to build one label
 * and one widget per entry from keys such as ".label", ".prop", ".type", ".size" and ".card". The
 * parallel arrays, indexed by entry number, tie each widget to its property name, type code and
 * choice values, and katelemmap maps focusable components back to that index so the shared help
 * area can show the entry's help text. setProperties loads widgets from a map, getValues writes
 * them back, and editProperties wraps the panel in a modal dialog with OK and Cancel.
 * editProperties fills custom combos before calling setProperties, so a stored value can be found
 * among their items.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.HierarchicalResourceBundle;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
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
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.metal.MetalComboBoxButton;

/** A swing panel that has an editor for any number of entries. All entry values
 * are handled as strings. On default it reads the configuration of
 * the editable entries from the passed ResourceBundle, if any.
 * If the entries are grouped into cards, tabs will be created.
  */


public class PropertiesEditor extends JPanel {



    /**
     * Theme identifiers for SLAFTHEME entries. Each identifier is stored as the value, and its
     * shown text is looked up as "slaf.theme.<id>", falling back to the identifier itself.
     */
    private static final String[] slafthemes = {"default",		      "kde",
						"gtk",			      "shadow",
						"mondrian",		      "tx",
						"alien",		      "clown",
						"ecologic",		      "sand",
						"children",		      "x11"};

    /**
     * Type codes. Each code must equal the position of its name in proptypelist, because mkprop
     * returns that list's indexOf result.
     */
    private static final int INT = 0;
    private static final int STRING = 1;
    private static final int BOOL = 2;
    private static final int COMBO = 3;
    private static final int FONT = 4;
    private static final int LNF = 5;
    private static final int SLAFTHEME = 6;
    private static final int LINE = 7;
    private static final int CUSTOMCOMBO =8;
    private static final int FILENAME = 9;
    private static final int LOCALE = 10;

    
    /**
     * Names accepted in an entry's ".type" key. mkprop upper-cases the key first, so "combo" and
     * "COMBO" both give 3. An unknown name gives -1, which matches no case in the constructor's
     * switch.
     */
    private static final List proptypelist = Arrays.asList (new String[] 
        { "INT", "STRING", "BOOL", "COMBO", "FONT", "LNF", "SLAFTHEME", "LINE", "CUSTOMCOMBO", "FILENAME", "LOCALE" });

    
    /**
     * Set as soon as any entry has a ".card" key. It selects the tabbed layout over a single
     * panel.
     */
    private boolean cardexists;
    /**
     * Number of entries whose label is not "NULL". It is the length of every parallel array below.
     */
    private int katnum;
    private int[] kattype;
    /**
     * Property key that each entry reads and writes in setProperties and getValues.
     */
    private String[] propname;
    private String[] labelname;
    private String[] cardtitle;
    private String[] cardtitletip;
    private JLabel[] jlabel;
    private JComponent[] katentryelem;
    /**
     * For COMBO and SLAFTHEME entries, the stored values in the same order as the combo items, so
     * a selected index maps directly to a value. Null for other types.
     */
    private List[] choicekatvalues;
    private JComponent mainpanel;
    private ResourceBundle rb;

    /**
     * Optional target for the numeric error message from getValues. It stays null until setFooter
     * is called.
     */
    private JLabeller footer;
    private String[] fontnames;
    /**
     * Help text per entry, or null when the entry has no ".help" key. The focus handler shows an
     * empty area for null.
     */
    private String[] helptext;
    
    private JTextArea helptextarea;
    private JComponent helppane;
    /**
     * Maps each component that can take focus, plus each label, to its entry index as an Integer.
     */
    private Map katelemmap;
    
    private String prefix;
    /**
     * Property name to entry index for CUSTOMCOMBO entries. setCustomCombo uses it to find the
     * combo to fill.
     */
    private Map customcombos;

    /**
     * Create the field. No arguments causes the editor to look for
     * config entries starting with "entry" in the default RB,
     *  which is PropertiesEditor,  in its package.
     * @param bundle Additional bundle
     * @param propPrefix Prefix of the properties to search for configs in the ResourceBundle
    */
    public PropertiesEditor(ResourceBundle bundle, String propPrefix)
    {
	super();
	this.prefix = propPrefix;

	// rb must be set before any PropBaseNameIterator or FontChoice is created, since both read it.
	// A passed bundle is wrapped together with this class's own bundle, added in that order.
	if (bundle != null)
	{
	    rb = new HierarchicalResourceBundle();
	    ((HierarchicalResourceBundle)rb).addBundle(bundle);
	    ((HierarchicalResourceBundle)rb).addBundle(RB.getBundle(this));
	}
	else
	    rb = RB.getBundle(this);

	try
	{
	    // Every FontChoice combo lists these names. FontChoice.setData falls back to index 0 of
	    // this array when a stored family is unknown.
	    fontnames = GraphicsEnvironment.
		getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
	}
	catch (NoClassDefFoundError e)
	{
	    // Fall back to the logical font families
	    
	    fontnames = new String[] { "Serif",
				       "SansSerif",
				       "Monospaced" };
	}

	FocusListener elemfocushandler = new FocusAdapter()
	    {
		// Looks up the entry index of the component that gained focus. Components not registered
		// in katelemmap are ignored.
		public void focusGained(FocusEvent e)
		{
		    Integer ii = (Integer)katelemmap.get(e.getSource());
		    if (ii!=null)
		    {
			String ht = helptext[ii.intValue()];
			helptextarea.setText((ht==null)?"":ht);
		    }
		}
	    };

	helptextarea = new JTextArea();
	helptextarea.setRows(7);
	helptextarea.setLineWrap(true);
	helptextarea.setWrapStyleWord(true);
	helptextarea.setEditable(false);
	helppane = new JScrollPane(helptextarea);
	helppane.setBorder(new TitledBorder(new EtchedBorder(),RB.getString(rb,"helppane.title")));
	
	//Count the entries which are not marked as "NULL"
	
	katnum = 0;
	PropBaseNameIterator pbni= new PropBaseNameIterator(prefix);
	while (pbni.hasNext())
	{
	    String currentbase = (String)pbni.next();
	    
	    // The iterator only yields bases whose ".label" key exists, so this lookup does not throw.
	    if (!("NULL".equals(rb.getString(currentbase+ ".label"))))
		katnum++; //Only when this is no nop	
	}
	kattype = new int[katnum];
	propname = new String[katnum];
	labelname = new String[katnum];
	jlabel = new JLabel[katnum];
	katentryelem = new JComponent[katnum];
	cardtitle = new String[katnum];
	cardtitletip = new String[katnum];
	choicekatvalues = new List[katnum];
	helptext = new String[katnum];
	katelemmap = new HashMap();
	cardexists = false;
	customcombos = new HashMap();

	// Second pass over the same base names. i advances only for entries that are not "NULL", so
	// the arrays fill densely in the same order and count as the first pass.
	int i = 0;
	pbni= new PropBaseNameIterator(prefix);
	while (pbni.hasNext())
	{
	    String currentbase = (String)pbni.next();
	    // -1 means there is no usable ".size". Each widget type then picks its own default width.
	    int size = -1; //Default
	    
	    String thelabel = rb.getString(currentbase + ".label");
	    
	    if ("NULL".equals(thelabel))
	    {
		 continue; //Nop
	    }

	    try
	    { 
		// An entry with ".card" opens a new tab. The following entries without ".card" join that
		// tab. The tip is optional and stays null when absent.
		cardtitle[i]= rb.getString(currentbase+ ".card");
		cardexists = true;
		try
		{
		    cardtitletip[i]= rb.getString(currentbase+ ".card.tip");
		}
		catch (MissingResourceException e)
		{}
	    }
	    catch (MissingResourceException e)
	    {
		cardtitle[i]= null;
	    }
	    
	    labelname[i]= thelabel;

	    try
	    {
		size =
		    Integer.parseInt( rb.getString(currentbase + ".size"));
	    }
	    catch (NullPointerException  | NumberFormatException | MissingResourceException e) {}
	    
	    // ".prop" and ".type" have no fallback. A missing key throws MissingResourceException out
	    // of the constructor.
	    propname[i]= rb.getString(currentbase+ ".prop");
	    
	    jlabel[i] = new JLabel(labelname[i]);
		
	    kattype[i]= mkprop(rb.getString(currentbase + ".type"));

	    switch (kattype[i])
	    {
	    case INT:
		// INT fields default to 6 columns and STRING fields to 50, unless ".size" gives a width.
		katentryelem[i]= new JTextField(size==-1? 6 : size);
		break;
	    
	    case STRING:
		katentryelem[i] = new JTextField(size==-1? 50 : size);
		break;
	    
	    case BOOL:
		katentryelem[i] = new JCheckBox();
		break;
		
	    case COMBO:
		{
		    // Choices are read from ".choice0.label", ".choice1.label" and so on, stopping at the
		    // first missing number. A missing ".choiceN.value" stores N itself. For example, two
		    // labels with only ".choice1.value"="x" give the values ["0", "x"].
		    katentryelem[i] = new JComboBox();
		    int j = 0;
		    String showelem = null;
		    List values = new ArrayList();
		    
		    try
		    {
			showelem = rb.getString
			    (currentbase+
			     ".choice" + j + ".label");
		    }
		    catch (MissingResourceException e)
		    {
			showelem = null; //No choices at all
		    }
		    
		    while (showelem != null)
		    {
			try
			{
			    values.add(rb.getString
				       (currentbase+ ".choice" +
					j + ".value"));
			}
			catch (MissingResourceException e)
			{
			    values.add(Integer.toString(j));
			} 
		    
			((JComboBox)katentryelem[i]).addItem(showelem);
		    
			j++;
		    
		    
			try
			{
			    showelem = rb.getString
				(currentbase+
				 ".choice" + j + ".label");
			}
			catch (MissingResourceException e)
			{
			    showelem = null;
			}
		    }
		    choicekatvalues[i] = values;
		}
		break;
		
	    case FONT: 
		katentryelem[i] = new FontChoice();
		break;
		
	    case LNF: 
		katentryelem[i] = new LookAndFeelComboBox();
		break;
		
	    case SLAFTHEME:
		{
		    // Adds the themes in the order of slafthemes, so that the combo index and the index
		    // into values agree.
		    katentryelem[i] = new JComboBox();
		    String showelem = null;
		    List values = new ArrayList();
		    
		    for(int j=0; j < slafthemes.length; j++)
		    {
			values.add(slafthemes[j]);
			try
			{
			    showelem = rb.getString
				("slaf.theme." + slafthemes[j]);
			}
			catch (MissingResourceException e)
			{
			    showelem = slafthemes[j];
			}
			((JComboBox)katentryelem[i]).addItem(showelem);
		    }
		    choicekatvalues[i]= values;
		} 
		break;
	    case LINE:
		katentryelem[i] = new JSeparator();
		break;
	    case CUSTOMCOMBO:
		{
		    // The combo starts empty and is registered by property name so that setCustomCombo can
		    // fill it later. A second entry with the same property replaces the first in the map.
		    katentryelem[i] = new JComboBox();
		    customcombos.put(propname[i], new Integer(i));		    
		}
		break;
	    case FILENAME:
		{
		    // ".fileext" is a semicolon-separated extension list for MyFileFilter. ".dironly" is
		    // parsed with Boolean, so any text other than "true" in any case gives false. The
		    // entry label serves as the filter description and as the chooser's approve button
		    // text.
		    String fext = null;
		    boolean dironly = false;
		    try
		    {
			fext = rb.getString(currentbase + ".fileext");
		    }
		    catch (NullPointerException | MissingResourceException e) {}
		    try
		    {
			dironly = new Boolean(rb.getString(currentbase + ".dironly")).booleanValue();
		    }
		    catch (NullPointerException | MissingResourceException e) {}
		    katentryelem[i] = new FileNameChoice(size, dironly, fext, thelabel);
		}
		break;
	    case LOCALE:
		{
		    // ".locales" is a comma-separated list, and each item is trimmed. A missing key passes
		    // an empty list. The returned widget is later cast to JComboBox.
		    List values = new LinkedList();
		    
		    try
		    {
			String showelem = rb.getString
			    (currentbase+
			     ".locales");
			StringTokenizer str = new StringTokenizer(showelem, ",");
			while (str.hasMoreTokens())
			{
			    values.add(str.nextToken().trim());
			}
		    }
		    catch (	MissingResourceException e)
		    {}
		    katentryelem[i] = LocaleSelector.getComboBox(values);
		} 
		break;
	    }

	    jlabel[i].setLabelFor(katentryelem[i]);

	    try
	    {
		// Uses the first character of ".label.mnem". Throwable is caught, so a missing key or an
		// empty string (charAt fails) simply leaves no mnemonic.
		jlabel[i].setDisplayedMnemonic
		    (rb.getString(currentbase+
				  ".label.mnem").charAt(0));
	    }
	    catch (Throwable e)
	    {}

	    try
	    {
		jlabel[i].setToolTipText(rb.getString(currentbase+ ".tip"));
	    }
	    catch (MissingResourceException e) {}
	    
	    try
	    {
		// The help text repeats the label as a heading, followed by a blank line and then the
		// ".help" text.
		helptext[i] = labelname[i] + "\n\n" + rb.getString(currentbase+ ".help");
	    }
	    catch (MissingResourceException e) {}

	    Integer ii = new Integer(i);
	    
	    katelemmap.put(jlabel[i],ii);

	    // Focus listeners go on the component that actually receives focus. For combos this is
	    // chosen by getFocusComponentForJComboBox. The composite FontChoice and FileNameChoice
	    // register their inner parts, because their own panel is not what gets focused.
	    if (katentryelem[i] instanceof JComboBox)
	    {
		Component cbfc = getFocusComponentForJComboBox ((JComboBox)katentryelem[i]);
		katelemmap.put(cbfc, ii);
		cbfc.addFocusListener(elemfocushandler);
	    }
	    else if (katentryelem[i] instanceof FontChoice)
	    {
		((FontChoice)katentryelem[i]).attachHelp(ii, katelemmap, elemfocushandler);
	    }
	    else if (katentryelem[i] instanceof FileNameChoice)
	    {
		((FileNameChoice)katentryelem[i]).attachHelp(ii, katelemmap, elemfocushandler);
	    }
	    else
	    {
		katelemmap.put(katentryelem[i], ii);
		katentryelem[i].addFocusListener(elemfocushandler);
	    }
	    i++;	  
	}

	Insets insets = new Insets(1, 3, 1, 3);
	GridBagConstraints elemC, relemC, selemC;

	// elemC places a label in one cell, anchored west. relemC uses width 0
	// (GridBagConstraints.REMAINDER) to end the row, so each entry takes one row: its label, then
	// its widget.
	elemC  = GBC.makeGBC(GridBagConstraints.RELATIVE,
				  GridBagConstraints.RELATIVE,
			     1, 1,
			     0, 0,
			     GridBagConstraints.NONE,
			     insets,
			     GridBagConstraints.WEST,
			     0,
			     0);

	//last element in row

	relemC  = GBC.makeGBC(GridBagConstraints.RELATIVE,
				   GridBagConstraints.RELATIVE,
			      0, 1,
			      0, 0,
			      GridBagConstraints.NONE,
			      insets,
			      GridBagConstraints.WEST,
			      0,
			      0);
	
	// Separators take a whole row by themselves, with horizontal weight so the row can grow.
	selemC  =
	    GBC.makeGBC(GridBagConstraints.RELATIVE,
			GridBagConstraints.RELATIVE,
			//last in row
			0, 1,
			//But growing
			1, 0,
			GridBagConstraints.NONE,
			new Insets(3, 3, 3, 3),
			GridBagConstraints.CENTER,
			0,
			0);

	setLayout (new BorderLayout());

	// One layout instance is set on every tab panel created below.
	GridBagLayout gbl = new GridBagLayout();
	JPanel addpanel;
	
	if (cardexists)
	{
	    // Switching tabs clears the help area, so text from an entry on another tab is not left
	    // showing.
	    mainpanel = new JTabbedPane(JTabbedPane.TOP);
	    ((JTabbedPane)mainpanel).addChangeListener (new ChangeListener()
		{
		    public void stateChanged (ChangeEvent e)
		    {
			helptextarea.setText("");
		    }
		});
	    addpanel = new JPanel();
	}
	else
	{
	    mainpanel = new JPanel();
	    addpanel = (JPanel)mainpanel;
	}

	addpanel.setLayout(gbl);
	
	// Index of the entry that opened the tab now being filled, or -1 before the first ".card".
	// When the next ".card" appears, the filled panel is added under the earlier entry's title.
	// For entries A, B(card X), C, D(card Y), tab X holds A, B and C and tab Y holds D. Entries
	// before the first card also land in the first tab.
	int thiscardstart = -1;

	for (i=0; i< katnum; i++)
	{
	    if (cardtitle[i]!=null)
	    {
		if (thiscardstart > -1)
		{
		    ((JTabbedPane)mainpanel).addTab (cardtitle[thiscardstart], null,
						     new JScrollPane(addpanel),
						     cardtitletip[thiscardstart]);
		    
		    //Create new panel only, if I’m not at the end
		    addpanel = new JPanel();
		    addpanel.setLayout(gbl);
		}
		thiscardstart = i;
	    }

	    if (katentryelem[i] instanceof JSeparator)
	    {
		addpanel.add(katentryelem[i], selemC);
	    }
	    else
	    {
		addpanel.add(jlabel[i],elemC);
		addpanel.add(katentryelem[i], relemC); 
	    }
	}
	
	// The loop only adds a tab when the next card begins, so the last card's panel is added here.
	if (cardexists)
	{
	    ((JTabbedPane)mainpanel).addTab (cardtitle[thiscardstart], null,
					     new JScrollPane(addpanel),
					     cardtitletip[thiscardstart]);
	    add(mainpanel, BorderLayout.CENTER);
	}
	else
	{
	    // Without cards the single panel is wrapped in a scroll pane. Each tab panel gets its own
	    // scroll pane when it is added above.
	    add(new JScrollPane(mainpanel), BorderLayout.CENTER);
	}

	add(helppane, BorderLayout.SOUTH);
	
	footer = null;
    }
    

    /**
     * Create the field. null argument causes the editor to look for
     * config entries starting with "entry" in the passed ResourceBundle,
     * or in the RB (PropertiesEditor)
     * @param bundle Additional overwriting Bundle
    */
    
    public PropertiesEditor(ResourceBundle bundle)
    {
	// With the prefix "entry", entries are read from keys such as entry0000.label and entry1.prop.
	this(bundle, "entry");
    }

    protected PropertiesEditor(String prefix)
    {
	this((ResourceBundle)null, prefix);
    }

    protected PropertiesEditor()
    {
	this((ResourceBundle)null, "entry");
    }

    
    public void setFooter(JLabeller label)
    {
	footer = label;
    }

    public void showHelp(boolean doshow)
    {
	helppane.setVisible(doshow);
    }
    
    /**
     * Replaces the items of the CUSTOMCOMBO entry bound to prop and restores the previous
     * selection when it still matches an item. An unknown prop makes the index lookup unbox null,
     * and the resulting NullPointerException is reported as IllegalStateException.
     */
    public void setCustomCombo(String prop, List content)
    {
	try
	{
	    JComboBox jcmb = (JComboBox) katentryelem[((Integer) customcombos.get
		(prop)).intValue()];
	    Object selecteditem = jcmb.getSelectedItem();
	    jcmb.removeAllItems();
	    Iterator it = content.iterator();
	    while (it.hasNext())
	    {
		jcmb.addItem(it.next());
	    }
	    if (selecteditem != null)
	    {
		jcmb.setSelectedItem(selecteditem);
	    }
	}
	catch (NullPointerException npe)
	{
	    throw new IllegalStateException("No property \"" + prop + "\" available.");
	}
    }

    public void setMap (Map props)
    {
	setProperties (props);
    }
    
    public void setProperties (Map props)
    {
	for (int i=0; i< katnum; i++)
	{
	    // Properties are read through getProperty, so their default properties are seen. Other
	    // maps use plain get. A missing key gives null.
	    String rawvalue = (String)(props instanceof Properties?
	    	      ((Properties)props).getProperty(propname[i]):
	    	      props.get(propname [i]));
	    
	    switch (kattype[i])
	    {
	    case INT: case STRING:
		((JTextField)katentryelem[i]).setText(rawvalue);
		break;
		
	    case BOOL:
		((JCheckBox)katentryelem[i]).
		    setSelected (new Boolean(rawvalue).booleanValue());
		break;
	    case LNF:
		((LookAndFeelComboBox)katentryelem[i]).
		    setSelectedLookAndFeel(rawvalue);
		break;
	    case COMBO:
	    case SLAFTHEME:
		{
		    // A value that is null or not among the stored choice values selects the first item.
		    int rawnum = -1;
		    try
		    {
			rawnum = choicekatvalues[i].indexOf
			    (rawvalue);
		    }
		    catch (NullPointerException e) {}
		    if (rawnum < 0) rawnum = 0;
		    ((JComboBox)katentryelem[i]).setSelectedIndex
			(rawnum);
		}
		break;		
	    case FONT:
		((FontChoice)katentryelem[i]).setData(props,propname[i]);
		break;
	    case CUSTOMCOMBO :
		((JComboBox)katentryelem[i]).setSelectedItem(rawvalue);
		break;
	    case LOCALE :
		((JComboBox)katentryelem[i]).setSelectedItem(rawvalue);
		break;
	    case FILENAME :
		((FileNameChoice)katentryelem[i]).setFilename(rawvalue);
		break;
	    }
	}
    }
    
    public Properties getProperties ()
    {
	// Returns null if an INT field holds non-numeric text, since getValues returns null then.
	return (Properties)getValues(new Properties());
    }

    public Map getMap()
    {
	return getValues(new HashMap());
    }
    
    public Properties fillProperties (Properties props)
    {
	// Writes into the passed object and returns it. On an INT parse error the entries before the
	// bad one have already been written.
	return (Properties)getValues(props);
    }
    
    protected Map getValues (Map props)
    {
	for (int i=0; i< katnum; i++)
	{
	    switch (kattype[i])
	    {
	    case INT:
		{
		    // An empty INT field leaves any existing value untouched. Unlike STRING, it does not
		    // remove the key.
		    String s = ((JTextField)katentryelem[i]).getText();
		    if (s != null && s.length() > 0)
		    {
			try
			{
			    // Values are stored in canonical form: "007" is written as "7". The first bad
			    // field puts a message in the footer (if set) and aborts with null.
			    int x = Integer.parseInt(s);
			    props.put (propname[i],
				       Integer.toString(x));
			}
			catch (NumberFormatException ee)
			{
			    if (footer != null)
				footer.setText(MF.format(rb.getString
							 ("numeric.error"),
							 labelname[i]));
			    return null;
			}
		    }    
		}
		break;
		
	    case STRING:
		{
		    // An empty STRING field removes the key, so the property falls back to whatever a
		    // caller's defaults give.
		    String s = ((JTextField)katentryelem[i]).getText();
		    if (s != null && s.length() > 0)
			props.put (propname[i], s);
		    else
			props.remove (propname[i]);
		} 
		break;
		
	    case BOOL:
		props.put (propname[i],
			   (new Boolean
			    (((JCheckBox)katentryelem[i]).isSelected())).toString());
		break;
		
	    case COMBO:
	    case SLAFTHEME:
		// Looks up the stored value at the selected index, not the shown text.
		props.put (propname[i],
			   choicekatvalues[i].get
			   (((JComboBox)katentryelem[i]).
			    getSelectedIndex()).toString());
		break;
		
	    case FONT:
		((FontChoice)katentryelem[i]).getData(props,propname[i]);
		break;
		
	    case LNF:
		props.put (propname[i],
			   ((LookAndFeelComboBox)katentryelem[i]).
			   getSelectedLookAndFeel());
		break;
	    case CUSTOMCOMBO :
		// Nothing is written when no item is selected, so an older value stays in the map.
		if (((JComboBox)katentryelem[i]).getSelectedItem() != null)
		props.put (propname[i],
			   ((JComboBox)katentryelem[i]).getSelectedItem().toString());
		break;
	    case LOCALE :
		if (((JComboBox)katentryelem[i]).getSelectedItem() != null)
		props.put (propname[i],
			   ((JComboBox)katentryelem[i]).getSelectedItem().toString());
		break;
	    case FILENAME :
		// The file name is written even when empty.
		props.put (propname[i],
			   ((FileNameChoice)katentryelem[i]).getFilename());
		break;
	    }
	}
	return props; 
    }
    
    private int mkprop(String x)
    {
	// Maps a ".type" name to its code, e.g. "Font" becomes "FONT" and then 4.
	return proptypelist.indexOf(x.toUpperCase());
    }
    
    /**
     * Edits a font as a family combo plus bold and italic toggles. It is stored under three keys
     * derived from the entry's property name. As an inner class it reads the outer fontnames and
     * rb, so it is only created after both are set.
     */
    private class FontChoice extends JPanel implements ActionListener
    {
	private JComboBox family;
	private JToggleButton bold;
	private JToggleButton italic;
	
	public FontChoice()
	{
	    super();
	    family = new JComboBox(fontnames);
	    bold = new JToggleButton	(RB.getString (rb,"fontbutton.bold"));
	    italic = new JToggleButton	(RB.getString (rb,"fontbutton.italic"));
	    setLayout (new FlowLayout(FlowLayout.LEFT, 5 ,5));
	    family.addActionListener(this); 
	    bold.addActionListener(this); 
	    italic.addActionListener(this); 
	    
	    add(family);
	    add(bold);
	    add(italic);
	}
	
	public void setData(Map props, String prefix)
	{
	    // A missing or unknown family selects fontnames[0]. Bold and italic are on only for
	    // "true".
	    String fm = (String)props.get(prefix+".family");
	    if (fm == null) fm = fontnames[0];
	    
	    int rawnum = 0;
	    for (int j=0; j<fontnames.length; j++)
	    {
		if (fontnames[j].equals(fm))
		{
		    rawnum = j;
		    break;
		}
	    }
	    family.setSelectedIndex(rawnum); 
	    String sb = (String)props.get(prefix + ".bold");
	    bold.setSelected (sb != null && (new Boolean(sb)).booleanValue());
	    sb = (String)props.get(prefix + ".italic");
	    italic.setSelected (sb != null && (new Boolean(sb)).booleanValue());
	    // Restyles the controls so they show the loaded font right away.
	    setInternalFont();
	}

	public Map getData(Map props, String prefix)
	{
	    props.put(prefix + ".family", family.getSelectedItem().toString());
	    props.put(prefix + ".bold", (new Boolean(bold.isSelected())).toString());
	    props.put(prefix + ".italic", (new Boolean(italic.isSelected())).toString());
	    return props;
	}
	
	/**
	 * Any change to the family or a toggle restyles the controls.
	 */
	public void actionPerformed(ActionEvent e)
	{
	    setInternalFont();
	}

	private void setInternalFont()
	{
	    // Keeps the combo's current point size and only changes family and style. For example,
	    // both toggles on give Font.BOLD | Font.ITALIC.
	    Font oldfont = family.getFont();
	    boolean b = bold.isSelected();
	    boolean i = italic.isSelected();
	    int style = b? i? Font.BOLD | Font.ITALIC : Font.BOLD :
		i? Font.ITALIC : Font.PLAIN;
		
	    Font newfont = new Font(family.getSelectedItem().toString(),
				    style, oldfont.getSize());

	    family.setFont(newfont);
	    bold.setFont(newfont);
	    italic.setFont(newfont);
	}

	public void attachHelp (Integer i, Map map, FocusListener fl)
	{
	    // All three controls map to the same entry index, so focusing any of them shows the same
	    // help.
	    Component cbfc= getFocusComponentForJComboBox (family);
	    cbfc.addFocusListener(fl);
	    bold.addFocusListener(fl);
	    italic.addFocusListener(fl);
	    map.put(cbfc, i);
	    map.put(bold, i);
	    map.put(italic, i);
	}
    }

    private static class LookAndFeelComboBox extends JComboBox
    {
	/**
	 * Item i of the combo is the name of lafi[i]. Selection and lookup both depend on that shared
	 * order.
	 */
	private UIManager.LookAndFeelInfo[] lafi =
	    UIManager.getInstalledLookAndFeels();
	
	public LookAndFeelComboBox()
	{
	    super();
	    for (int i = 0; i<lafi.length; i++)
	    {
		addItem(lafi[i].getName());
	    }
	}

	/**
	 * A class name that is not installed leaves the current selection unchanged.
	 */
	public void setSelectedLookAndFeel (String lnfclass)
	{
	    for(int i=0; i < lafi.length; i++)
	    {
		if(lafi[i].getClassName().equals(lnfclass))
		{
		    setSelectedIndex(i);
		    return;
		}
	    }
	}
	
	public String getSelectedLookAndFeel()
	{
	    return lafi[getSelectedIndex()].getClassName();
	}
    }

    /**
     * A text field for a path plus a "..." button that opens a file chooser. The chosen absolute
     * path is written back into the field.
     */
    private class FileNameChoice extends JPanel 
    {
	private JTextField namefield;
	private JButton selboxbutton;
	private JFileChooser jfc;
	private String filterdesc;

	public FileNameChoice(int fieldsize, boolean dironly, String filterexts, String fd)
	{
	    super();
	    // A size below 1, including the -1 default, gives 50 columns.
	    namefield = new JTextField(fieldsize<1? 50: fieldsize);
	    selboxbutton = new JButton("...");
	    filterdesc=(fd==null)? "" : fd;

	    setLayout(new BorderLayout());
	    add(BorderLayout.CENTER, namefield);
	    add(BorderLayout.EAST, selboxbutton);
	    jfc=new JFileChooser();	    
	    FileFilter ff= ((dironly)? new MyFileFilter(true, filterdesc):
			    new MyFileFilter(filterexts,filterdesc));
	    jfc.setFileFilter(ff);
	    // Files and directories are both selectable. With dironly set, the filter hides plain
	    // files, so only directories are offered.
	    jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    selboxbutton.addActionListener (new ActionListener()
		{
		    public void actionPerformed (ActionEvent e)
		    {
			// The chooser opens at the path typed in the field. JFileChooser goes up to a usable
			// parent directory when that path is not a directory.
			jfc.setCurrentDirectory (new File(namefield.getText()));
			if (jfc.showDialog(PropertiesEditor.this,
					   filterdesc) ==
			    JFileChooser.APPROVE_OPTION)
			{
			    namefield.setText(jfc.getSelectedFile().getAbsolutePath());
			}
		    }
		});
	}
	
	public void setFilename (String filename)
	{
	    namefield.setText(filename);
	}

	public String getFilename ()
	{
	    return namefield.getText();
	}
	
	/**
	 * Registers both the text field and the button, so focus on either shows this entry's help.
	 */
	public void attachHelp (Integer i, Map map, FocusListener fl)
	{
	    namefield.addFocusListener(fl);
	    selboxbutton.addFocusListener(fl);
	    map.put(namefield, i);
	    map.put(selboxbutton, i);
	}
    }

    private static class MyFileFilter extends FileFilter
    {
	private Set allowedexts=null;
	private String description=null;
	private boolean dironly=false;
    
	public MyFileFilter()
	{
	    super();
	}
	public MyFileFilter(boolean dironly)
	{
	    super();this.dironly=dironly;
	}
	public MyFileFilter(boolean dironly, String descr)
	{
	    super();this.dironly=dironly;description=descr;
	}
	public MyFileFilter(String exts,String descr)
	{
	    super();
	    setExtensions(exts);
	    description=descr;
	}
	/**
	 * Directories are always accepted so the user can navigate. Files pass only when dironly is
	 * off and either no extension list is set or their extension is listed.
	 */
	public boolean accept(File f){
	    if (f!=null && (f.isDirectory() ||(f.isFile() && !dironly &&
						(allowedexts==null || allowedexts.contains(getExtension(f))))))
		return(true);
	    else return(false);
	}
    
	/**
	 * Returns the lower-cased text after the last dot, e.g. "Notes.TXT" gives "txt". It returns
	 * null for names with no dot, a dot only at the start such as ".profile", or a trailing dot.
	 */
	private String getExtension(File f)
	{
	    if(f != null)
	    {
		String filename = f.getName();
		int i = filename.lastIndexOf('.');
		if(i > 0 && i<filename.length()-1){
		    return filename.substring(i+1).toLowerCase();
		}
	    }
	    return null;
	}

	public void setExtensions(String exts)
	{
	    // Null, empty or "*" removes the restriction. Otherwise the semicolon-separated items are
	    // lower-cased and compared with the text after the last dot, so they are written without a
	    // dot, e.g. "txt;log".
	    if (exts==null || exts.length()==0 || "*".equals(exts))
		allowedexts=null;
	    else
	    {
		allowedexts=new HashSet();
		StringTokenizer str=new StringTokenizer(exts,";");
		while(str.hasMoreTokens())
		{
		    allowedexts.add(str.nextToken().toLowerCase());
		}
	    }
	}

	public String getDescription(){
	    return (description==null) ? "" : description;
	}
	
	public void    setDescription(String description){
	    this.description = description;
	}
    
    }

   /** An Object to iterate through props in this file
    * each call to next() returns the next set of keys to use
    */
    
    private class PropBaseNameIterator implements Iterator
    {
	/**
	 * Number to look up next. It normally grows by one, or jumps to the value of ".continuecount".
	 */
	private int currentnum;
	private String currentpart;
	private String base;
	/**
	 * Iterator over the base named by ".continuebase". While it has elements they are returned
	 * before this iterator continues.
	 */
	private PropBaseNameIterator chained;

	
	public PropBaseNameIterator(String base)
	{
	    this.base=base;
	    currentnum=0;

	    currentpart=findPartForNum(currentnum);
	}

	private String findPartForNum(int i)
	{

	    // Tries padded forms from most zeros to none and returns the first base whose ".label"
	    // exists. For base "entry" and i=7 it tries entry0007, entry007, entry07 and entry7.
	    // Because the thresholds use ">", i=10 starts with entry00010. A null result ends the
	    // iteration, so the first number with no key stops the sequence.
	    String zeroes= ((i>1000)? "" : ((i>100)? "0" : ((i > 10)? "00" : "000")));
	    for (;;)
	    {
		String testi = base + zeroes + i;
		try
		{
		    rb.getString(testi + ".label");
		    return testi;
		}
		catch (MissingResourceException e)
		{
		    if (zeroes.length()==0) break;
		    zeroes=zeroes.substring(1);
		}
	    }
	    return null;
	}

	public boolean hasNext()
	{
	    // A chained iterator that is used up is dropped, and this iterator's own position decides
	    // the result.
	    if (chained != null)
	    {
		boolean chn=chained.hasNext();
		if (chn) return chn;
		else
		    chained=null;
	    }
	    if (currentpart != null) return true;
	    return false;
	}

	public Object next()
	{
	    if (chained != null) return chained.next();
	    if (currentpart==null) throw new NoSuchElementException();
	    String retval=currentpart;
	    //Find next step :
	    try
	    {
		// The chain is created before this iterator advances. For example, if entry0000 names
		// "extra" as its continuebase, the iterator yields entry0000, then extra0000, extra0001
		// and so on, then entry0001.
		String newbase=rb.getString(currentpart + ".continuebase");
		chained=new PropBaseNameIterator(newbase);
	    }
	    catch (MissingResourceException e)
	    {}
	    try
	    {
		// ".continuecount" lets numbering skip gaps. Without it the number goes up by one.
		currentnum=new Integer(rb.getString(currentpart + ".continuecount")).intValue();
	    }
	    catch (MissingResourceException e)
	    {
		currentnum++;
	    }
		
	    currentpart=findPartForNum(currentnum);
	    return retval;
	}
	
	public void remove() {throw new UnsupportedOperationException();}
    }
        
    private static Component getFocusComponentForJComboBox(JComboBox box)
    {
	LookAndFeel currentLAF = null;
	
	// Only on runtimes whose version starts with "1.3" and with the Metal or Kunststoff
	// look-and-feel does this return the combo's MetalComboBoxButton child. In every other case
	// the combo itself is returned.
	if (System.getProperty("java.version").startsWith("1.3") &&
	    (currentLAF = UIManager.getLookAndFeel())!=null &&
	    (currentLAF.getID ().equals ("Metal") ||
	     currentLAF.getID().  equals ("Kunststoff")))
	{
	    Component[] comboComponents = box.getComponents();
		
	    for (int i=0; i<comboComponents.length; i++)
	    {
		if (comboComponents[i] instanceof MetalComboBoxButton)
		{
		    return comboComponents[i];
		}
	    }
	    return box;
	}
	else
	    return box;
    }
    

    public final static void editProperties (final Properties inputprops,
					     Frame parent,
					     ResourceBundle rb,
					     String prefix,
					     Map customs,
					     final ActionListener al)
    {
	// Dialog texts come from this class's own bundle pedrb, not from the passed rb, which only
	// configures the entries.
	final PropertiesEditor ped=new PropertiesEditor(rb, prefix);
	ResourceBundle pedrb = RB.getBundle(ped);

	if (customs != null)
	{
	    // Keys must be property names of CUSTOMCOMBO entries. Any other key makes setCustomCombo
	    // throw IllegalStateException. Combos are filled before setProperties so stored selections
	    // can match their items.
	    for (Iterator it = customs.keySet().iterator(); it.hasNext();)
	    {
		String key = (String) it.next();
		ped.setCustomCombo(key,(List)customs.get(key));
	    }
	}
	    
	ped.setProperties(inputprops);
	
	final JDialog dlg = new JDialog
	    (parent, pedrb.getString ("dlg.title"), true);

	dlg.setDefaultCloseOperation (dlg.DISPOSE_ON_CLOSE);
	Box bb = Box.createHorizontalBox();
	bb.add (bb.createHorizontalGlue());
	JButton okbutt;
	bb.add (okbutt=TOM.makeJButton (pedrb, "dlg.ok"));
	JButton cancelbutt;
	bb.add (cancelbutt=TOM.makeJButton (pedrb, "dlg.cancel"));
	bb.add (bb.createHorizontalGlue());
			 
	dlg.getContentPane().add (BorderLayout.CENTER, ped);
	dlg.getContentPane().add (BorderLayout.SOUTH, bb);
		     
	okbutt.addActionListener
	    (new ActionListener()
		{
		    // OK closes the dialog and then calls al with the editor as the event source and id 1.
		    // The listener reads the values from that source, since inputprops is not written
		    // here.
		    public void actionPerformed(ActionEvent e)
		    {
			dlg.dispose();
			al.actionPerformed(new ActionEvent (ped,1,""));
		    }
		});
		     
	cancelbutt.addActionListener
	    (new ActionListener()
		{
		    // Cancel closes without calling al, and so does closing the window.
		    public void actionPerformed(ActionEvent e)
		    {
			dlg.dispose();
		    }
		});
		     
	dlg.pack();
	QSwingUtilities.showWindow(dlg);
	
    }
    
}
