package biz.wellenex.quarterback.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Chooses hotkeys (mnemonics) for labels, unique within a named set.
 * A label gets the same key again when asked for in the same set.
 */
public class Hotkeys {

	private Map usedbyset = new HashMap();
	private Map keysbyset = new HashMap();

	public Hotkeys() {
	}

	/**
	 * @param setname the name of the set of labels (e.g. a dialog)
	 * @param labels the label texts
	 * @param allowed the allowed lower case hotkey characters, null for a-z
	 * @return one String per label: the lower case hotkey or "" for none
	 */
	public synchronized List getHotkeys(String setname, List labels, String allowed) {
		if (allowed == null) allowed = "abcdefghijklmnopqrstuvwxyz";
		Set used = (Set) usedbyset.get(setname);
		Map keys = (Map) keysbyset.get(setname);
		if (used == null) {
			used = new HashSet();
			usedbyset.put(setname, used);
			keys = new HashMap();
			keysbyset.put(setname, keys);
		}
		List retval = new LinkedList();
		for (Iterator it = labels.iterator(); it.hasNext();) {
			String label = String.valueOf(it.next());
			String key = (String) keys.get(label);
			if (key == null) {
				key = "";
				String lower = label.toLowerCase();
				for (int i = 0; i < lower.length(); i++) {
					char c = lower.charAt(i);
					if (c >= 'a' && c <= 'z' && allowed.indexOf(c) >= 0 && !used.contains(new Character(c))) {
						key = String.valueOf(c);
						used.add(new Character(c));
						break;
					}
				}
				keys.put(label, key);
			}
			retval.add(key);
		}
		return retval;
	}
}
