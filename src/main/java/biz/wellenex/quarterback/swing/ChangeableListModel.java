package biz.wellenex.quarterback.swing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/** A list model whose elements can be added and removed; each change is told to its listeners. */
public class ChangeableListModel extends AbstractListModel {

	private List elements = new ArrayList();
	private JList list;

	public ChangeableListModel() {
	}

	public int getSize() {
		return elements.size();
	}

	public Object getElementAt(int index) {
		return elements.get(index);
	}

	public void add(Object o) {
		elements.add(o);
		fireIntervalAdded(this, elements.size() - 1, elements.size() - 1);
	}

	public void addAll(Collection c) {
		if (c.isEmpty()) return;
		int first = elements.size();
		elements.addAll(c);
		fireIntervalAdded(this, first, elements.size() - 1);
	}

	public Object remove(int index) {
		Object retval = elements.remove(index);
		fireIntervalRemoved(this, index, index);
		return retval;
	}

	public void clear() {
		if (elements.isEmpty()) return;
		int last = elements.size() - 1;
		elements.clear();
		fireIntervalRemoved(this, 0, last);
	}

	/** Removes the elements not in keep, and removes from keep those kept here. */
	public void trimToExternalList(List keep) {
		for (int i = elements.size() - 1; i >= 0; i--) {
			if (keep.contains(elements.get(i))) keep.remove(elements.get(i));
			else remove(i);
		}
	}

	/** Remembers the list that shows this model. */
	public void setList(JList list) {
		this.list = list;
	}
}
