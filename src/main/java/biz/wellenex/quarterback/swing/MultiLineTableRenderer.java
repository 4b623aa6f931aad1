/*
 * Renders each cell through one reused JTextArea with word wrap. It sizes the area to the column
 * width to measure the wrapped height and caches that height per model column and row. When a
 * height differs from the cached one, it fires a TableRowHeightEvent to a snapshot of the
 * listeners.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell's text on several lines, wrapped at words and at line breaks;
 * tells its listeners when a cell needs another row height.
 **/
public class MultiLineTableRenderer implements TableCellRenderer, TableRowHeightProvider {

	private JTextArea area = new JTextArea();
	private List listeners = new LinkedList();
	// "column,row" -> Integer preferred height
	private Map heights = new HashMap();

	public MultiLineTableRenderer() {
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		area.setFont(table.getFont());
		area.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		area.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		area.setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
		area.setText(value == null ? "" : value.toString());
		// Heights are keyed by model column, so moving columns in the view keeps the cached
		// entries.
		int modelcolumn = table.convertColumnIndexToModel(column);
		// Setting the width first makes getPreferredSize report the wrapped height for that width;
		// the very large height leaves the vertical size unconstrained.
		area.setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		int newheight = area.getPreferredSize().height;
		// An uncached cell reads -1, so its first render always fires an event.
		int oldheight = getPreferredRowHeight(modelcolumn, row);
		if (newheight != oldheight) {
			heights.put(modelcolumn + "," + row, new Integer(newheight));
			TableRowHeightEvent e = new TableRowHeightEvent(this, TableRowHeightEvent.PREFERRED_ROW_HEIGHT,
					modelcolumn, row, oldheight, newheight);
			// Iterates over a copy, so a listener may add or remove listeners during the call
			// without a ConcurrentModificationException.
			for (Iterator it = new LinkedList(listeners).iterator(); it.hasNext();)
				((TableRowHeightListener) it.next()).preferredTableRowHeightChange(e);
		}
		return area;
	}

	public void addTableRowHeightListener(TableRowHeightListener l) {
		listeners.add(l);
		heights.clear(); // tells the new listener every height again
	}

	public void removeTableRowHeightListener(TableRowHeightListener l) {
		listeners.remove(l);
	}

	public int getPreferredRowHeight(int column, int row) {
		// The key joins column and row, so column 2, row 5 is stored as "2,5".
		Integer h = (Integer) heights.get(column + "," + row);
		return h == null ? -1 : h.intValue();
	}
}
