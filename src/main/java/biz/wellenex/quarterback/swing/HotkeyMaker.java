package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.Hotkeys;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/** Automatically set hotkeys that can be immediately used.
 * Consults a {@link biz.wellenex.quarterback.util.Hotkeys Hotkeys}
 * object for the hotkeys to assign. The mnemonic is derived from the
 * first character of each hotkey returned. */
public final class HotkeyMaker {
    /** Set the hotkeys for the objects in the list.
     * @param objects a list of objects
     * @param hotkeys a Hotkeys object maintaining the sets of used hotkeys
     * @param name a name identifying the set of objects
     * @param allowed string; the characters are allowed as hotkeys
     */
    public static void forListOfObjects(List objects,
				Hotkeys hotkeys, String name, String allowed) {
	List names = new LinkedList();
	List elements = new LinkedList();
	Iterator objectIt = objects.iterator();
	while (objectIt.hasNext()) {
	    String s = null;
	    Object o = objectIt.next();
	    if (o == null)
		continue;
	    if (o instanceof javax.swing.Action) {
		s = (String)(((javax.swing.Action)o).getValue(Action.NAME));
	    } else if (o instanceof javax.swing.AbstractButton) {
		s = ((javax.swing.AbstractButton)o).getText();
	    }
	    if (s!= null && s.length() > 0) {
		names.add(s);
		elements.add(o);
	    }
	}
	Iterator hks = hotkeys.getHotkeys(name, names, allowed).iterator();
	Iterator elementIt = elements.iterator();
	while (elementIt.hasNext()) {
	    Object o = elementIt.next();
	    String hk = (String)(hks.next());
	    if (hk.length() > 0) {
		try {
		    if (o instanceof Action) {
			((Action)o).putValue(Action.MNEMONIC_KEY,
				    new Integer(hk.charAt(0)-32));
			continue;
		    }
		    if (o instanceof AbstractButton) {
			((AbstractButton)o).setMnemonic(hk.charAt(0)-32);
		    }
		} catch (Exception e) {
		}
	    }
	}
    }

    /** Set the hotkeys for the actions in the list.
     * @param actions a list of Action objects where a value for NAME is set
     * @param hotkeys a Hotkeys object maintaining the sets of used hotkeys
     * @param name a name identifying the set of Actions
     * @param allowed string; the characters are allowed as hotkeys
     */
    public static void forActions(List actions,
				Hotkeys hotkeys, String name, String allowed) {
	forListOfObjects(actions, hotkeys, name, allowed);
    }
    
    /** Set the hotkeys for the menu item names in the menu and its submenus.
     * The assigned hotkeys are unique for the corresponding label named
     * {@code name}.
     * @param themenu the menu to assign hotkeys to
     * @param hotkeys a Hotkeys object maintaining the sets of used hotkeys
     * @param name a name identifying the menu
     * @param allowed string; the characters are allowed as hotkeys
     */
    public static void forMenu(JMenu themenu,
				Hotkeys hotkeys, String name, String allowed) {
	List names = new LinkedList();
	List elements = new LinkedList();
	Iterator menuIt = Arrays.asList(themenu.getMenuComponents()).iterator();
	while (menuIt.hasNext()) {
	    Component c = (Component)(menuIt.next());
	    if (c == null ||  ! (c instanceof AbstractButton))
		continue;
	    String text = ((AbstractButton)c).getText();
	    if (text != null) {
		names.add(text);
		elements.add(c);
	    }
	    if (c instanceof JMenu) {
		forMenu((JMenu)c, hotkeys,
		    name+ (text ==null? Integer.toString((int)(Math.random()*100.0)) : text),
		    allowed);
	    }
	}
	Iterator hks = hotkeys.getHotkeys(name, names, allowed).iterator();
	Iterator elementIt = elements.iterator();
	while (elementIt.hasNext()) {
	    try {
		((AbstractButton)(elementIt.next())).
		    setMnemonic(((String)(hks.next())).charAt(0)-32);
	    } catch (Exception e) {
	    }
	}
    }

    /** Set the hotkeys for the JMenuBar's menu names.
     * The assigned hotkeys are unique for the corresponding label named
     * {@code name}.
     * @param themenubar the menu to assign hotkeys to
     * @param hotkeys a Hotkeys object maintaining the sets of used hotkeys
     * @param name a name identifying the menu
     * @param allowed string; the characters are allowed as hotkeys
     * @param withsubmenus whether to set hotkeys for submenus
     */
    public static void forMenuBar(JMenuBar themenubar,
				Hotkeys hotkeys, String name, String allowed,
				boolean withsubmenus) {
	List names = new LinkedList();
	List elements = new LinkedList();
	int i=0;
	Iterator barIt = Arrays.asList(themenubar.getComponents()).iterator();
	while (barIt.hasNext()) {
	    try {
		AbstractButton ab = (AbstractButton)(barIt.next());
		if (ab==null)
		    continue;
		elements.add(ab);
		names.add(ab.getText());
		if (withsubmenus && ab instanceof JMenu) {
		    forMenu((JMenu)ab, hotkeys, name+ ++i, allowed);
		}
	    } catch (ClassCastException e) {
	    }
	}
	Iterator hks = hotkeys.getHotkeys(name, names, allowed).iterator();
	Iterator elementIt = elements.iterator();
	while (elementIt.hasNext()) {
	    try {
		((AbstractButton)elementIt.next()).
		    setMnemonic(((String)hks.next()).charAt(0)-32);
	    } catch (Exception e) {
	    }
	}
    }
    
    /** Set the hotkeys for the labelled components in a container.<br>
     * The assignment will be made for buttons with text and for JLabels
     * that are associated to a component, searching nested containers too.
     * @param thecontainer the Component to assign hotkeys in
     * @param hotkeys a Hotkeys object maintaining the sets of used hotkeys
     * @param name a name identifying the container and its contents
     * @param allowed string; the characters are allowed as hotkeys
     * @param ignorecomponents a set of Components to skip (may be null)
     */
    public static void forContainer(Container thecontainer,
				Hotkeys hotkeys, String name, String allowed,
				Set ignorecomponents) {
	List names = new LinkedList();
	List elements = new LinkedList();
	collectForContainer(names, elements, thecontainer, ignorecomponents);
	Iterator hks = hotkeys.getHotkeys(name, names, allowed).iterator();
	Iterator it = elements.iterator();
	while (it.hasNext()) {
	    Component c = (Component)(it.next());
	    try {
		int mnemonic = ((String)(hks.next())).charAt(0)-32;
		if (c instanceof JLabel) {
		    ((JLabel)c).setDisplayedMnemonic(mnemonic);
		    continue;
		}
		if (c instanceof AbstractButton) {
		    ((AbstractButton)c).setMnemonic(mnemonic);
		}
	    } catch (IndexOutOfBoundsException e) {
	    }
	}
    }
    private static void collectForContainer(List names, List elements,
			Container thecontainer,
			Set ignorecomponents) {
	List containers = new LinkedList();
	Iterator it = Arrays.asList(thecontainer.getComponents()).iterator();
	while (it.hasNext()) {
	    Component c = (Component)(it.next());
	    if (c == null || ignorecomponents !=null &&
					ignorecomponents.contains(c))
		continue;
	    String s = null;
	    if (c instanceof JLabel && ((JLabel)c).getLabelFor() != null) {
		s = ((JLabel)c).getText();
	    } else if (c instanceof AbstractButton) {
		s = ((AbstractButton)c).getText();
	    }
	    if (s !=null && s.length() > 0) {
		names.add(s);
		elements.add(c);
	    }
	    if (c instanceof Container) {
		containers.add(c);
	    }
	}
	Iterator containerIt = containers.iterator();
	while (containerIt.hasNext()) {
	    collectForContainer(names, elements,
				(Container)containerIt.next(), ignorecomponents);
	}
    }
}
