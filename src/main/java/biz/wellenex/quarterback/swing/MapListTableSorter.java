/*
 * Binds to a JTable whose model is a MapListTableModel, installs its MapComparator as that model's
 * constraining comparator, and keeps an ordered list of sort constraints (maps with "KEY" and
 * "ASCENDING") that the comparator uses. Left clicks on the header move or flip constraints and
 * re-sort the model. The first constraint decides which column the inner header renderer marks
 * with an arrow. It listens to the table for model and column-model replacement, to the model for
 * header changes and to the column model for added columns. The static addTo methods build one and
 * register it as a mouse listener on the table header.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.MapComparator;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** <p>
    Sorts a MapListTableModel by clicks on the table header.
    Is fixed on the model and is able to sort on multiple values.
    </p> */
public class MapListTableSorter extends MouseAdapter implements PropertyChangeListener,
    TableColumnModelListener, TableModelListener
{


	/**
	 * Static initializers run in textual order, so the icon path is registered before the two
	 * getIcon calls below.
	 */
	static
	{
		ResourceLoader.addIconPath("biz/wellenex/quarterback/swing/images/");
	}
	/** The ascending icon. */
	private static final Icon ASCENDING_ICON =
			ResourceLoader.getIcon("ascending.png");

	/** The descending icon. */
	private static final Icon DESCENDING_ICON =
			ResourceLoader.getIcon("descending.png");
	/**
	 * The table.
	 */
	protected JTable jt;

	/**
	 * The model of the table.
	 */
	protected MapListTableModel tm;
	/**
	 * The column model of the table.
	 */
	protected TableColumnModel tcm;
	/**
	 * The MapComparator.
	 */
	protected MapComparator mycomparator;
	/**
	 * Most significant first; each element is a Map whose "KEY" is a sort-replace key and whose
	 * "ASCENDING" is a Boolean. A List given to setSortingConstraints is used directly, so header
	 * clicks change the caller's list.
	 */
	protected List sortingconstraints = new LinkedList();
	/**
	 * The column index of the primary sorting.
	 */
	protected int primarycolumn;
	/**
	 * If the primary sorting is ascending.
	 */
	protected boolean primaryascending;
	/**
	 * One renderer instance serves as the header's default renderer and as each column's header
	 * renderer.
	 */
	protected TableCellRenderer tableheaderrenderer;

	/* Constructors: ***************************************************/
	protected MapListTableSorter(MapComparator mcx)
	{	mycomparator = mcx == null ? new MapComparator() : mcx;
		// -1 matches no column, so no arrow is drawn until a constraint is activated.
		primarycolumn = -1;
		tableheaderrenderer = new SortShowingTableHeaderRenderer();
	}
	protected MapListTableSorter()
	{
		this(new MapComparator());
	}
	protected MapListTableSorter(JTable jtx)
	{	this();
		setTable(jtx);
	}
	protected MapListTableSorter(MapComparator mcx, JTable jtx)
	{	this(mcx);
		setTable(jtx);
	}
	protected MapListTableSorter(JTable jtx, Object cx)
	{
		this(jtx);
		setSortingConstraints(cx);
	}
	protected MapListTableSorter(MapComparator mcx, JTable jtx, Object cx)
	{
		this(mcx, jtx);
		setSortingConstraints(cx);
	}

	/* Methods: **************************************************/
	public void setMapComparator(MapComparator mcx)
	{	mycomparator = mcx;
		// tm is used here, so a table must already be bound; the comparator gets the current
		// constraints before the sort.
		tm.setConstrainingComparator(mcx);
		mycomparator.setCompareConstraints(sortingconstraints);
		doSort();
	}
	/** Binds this to the given JTable */
	public void setTable(JTable jtx)
	{	jt = jtx;
		// Order matters: the renderer is installed, then the model is bound and sorted, then the
		// column model is bound, which also sets the per-column renderers.
		jt.addPropertyChangeListener(this);
		jt.getTableHeader().setDefaultRenderer(tableheaderrenderer);
		rebindToModel();
		rebindToColumnModel();
	}
	/**
	 * Regulate the sorting constraints
	 * @param constraints Sorting constraints as key string ("~" prefix for descending), String array,
	 *        single Map or List of Maps ("KEY" = column key, "ASCENDING" = sorting ascending)
	 */
	public void setSortingConstraints(Object constraints)
	{
		if (constraints == null)
		{
			// Null, or an unsupported type in the fallback branch, gives an empty list, which
			// activateSortingConstraints treats as nothing to do.
			sortingconstraints = new LinkedList();
		}
		else if (constraints instanceof String)
		{
			sortingconstraints = new LinkedList();
			sortingconstraints.add(
					sortingConstraintStringToMap((String)constraints));
		}
		else if (constraints instanceof String[])
		{
			sortingconstraints = new LinkedList();
			String [] ss = (String [])constraints;
			for (int i = 0; i < ss.length; i++)
			{
				sortingconstraints.add(sortingConstraintStringToMap(ss[i]));
			}
		}
		else if (constraints instanceof Map)
		{
			sortingconstraints = new LinkedList();
			sortingconstraints.add(constraints);
		}
		else if (constraints instanceof List)
		{
			sortingconstraints = (List)constraints;
		}
		else // Fallback
		{
			sortingconstraints = new LinkedList();
		}
		activateSortingConstraints();
	}
	private Map sortingConstraintStringToMap(String s)
	{
		Map retval = new HashMap();
		// "~price" becomes {KEY=price, ASCENDING=false}; "price" becomes {KEY=price,
		// ASCENDING=true}.
		if (s.startsWith("~"))
		{	retval.put("KEY", s.substring(1));
			retval.put("ASCENDING", Boolean.FALSE);
		}
		else
		{	retval.put("KEY", s);
			retval.put("ASCENDING", Boolean.TRUE);
		}
		return retval;
	}
	protected String getColumnKey(int column)
	{
		return tm.getColumnKey(column);
	}
	protected String getSortReplaceKey(int column)
	{
		return tm.getSortReplaceKey(column);
	}
	protected int getColumnIndex(String key)
	{
		return tm.getColumnIndex(key);
	}
	protected int getColumnIndexBySortReplace(String sortkey)
	{
		return tm.getColumnIndexBySortReplace(sortkey);
	}
	public void mouseClicked(MouseEvent e)
	{
		// The view x-position is turned into a model column, whose sort-replace key is looked up.
		// If that key is the first constraint its direction flips; if it is a later one it moves
		// to the front with its direction kept; if absent it is added in front as ascending.
		// Example: [a asc, b asc], click b gives [b asc, a asc], click b again gives [b desc, a
		// asc].
		if (e.isPopupTrigger() == false && e.getButton() == MouseEvent.BUTTON1)
		{
			int column = jt.convertColumnIndexToModel(jt.getColumnModel().getColumnIndexAtX(e.getX()));
			// getColumnIndexAtX returns -1 for a click beyond the last column.
			if (column < 0)
			{
				return;
			}
			String key = getSortReplaceKey(column);
			Object curentkey;
			boolean isfirst = true;
			Map keymap = null;
			for (Iterator it = sortingconstraints.iterator(); it.hasNext();)
			{
				keymap = (Map)it.next();
				curentkey = keymap.get("KEY");
				if (curentkey.equals(key))
				{
					if (isfirst) // just invert ascending
					{
						keymap.put("ASCENDING", new Boolean(
								!((Boolean)keymap.get("ASCENDING")).booleanValue()));
					}
					else
					{
						it.remove();
					}
					break; // break for
				}
				else
				{
					isfirst = false;
					// Reset so that after the loop a non-null keymap means the key was found.
					keymap = null;
				}
			}
			if (keymap != null) // Existing key; a non-first one was removed and moves to the front.
			{
				if (isfirst == false)
				{
					sortingconstraints.add(0, keymap);
				}
			}
			else
			{
				keymap = new HashMap();
				keymap.put("KEY", key);
				keymap.put("ASCENDING", Boolean.TRUE);
				sortingconstraints.add(0, keymap);
			}
			activateSortingConstraints();
		}
	}

	/**
	 * Retrieves the primary sorting constraints and initializes the primary column for the header icon
	 */
	protected void initPrimarySortingConstraint()
	{
		// With no constraints, primarycolumn and primaryascending keep their previous values.
		if (sortingconstraints.size() == 0)
		{
			return;
		}
		Map primaryconstraints = (Map)sortingconstraints.get(0);
		// KEY holds a sort-replace key, so the column is found through that mapping rather than by
		// column key.
		primarycolumn = getColumnIndexBySortReplace((String)primaryconstraints.get("KEY"));
		primaryascending = ((Boolean)primaryconstraints.get("ASCENDING")).booleanValue();
	}

	/**
	 * Activates the sorting constraints
	 */
	protected void activateSortingConstraints()
	{
		// An empty list leaves the comparator's constraints unchanged and does not sort.
		if (sortingconstraints.size() == 0)
		{
			return;
		}
		initPrimarySortingConstraint();
		mycomparator.setCompareConstraints(sortingconstraints);
		doSort();
	}

	/**
	 * Sorts the table
	 */
	protected void doSort()
	{
		// sortData throws if the model has no constraining comparator, which rebindToModel sets;
		// sortData fires nothing, so the event is fired here.
		tm.sortData();
		tm.fireTableDataChanged();
	}

	/**
	 * Initializes some stuff for binding this to the model
	 */
	protected void rebindToModel()
	{
		if (tm != null)
		{
			// The previous model stops sorting with this comparator and stops notifying this
			// sorter.
			tm.setConstrainingComparator(null);
			tm.removeTableModelListener(this);
		}
		// The cast fails with ClassCastException if the table's model is not a MapListTableModel.
		tm = (MapListTableModel)jt.getModel();
		tm.setConstrainingComparator(mycomparator);
		doSort();
		tm.addTableModelListener(this);
	}

	/**
	 * Sets the table header renderer for all columns
	 */
	private void setAllTableHeaderRenderers()
	{
		Enumeration enu = tcm.getColumns();
		while (enu.hasMoreElements())
		{
			((TableColumn)enu.nextElement()).setHeaderRenderer(tableheaderrenderer);
		}
	}

	/**
	 * Initializes the column model listening
	 */
	private void rebindToColumnModel()
	{
		TableColumnModel newtcm = jt.getColumnModel();
		// An unchanged column model is skipped, so the listener is not registered twice.
		if (newtcm != tcm)
		{
			if (tcm != null)
			{
				tcm.removeColumnModelListener(this);
			}
			tcm = newtcm;
			tcm.addColumnModelListener(this);
			setAllTableHeaderRenderers();
		}
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// "model" and "columnModel" are the property names JTable fires when those objects are
		// replaced.
		if ("model".equals(evt.getPropertyName()))
		{
			rebindToModel();
		}
		if ("columnModel".equals(evt.getPropertyName()))
		{
			rebindToColumnModel();
		}
	}

	public void tableChanged(TableModelEvent e)
	{
		// A HEADER_ROW first row marks a structure change, after which column indexes may differ,
		// so the primary column is looked up again.
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			initPrimarySortingConstraint();
		}
	}

	public void columnAdded(TableColumnModelEvent e)
	{
		// An added column gets the shared renderer; getToIndex gives the new column's index.
		tcm.getColumn(e.getToIndex()).setHeaderRenderer(tableheaderrenderer);
	}

	public void columnRemoved(TableColumnModelEvent e)
	{
	}

	public void columnMoved(TableColumnModelEvent e)
	{
	}

	public void columnMarginChanged(ChangeEvent e)
	{
	}

	public void columnSelectionChanged(ListSelectionEvent e)
	{
	}

	/* Static methods: *******************************************************/
	public static void addTo(MapComparator mcx, JTable jt)
	{
		// Column selection is switched off on the table before the sorter is attached to its
		// header.
		jt.setColumnSelectionAllowed(false);
		jt.getTableHeader().addMouseListener(
				new MapListTableSorter(mcx, jt));
	}
	public static void addTo(MapComparator mcx, JTable jt, Object cx)
	{
		jt.setColumnSelectionAllowed(false);
		jt.getTableHeader().addMouseListener(
				new MapListTableSorter(mcx, jt, cx));
	}
	/** Works only if the table uses a MapListTableModel. */
	public static void addTo(JTable jt, Object cx)
	{
		jt.setColumnSelectionAllowed(false);
		jt.getTableHeader().addMouseListener(
				new MapListTableSorter(jt, cx));
	}
	public static void addTo(JTable jt)
	{
		// Null constraints give an empty list, so the only sort is the one done while binding the
		// model.
		addTo(jt, null);
	}

	private class SortShowingTableHeaderRenderer extends DefaultTableCellRenderer
	{

		public SortShowingTableHeaderRenderer()
		{
			super();
			setHorizontalAlignment(CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object
				value, boolean isSelected, boolean hasFocus, int row, int
				column)
		{

			if (table != null)
			{
				JTableHeader header = table.getTableHeader();
				if (header != null)
				{
					// Colours and font are copied from the header on each call, since the one
					// instance draws every header cell.
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					setFont(header.getFont());
				}
			}
			// Only the primary column gets an icon, chosen by its direction; every other column's
			// icon is cleared.
			setIcon(column == primarycolumn ? (primaryascending
					? ASCENDING_ICON : DESCENDING_ICON) : null);
			setText((value == null) ? "" : value.toString());
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			return this;
		}
	}

	protected class ComponentBasedReconnector extends ComponentAdapter
	{

		public ComponentBasedReconnector()
		{
		}

		public void componentShown(ComponentEvent e)
		{
			// Rebinding on show picks up the table's current model, moving the comparator and
			// listener to it and re-sorting.
			rebindToModel();
		}
	}
}
