package biz.wellenex.quarterback.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import biz.wellenex.quarterback.util.NumberedString;

/** A combo box model of NumberedStrings, showing their names. */
public class NumberedStringComboBoxModel extends AbstractListModel implements ComboBoxModel {

	private List items = new ArrayList();
	private Object selected;

	// shows the name of a NumberedString; each item is distinct even if names repeat
	private static final class Item {
		final NumberedString ns;

		Item(NumberedString ns) {
			this.ns = ns;
		}

		public String toString() {
			return ns.getName();
		}
	}

	public NumberedStringComboBoxModel() {
	}

	public void clear() {
		int last = items.size() - 1;
		items.clear();
		selected = null;
		if (last >= 0) fireIntervalRemoved(this, 0, last);
	}

	public void add(NumberedString ns) {
		items.add(new Item(ns));
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
	}

	public int getSize() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return items.get(index);
	}

	public void setSelectedItem(Object o) {
		selected = o;
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem() {
		return selected;
	}

	/** @return the number of the entry at the index, -1 for an invalid index */
	public int GUI2NSIdx(int guiindex) {
		if (guiindex < 0 || guiindex >= items.size()) return -1;
		return ((Item) items.get(guiindex)).ns.getNr();
	}

	/** @return the index of the first entry with that number, or -1 */
	public int NS2GUIIdx(int nr) {
		for (int i = 0; i < items.size(); i++)
			if (((Item) items.get(i)).ns.getNr() == nr) return i;
		return -1;
	}
}
