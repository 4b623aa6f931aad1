package biz.wellenex.quarterback.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/** A chain of ResourceBundles: a key is looked up in each added bundle in turn,
 * the first hit wins. See {@link RB#getBundle(String, java.util.Locale)}.
 */
public class HierarchicalResourceBundle extends ResourceBundle {

	private List bundles = new LinkedList();

	public HierarchicalResourceBundle() {
	}

	/** Appends a bundle to the end of the chain. */
	public void addBundle(ResourceBundle rb) {
		bundles.add(rb);
	}

	/** @return true if no bundle has been added */
	public boolean isEmpty() {
		return bundles.isEmpty();
	}

	protected Object handleGetObject(String key) {
		for (Iterator it = bundles.iterator(); it.hasNext();) {
			try {
				return ((ResourceBundle) it.next()).getObject(key);
			} catch (MissingResourceException mre) {
			}
		}
		return null;
	}

	public Enumeration getKeys() {
		Set keys = new LinkedHashSet();
		for (Iterator it = bundles.iterator(); it.hasNext();) {
			for (Enumeration e = ((ResourceBundle) it.next()).getKeys(); e.hasMoreElements();)
				keys.add(e.nextElement());
		}
		return new IteratorEnumeration(keys.iterator());
	}
}
