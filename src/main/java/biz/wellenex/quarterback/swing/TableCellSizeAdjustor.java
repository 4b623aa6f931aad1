/*
 * Sizes the columns and rows of a JTable to fit what its cell renderers, header renderers and,
 * optionally, cell editors prefer, and keeps those sizes current as the table changes.
 * Table-model, column-model, viewport, property and row-height events either queue row-range
 * instructions or request a full rescan, then call toggleAdjustment, which posts one pass with
 * SwingUtilities.invokeLater. That pass, runAdjustment, rebuilds per-column maxima, applies widths
 * and row heights, and resets the pending flag so the next event can post again. Columns whose
 * renderer is a MultiLineTableRenderer are not measured; they share whatever viewport width the
 * other columns leave.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class
      TableCellSizeAdjustor
implements TableModelListener, TableColumnModelListener, ChangeListener, PropertyChangeListener, TableRowHeightListener
{
  /** set only column width to default column preferred width plus width offset */
  public static final int ADJUST_WIDTH = 1;
  /** set only row height */
  public static final int ADJUST_HEIGHT = 2;
  /** set both the row height and the column width */
  public static final int ADJUST_BOTH = ADJUST_WIDTH | ADJUST_HEIGHT;
  /** set all row heights to the value of the highest one */
  public static final int ADJUST_HEIGHT_GLOBALLY = 4;
  /** set all row heights to the value of the highest one and set column widths */
  public static final int ADJUST_BOTH_HEIGHT_GLOBALLY = ADJUST_BOTH | ADJUST_HEIGHT_GLOBALLY;
  /** Width to add to max width of elements column header */
  public static final int WIDTHOFFSET = 6;

  /**
   * Result codes passed between adjustColumnPart, adjustCompleteColumn and finishSingleAdjustment:
   * RESIZECOMPLETELY asks for a full column rescan, SETBOTH applies width and height, and
   * DONOTHING applies neither.
   */
  private static final int        RESIZECOMPLETELY      = 0;
  private static final int        SETHEIGHT             = 1;
  private static final int        SETWIDTH              = 2;
  private static final int        SETBOTH               = 3;
  private static final int        DONOTHING             = 4;

  /**
   * Key under which RowHeightStorage caches each row's maximum height, alongside the real column
   * keys.
   */
  private static final Integer ROWMAX  = new Integer (-1);

  private JTable jt;
  private TableModel            tm;
  private TableColumnModel      tcm;
  private boolean               adjustwidth;
  private boolean               adjustheight;
  private boolean               adjustheightglobally;
  private boolean               toggleadjust;
  private boolean               checkeditor;
  private boolean               enabled;
  private boolean               postponeadjustment;
  /**
   * Largest measured width per column and, in maxwidthidx, the row that produced it; the row index
   * lets adjustColumnPart notice when that cell shrinks.
   */
  private int []        maxwidth;
  private int []        maxwidthidx;
  private int []        maxheight;
  private int []        maxheightidx;
  /**
   * Columns fetched from the column model by index in initArrays; an entry stays null when the
   * model has more columns than the view.
   */
  private TableColumn []        tablecolumn;
  /**
   * Row count as adjusted by insert and delete events; used as the upper bound of instructions
   * queued by shiftIndices.
   */
  private int                   maxrow;
  /**
   * Greatest height seen over all columns since the last initArrays; it starts at 4 and
   * collectHeights only ever raises it.
   */
  private int                   allmaxheight;
  private int                   columncount;
  private boolean               recalccompletely;
  /**
   * Pending AdjustmentInstructions, merged as they arrive and cleared at the end of every
   * runAdjustment.
   */
  private List                  ajis;
  /**
   * Together with divisor, the shrink threshold fraction divident/divisor used in
   * adjustColumnPart.
   */
  private int                   divident;
  private int                   divisor;
  private TableCellRenderer     headerrenderer;
  private JViewport             parentviewport;
  /**
   * Summed width of columns that do not fill; -1 means it has not been computed yet.
   */
  private int                   fixedwidth;
  /**
   * Indices of columns rendered by a MultiLineTableRenderer, rebuilt in initArrays and extended by
   * handleCellRenderer.
   */
  private QuickIntArray         fillingcolumns;
  private QuickIntArray         lockedcolumns;
  private RowHeightStorage      rowheightstorage;
  private Set                   rowheightproviders;
  private boolean               checkheader = true;

      /**
       * Maps row to a map of column to preferred height, reported by TableRowHeightProviders, with
       * a cached per-row maximum under ROWMAX.
       */
      private class
    RowHeightStorage
  {
    private Map storage;
    public
        RowHeightStorage ()
    {
      storage = new HashMap ();
    }
    /**
     * A value of -1 or less removes the cell's entry. The cached maximum is raised when the new
     * value exceeds it and dropped when the cell that changed may have been the one holding it.
     */
    public void
        setValue (int row, int column, int value)
    { Integer      rowi
                        =   new Integer (row),
                   columni
                        =   new Integer (column),
                   valuei
                        =   new Integer (value);
      Map    columnmap
                        =   (Map) storage.get (rowi);

      if (columnmap == null)
      {
        // A negative value for a row with no map has nothing to remove, so it is ignored.
        if (value > -1)
        {
          columnmap     =   new HashMap ();
          storage.put (rowi, columnmap);
          columnmap.put (columni, valuei);
          columnmap.put (ROWMAX, valuei);
        }
      }
      else
      { Integer      oldvalue
                        =   (Integer) columnmap.get (columni),
                   oldmax
                        =   (Integer) columnmap.get (ROWMAX);

        if (value > -1)
        { columnmap.put (columni, valuei);

          if (oldmax != null)
          { int            oldmaxx
                        =   oldmax.intValue ();

            // Example: max 40, this cell goes from 40 to 30; 40 < 30 is false and the old value 40
            // >= 40, so the cache is dropped because another cell may now be highest.
            if (oldmaxx < value)
              columnmap.put (ROWMAX, valuei);
            else
            if (oldvalue != null && oldvalue.intValue () >= oldmaxx)
              columnmap.remove (ROWMAX);  // undecideable -- will be revisited
                                          // when row height is queried
          }
        }
        else
        { columnmap.remove (columni);
          // Removing the cell that held the maximum invalidates the cache the same way.
          if (oldmax != null && oldvalue != null && oldvalue.intValue () >= oldmax.intValue ())
            columnmap.remove (ROWMAX);
          if (columnmap.size () == 0)
            storage.remove (rowi);
        }
      }
    }
    public void
        dropCache ()
    {
      storage.clear ();
    }
    /**
     * Returns staticheight for rows without reported heights, otherwise the cached maximum,
     * recomputing and caching it when absent.
     */
    public int
        getRowHeight (int row, int staticheight)
    { Map          columnmap
                        =   (Map) storage.get (new Integer (row));

      if (columnmap == null)
        return staticheight;

    {
      Integer      maxvalue
                        =   (Integer) columnmap.get (ROWMAX);

      if (maxvalue != null)
        return maxvalue.intValue ();
    }
    { int            maxx =  -1;
      // ROWMAX is absent here, so only real column values take part in the maximum; maxx stays -1
      // for an empty map.
      for (
            Iterator it =  columnmap.values ().iterator ();
            it.hasNext ();
          )
        maxx    =   Math.max (maxx, ((Integer) it.next ()).intValue ());
      columnmap.put (ROWMAX, new Integer (maxx));
      return maxx;
    }
    }
  }

      /**
       * A queued request to remeasure rows firstrow to lastrow of one column, where column -1
       * stands for every column.
       */
      private class
    AdjustmentInstruction
  {
    public int       firstrow;
    public int       lastrow;
    public int       column;
    public
      AdjustmentInstruction (int fx, int lx, int cx)
    { firstrow  =   fx;
      lastrow   =   lx;
      column    =   cx;
    }
    public boolean
        equals (AdjustmentInstruction aji)
    {
      if (   (firstrow == aji.firstrow)
          && (lastrow  == aji.lastrow)
          && (column   == aji.column)
        )
        return true;
      else
        return false;
    }
    /**
     * Absorbs aji when it has the same column and its rows overlap or touch this range, widening
     * this range as needed. Example: existing 5..10 with 11..15 becomes 5..15; with 2..4 it
     * becomes 2..10; with 12..15 nothing merges and false is returned.
     */
    public boolean
        combine (AdjustmentInstruction aji)
    {
      if (aji.column == column)
      {
        if (aji.firstrow >= firstrow && aji.lastrow <= lastrow)
          return true;
        if (aji.firstrow <= firstrow && aji.lastrow >= lastrow)
        { firstrow      =   aji.firstrow;
          lastrow       =   aji.lastrow;
          return true;
        }
        // Reached only when aji does not start at or before firstrow, so only the upper end needs
        // to grow.
        if (aji.firstrow <= lastrow + 1 && aji.lastrow >= lastrow)
        { lastrow       =   aji.lastrow;
          return true;
        }
        // Reached only when aji ends before lastrow, so only the lower end needs to grow.
        if (aji.firstrow <= firstrow && aji.lastrow >= firstrow - 1)
        { firstrow      =   aji.firstrow;
          return true;
        }
      }
      return false;
    }
    public String
        toString ()
    {
      return new StringBuilder ("<AdjustmentInstruction: 1st row: ")
                 .append (firstrow)
                 .append (", last row: ")
                 .append (lastrow)
                 .append (", column: ")
                 .append (column == -1 ? "ALL" : Integer.toString (column))
                 .append (">")
                 .toString ();
    }
  }

  /**
   * initializes with adjustment modes for both column width and
   * row height, not respecting the editors set for the cells.
   */
  public static TableCellSizeAdjustor
      adjustorForTable (JTable jt)
  {
    return new TableCellSizeAdjustor (jt, ADJUST_BOTH, false, true);
  }

  public static TableCellSizeAdjustor
      adjustorForTable (JTable jt, int mode)
  {
    return new TableCellSizeAdjustor (jt, mode, false, true);
  }

  public static TableCellSizeAdjustor
      adjustorForTable (JTable jt, boolean checkeditor)
  {
    return new TableCellSizeAdjustor (jt, ADJUST_BOTH, checkeditor, true);
  }

  public static TableCellSizeAdjustor
      adjustorForTable  (JTable jt, int mode, boolean checkeditor)
  {
    return new TableCellSizeAdjustor (jt, mode, checkeditor, true);
  }

  public static TableCellSizeAdjustor
      adjustorForTable  (JTable jt, int mode, boolean checkeditor, boolean checkheader)
  {
    return new TableCellSizeAdjustor (jt, mode, checkeditor, checkheader);
  }

    /**
     * Turns off JTable auto-resizing so the widths set here are kept, then registers for table,
     * model and column-model events. A full recalculation is marked pending, but nothing runs
     * until the first event calls toggleAdjustment.
     */
    private
      TableCellSizeAdjustor  (JTable jtx, int mode, boolean checkeditorx, boolean checkheaderx)
  { jt          =   jtx;
    jt.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
    jt.addPropertyChangeListener (this);
    tm          =   jt.getModel ();
    tcm         =   jt.getColumnModel ();
    tm.addTableModelListener (this);
    tcm.addColumnModelListener (this);
    // Mode is a bit set; for example ADJUST_BOTH_HEIGHT_GLOBALLY, which is 7, turns on all three
    // flags.
    adjustwidth =   (mode & ADJUST_WIDTH) > 0;
    adjustheight=   (mode & ADJUST_HEIGHT) > 0;
    adjustheightglobally
                =   (mode & ADJUST_HEIGHT_GLOBALLY) > 0;
    toggleadjust=   true;
    checkeditor =   checkeditorx;
    checkheader = checkheaderx;
    ajis        =   new ArrayList ();
    divident    =   3;
    divisor     =   4;
    recalccompletely
                =   true;
    maxrow      =   0;
    enabled     =   true;
    postponeadjustment
                =   false;
    // Shared default header renderer, installed on columns that have none so header cells can be
    // measured.
    headerrenderer
                =   (new JTableHeader ()).getDefaultRenderer ();

    { Component c
                =   jt.getParent ();

      // Only a table already placed in a JViewport gets a viewport here; without one,
      // adjustFillingColumns does nothing.
      if (c instanceof JViewport)
      { parentviewport
                =   (JViewport) c;
        parentviewport.addChangeListener (this);
      }
    }

    fillingcolumns
                =   new QuickIntArray (true, true);
    rowheightstorage
                =   new RowHeightStorage ();
    rowheightproviders
                =   new HashSet ();
    fixedwidth  =   -1;
    lockedcolumns
                =   new QuickIntArray (true, true);

    // Makes this adjustor reachable through the table, and links it to a header configurator
    // stored on the table if one is present.
    jt.putClientProperty ("cellsizeadjustor", this);
    { Object     o
                =   jt.getClientProperty ("headerconfigurator");

      if (o != null && o instanceof TableHeaderConfigurator)
        ((TableHeaderConfigurator) o).setTableCellSizeAdjustor (this);
    }
  }

  /**
   * rebinds listeners to TableModel and TableColumnModel.
   * to be used after calling jt.setModel() or jt.setColumnModel().
   */
  public void
      reBindListeners ()
  {
    rebindToModel ();
    rebindToColumnModel ();
  }

    /**
     * Runs only when the table's model instance differs from the one listened to, then moves the
     * listener and requests a full rescan.
     */
    private void
        rebindToModel ()
  { TableModel  newtm
                =   jt.getModel ();

    if (newtm != tm)
    {
      if (tm != null)
        tm.       removeTableModelListener (this);
      tm        =   newtm;
      tm.         addTableModelListener (this);
      recalccompletely
                =   true;
      toggleAdjustment ();
    }
  }

    private void
        rebindToColumnModel ()
  { TableColumnModel
                newtcm
                =   jt.getColumnModel ();

    if (newtcm != tcm)
    {
      if (tcm != null)
        tcm.        removeColumnModelListener (this);
      tcm       =   newtcm;
      tcm.        addColumnModelListener (this);
      recalccompletely
                =   true;
      toggleAdjustment ();
    }
  }

  /**
   * sets the fraction < 100 % that one value must have of another
   * to trigger a new max value.
   * <br>Defaults: 3/4 (75 %)
   */
  public void
      setReadjustFraction (int dividentx, int divisorx)
  {
    divident    =   dividentx;
    divisor     =   divisorx;
  }

  /**
   * sets which columns may not be auto-adjusted any more.
   * To un-set, set qia null.
   */
  public void
      setLockedColumns (QuickIntArray qia)
  {
    if (qia == null)
      lockedcolumns.clear ();
    else
      lockedcolumns =   new QuickIntArray (qia);
    recalccompletely
                =   true;
    toggleAdjustment ();
  }

  /**
   * While a full rescan is already pending, events only schedule it; otherwise inserts, deletes
   * and updates are turned into queued instructions. Every event ends with toggleAdjustment.
   */
  public void
      tableChanged (TableModelEvent e)
  {
    if (!recalccompletely)
      switch (e.getType ())
      {
      // Example: deleting rows 3..5 lowers maxrow by 3 and calls shiftIndices(3, -3).
      case TableModelEvent.DELETE: // delete
        maxrow             -=    e.getLastRow () - e.getFirstRow () + 1;
        shiftIndices (e.getFirstRow (), e.getFirstRow () - e.getLastRow () - 1);
        break;
      case TableModelEvent.UPDATE: // update
        // A structure or whole-data change, or a row count differing from maxrow, cannot be
        // handled row by row, so queued instructions are discarded in favour of a full rescan.
        if (   (   e.getColumn ()   == TableModelEvent.ALL_COLUMNS
                && (   e.getFirstRow () == TableModelEvent.HEADER_ROW
                    || (   e.getFirstRow ()   == 0
                        && e.getLastRow ()    == Integer.MAX_VALUE
                       )
                   )
               )
            || tm.getRowCount () != maxrow
           )
        { recalccompletely
                    =   true;
          ajis.clear ();
        }
        else
          if (lockedcolumns.contains (e.getColumn ()))
          {
            // Updates to locked columns are not measured, but a change there can alter the space
            // left for filling columns. Other updates queue their rows, clamped to maxrow, so a
            // last row of Integer.MAX_VALUE is not scanned literally.
            if (   fillingcolumns.length () > 0
                && !fillingcolumns.contains (e.getColumn ())
               )
              adjustFillingColumns (true);
          }
          else
            insertAJI (new AdjustmentInstruction (e.getFirstRow (), Math.min (maxrow, e.getLastRow ()), e.getColumn ()));
        break;
      // Inserted rows move the recorded max-width rows below them down by the number inserted,
      // then the new rows are queued for measurement.
      case TableModelEvent.INSERT: // insert
        maxrow             +=     e.getLastRow () - e.getFirstRow () + 1;
        if (e.getFirstRow () < maxrow)
          shiftIndices (e.getFirstRow (), e.getLastRow () - e.getFirstRow () + 1);
        if (!lockedcolumns.contains (e.getColumn ()))
          insertAJI (new AdjustmentInstruction (e.getFirstRow (), e.getLastRow (), e.getColumn ()));
        break;
      default:
      }
    toggleAdjustment ();
  }

  public void
      columnAdded (TableColumnModelEvent e)
  {
    recalccompletely
                    =   true;
    toggleAdjustment ();
  }

  public void
      columnRemoved (TableColumnModelEvent e)
  {
    recalccompletely
                    =   true;
    toggleAdjustment ();
  }

  public void
      columnMoved (TableColumnModelEvent e) {}

  public void
      columnMarginChanged (ChangeEvent e) {}

  public void
      columnSelectionChanged (ListSelectionEvent e) {}


  /**
   * reacts on viewport changes (used to readjust column sizes).
   */
      public void
    stateChanged (ChangeEvent e)
  {
    // Viewport size changes only redistribute width among filling columns, reusing the cached
    // fixedwidth.
    adjustFillingColumns (false);
  }

    public void
  propertyChange (PropertyChangeEvent evt)
  {
    if (evt.getSource () == jt)
    {
      if ("model".equals (evt.getPropertyName ()))
        rebindToModel ();
      if ("columnModel".equals (evt.getPropertyName ()))
        rebindToColumnModel ();
    }
    else
    if (evt.getSource () instanceof TableColumn && "width".equals (evt.getPropertyName ()))
    {
      TableColumn            tc
                        =   (TableColumn) evt.getSource ();
      int                    colidx
                        =   tc.getModelIndex ();
      int                    newlength
                        =   ((Integer) evt.getNewValue ()).intValue ();

      // Fires only when a measured column's width differs from the width this class sets, maxwidth
      // plus WIDTHOFFSET, so its own resizes do not recompute the layout.
      if (        colidx < maxwidth.length
          &&  !   fillingcolumns.contains (colidx)
          &&      newlength != maxwidth [colidx] + WIDTHOFFSET
         )
        adjustFillingColumns (true);
    }
  }

  public void
      preferredTableRowHeightChange (TableRowHeightEvent e)
  {
    // Stores the cell's reported height and applies the resulting height of that row at once,
    // without waiting for a scheduled pass.
    rowheightstorage.setValue (e.getRowIndex (), e.getColumnIndex (), e.getNewValue ());
    setTableRowHeight (e.getRowIndex ());
  }

  public void
      tableRowHeightChange (TableRowHeightEvent e) {}

  public void
      tableRowHeightDropCache (TableRowHeightEvent e)
  {
    rowheightstorage.dropCache ();
  }

    /**
     * Posts at most one runAdjustment at a time: toggleadjust is false from posting until the end
     * of that run, so events in between only add work to the pending pass.
     */
    public void
  toggleAdjustment ()
  {
    // While disabled the request is only noted in postponeadjustment, and toggleadjust stays false
    // until a run resets it.
    if (toggleadjust)
    {
      toggleadjust
                        =   false;

      if (enabled)
        SwingUtilities.invokeLater
        (
          new Runnable ()
          {
            public void
              run ()
            {
              runAdjustment ();
            }
          }
        );
      else
        postponeadjustment
                =   true;
    }
  }

    /**
     * Enabling posts the postponed run when one was requested while disabled; disabling forgets
     * any postponed request.
     */
    public void
  setEnabled (boolean enable)
  {
    if (enable == enabled)
      return;

    enabled     =   enable;

    if (enabled)
    { if (postponeadjustment)
        SwingUtilities.invokeLater
        (
          new Runnable ()
          {
            public void
              run ()
            {
              runAdjustment ();
            }
          }
        );
    }
    else
      postponeadjustment
                =   false;
  }

  public boolean
      isEnabled ()
  {
    return enabled;
  }

    /**
     * Moves recorded max-width row indices after an insert (offset > 0) or delete (offset < 0)
     * that starts at row begin. Only indices greater than begin are touched.
     */
    private void
  shiftIndices (int begin, int offset)
  {
    for (int i = 0; i < columncount; i++)
      if (maxwidthidx [i] > begin)
      {
        // Example: begin 3, offset -3 deletes rows 3..5. An index of 4 lies in the removed rows,
        // so its maximum is discarded and the whole column is queued; an index of 8 becomes 5.
        if (   offset   < 0
            && maxwidthidx [i] < begin - offset
           )
        {
          maxwidthidx [i]
                      =     -1;
          maxwidth [i]
                      =     -1;
          insertAJI (new AdjustmentInstruction (0, maxrow, i));
        }
        else
        {
          maxwidthidx [i]
                      +=    offset;
        }
      }
  }

    /**
     * Keeps the queue short by merging into the first instruction that can absorb the new one,
     * appending only when none can.
     */
    private void
  insertAJI (AdjustmentInstruction aji)
  {
    for (int i = 0; i < ajis.size (); i++)
      if (((AdjustmentInstruction) ajis.get (i)).combine (aji))
        return;
    ajis.add (aji);
  }

    /**
     * Applies either a full rescan of every column or each queued instruction, then invalidates
     * and repaints table and header so the new sizes are laid out.
     */
    private void
  runAdjustment ()
  {
    if (recalccompletely)
    {
      initArrays ();
      for (int i = 0; i < columncount; i++)
        finishSingleAdjustment (RESIZECOMPLETELY, i);
    }
    else
    {
      for (int i = 0; i < ajis.size (); i++)
      {
        AdjustmentInstruction aji = (AdjustmentInstruction) ajis.get (i);
        // An instruction for column -1 is applied to each column in turn.
        if (aji.column == -1)
        {
          for (int j = 0; j < columncount; j++)
            finishSingleAdjustment (adjustColumnPart (aji.firstrow, aji.lastrow, j), j);
        }
        else
          finishSingleAdjustment (adjustColumnPart (aji.firstrow, aji.lastrow, aji.column), aji.column);
      }
    }

    { JTableHeader jth  =   jt.getTableHeader ();
      jt.               invalidate ();
      jth.              invalidate ();
      jt.               repaint ();
      jth.              repaint ();
    }

    // These resets come last so that events raised while applying sizes add to the current pass
    // instead of posting another.
    toggleadjust
                =   true;
    recalccompletely=   false;
    ajis.       clear ();
  }

    /**
     * In global mode the shared table row height only grows. Otherwise the row gets its highest
     * reported cell height, or allmaxheight when no cell in it has reported.
     */
    private void
        setTableRowHeight (int row)
  {
    if (adjustheightglobally)
    {
      if (jt.getRowHeight () < allmaxheight)
        jt.setRowHeight (allmaxheight);
    }
    else
    { int rh = rowheightstorage.getRowHeight (row, allmaxheight);

      // Skips setRowHeight when the height is already right, avoiding a needless relayout.
      if (rh != jt.getRowHeight (row))
        jt.setRowHeight (row, rh);
    }
  }

    /**
     * Without global mode every row is set individually, from the last row up.
     */
    private void
        setTableRowHeight ()
  {
    if (!adjustheightglobally)
    {
      for (int i = jt.getRowCount () - 1; i >= 0; i--)
        setTableRowHeight (i);
      return;
    }

    if (jt.getRowHeight () < allmaxheight)
      jt.setRowHeight (allmaxheight);
  }

    /**
     * Locked columns are never resized. A RESIZECOMPLETELY result is first turned into a full
     * column scan, which always reports SETBOTH.
     */
    private void
  finishSingleAdjustment (int instr, int column)
  { if (lockedcolumns.contains (column)) return;

    if (instr == RESIZECOMPLETELY)
      instr =   adjustCompleteColumn (column);
    // Width is the largest measured width plus WIDTHOFFSET. A missing view column throws
    // NullPointerException, which is ignored.
    if (adjustwidth  &&  (instr == SETWIDTH  || instr == SETBOTH))
      try
      { tablecolumn [column].
                setWidth (maxwidth [column] + WIDTHOFFSET);
        tablecolumn [column].
                setPreferredWidth (maxwidth [column] + WIDTHOFFSET);
      }
      catch (NullPointerException  e)  {}
    // collectHeights runs only when height adjustment applies, and row heights are touched only if
    // the overall maximum grew.
    if (   adjustheight && (instr == SETHEIGHT || instr == SETBOTH)
        && collectHeights () == SETHEIGHT
       )
      setTableRowHeight ();
    adjustFillingColumns (true);
  }

    /**
     * Splits the viewport width left over by fixed columns evenly among filling columns. With
     * recalcfixedwidth false it reuses the last computed fixedwidth.
     */
    private void
  adjustFillingColumns (boolean recalcfixedwidth)
  {
    if (fillingcolumns.length () == 0 || parentviewport == null) return;

  {
    // Locked filling columns count as fixed, since their width is not changed below.
    if (fixedwidth < 0  ||  recalcfixedwidth)
    {
      fixedwidth=   0;
      for (int i = 0; i < tablecolumn.length; i++)
        if (   tablecolumn [i] != null
            && (!fillingcolumns.contains (i) ||  lockedcolumns.contains (i))
           )
          fixedwidth
                      +=    tablecolumn [i]. getWidth ();
    }
  }
    // Each filling column gets at least 30 pixels. Example: viewport 800, fixed 500, two filling
    // columns gives 150 each; with viewport 520 the result is max(20, 60) / 2 = 30 each.
    int       viewportwidth
                        =   parentviewport.getWidth (),
              allfillingwidth
                        =   Math.max (viewportwidth - fixedwidth, fillingcolumns.length () * 30),
              fillingcolumnwidth
                        =   allfillingwidth / fillingcolumns.length ();

    for (int i = 0; i < fillingcolumns.length (); i++)
    { int column        =   fillingcolumns.get (i);
      if (!lockedcolumns.contains (column))
      {
        tablecolumn [column].
                    setWidth (fillingcolumnwidth);
        tablecolumn [column].
                    setPreferredWidth (fillingcolumnwidth);
      }
    }
  }

    /**
     * Raises allmaxheight to the largest per-column height and returns SETHEIGHT only when it
     * grew, so row heights never shrink between full rescans.
     */
    private int
  collectHeights ()
  {
    int omh         =   allmaxheight;
    for (int i = 0; i < columncount; i++)
      allmaxheight  =   Math.max (allmaxheight, maxheight [i]);
    return omh < allmaxheight  ?  SETHEIGHT  :  DONOTHING;
  }

    /**
     * Marks MultiLineTableRenderer columns as filling. When heights are adjusted, each distinct
     * TableRowHeightProvider is subscribed once; the set prevents duplicate listeners.
     */
    private void
  handleCellRenderer (int col, TableCellRenderer tcr)
  {
    if (tcr != null)
    {
      if (tcr instanceof MultiLineTableRenderer)
        fillingcolumns.
              insert (col);
      if (   adjustheight
          && tcr instanceof TableRowHeightProvider
          && !rowheightproviders.contains (tcr)
         )
      { rowheightproviders.add (tcr);
        ((TableRowHeightProvider) tcr).
                                addTableRowHeightListener (this);
      }
    }
  }

    /**
     * Detaches from the previous columns and height providers before rebuilding, so a repeated
     * rescan does not register listeners twice.
     */
    private void
  initArrays ()
  {
    if (tablecolumn != null)
    {
      for (int i = tablecolumn.length - 1; i >= 0; i--)
        if (tablecolumn[ i] != null) // null for columns deleted from the view
          tablecolumn[ i].removePropertyChangeListener (this);
    }

    for (Iterator it = rowheightproviders.iterator (); it.hasNext (); )
      ((TableRowHeightProvider) it.next ()).removeTableRowHeightListener (this);
    rowheightproviders.
              clear ();
    rowheightstorage.
              dropCache ();
    // Arrays are sized from the model's column count, while columns are fetched from the column
    // model by the same index.
    columncount     =   tm.getColumnCount ();
    maxwidth        =   new int [columncount];
    maxheight       =   new int [columncount];
    maxwidthidx     =   new int [columncount];
    maxheightidx    =   new int [columncount];
    tablecolumn     =   new TableColumn [columncount];
    fillingcolumns.
              clear ();
    {
      TableColumnModel
                    tcm
                        =   jt.getColumnModel ();
      for (int col = 0; col < columncount; col++)
        try
        { TableColumn tc= tcm.getColumn (col);

          handleCellRenderer (col, tc.getCellRenderer ());
          tablecolumn [col]
                    =   tc;
          tc.       addPropertyChangeListener (this);
        }
        catch (IndexOutOfBoundsException e)  {}
          // for columns deleted from the view that still exist in the model
    }
    // 4 is the starting height floor, matching the initial per-column maxima in
    // adjustCompleteColumn.
    allmaxheight    =   4;
  }

    /**
     * Resets the column's maxima and rescans its header and every row.
     */
    private int
  adjustCompleteColumn (int column)
  {
    maxwidth    [column]
                =   maxheight    [column]
                =   4;
    // -10 matches no row, so the shrink test in adjustColumnPart cannot trigger during this scan.
    maxwidthidx [column]
                =   maxheightidx [column]
                =   -10;
    adjustColumnPart (-1, jt.getRowCount () - 1, column);
    return SETBOTH;
  }

    /**
     * Measures rows firstrow to lastrow of one column and raises the stored maxima. It returns
     * RESIZECOMPLETELY when the cell that held a maximum has shrunk below the threshold fraction,
     * otherwise which dimensions changed.
     */
    private int
  adjustColumnPart (int firstrow, int lastrow, int column)
  { boolean     ah,
                aw;

    try
    { boolean   headerwidth=   false;

      // A firstrow of -1 includes the header; a lastrow of -1 as well means only the header is
      // measured.
      if (firstrow == -1)
      {
        { TableCellRenderer
                    tcr =   tablecolumn [column].getHeaderRenderer ();

          // A column without a header renderer is given the shared default one, so later scans
          // find it set.
          if (tcr == null && headerrenderer != null)
          { tcr     =   headerrenderer;
            tablecolumn [column].
                    setHeaderRenderer (tcr);
          }

          // Header width is measured for header-only requests always, and otherwise only when
          // checkheader is set.
          if (tcr != null && (lastrow == -1 || checkheader))
          { Component
                    c =   tcr.getTableCellRendererComponent (jt, tm.getColumnName (column), false, false, -1, column);
            int     newwidth
                    =   c == null ? 0 : c.getPreferredSize ().width;
            if (newwidth > maxwidth [column])
            {
              maxwidth [column]
                    =   newwidth;
              headerwidth=   true;
            }
          }
        }
        if (lastrow == -1)
          return headerwidth  ?  SETWIDTH  :  DONOTHING;
        else
          firstrow
                    =   0;
      }

    int         mw  =   maxwidth [column], mh = maxheight [column], oldmw = mw, oldmh = mh, mwi = maxwidthidx [column], mhi = maxheightidx [column];
    TableCellRenderer
                tcr =   null;
    TableCellEditor
                tce =   null;

      // Rows that throw one of the caught exceptions are skipped, so one bad cell does not stop
      // the scan of the rest.
      for (int row = firstrow; row <= lastrow; row++)
        try
        { tce       =   checkeditor ? jt.getCellEditor (row, column)
                                    : null;
          tcr       =   jt.getCellRenderer (row, column);
          handleCellRenderer (column, tcr);

          // Filling columns are not measured; their width comes from adjustFillingColumns.
          if (!fillingcolumns.contains (column))
          { Object    o =   jt.getValueAt (row, column);
            Dimension d =   tcr.getTableCellRendererComponent (jt, o, false, false,
                                                               row, column).getPreferredSize ();

            if (tce != null)
            { Component edco
                    =   tce.getTableCellEditorComponent (jt, o, false, row, column);
              if (edco != null)
              { Dimension e
                    =   edco.getPreferredSize ();
                d   =   new Dimension (Math.max (d.width, e.width), Math.max (d.height, e.height));
              }
            }

            // Example with the default 3/4: maximum 100 at this row, now 70 wide gives 280 < 300,
            // so a full rescan is requested; at 80 wide, 320 is not below 300 and the old maximum
            // is kept.
            if (row == mwi && d.width * divisor < mw * divident)
              return RESIZECOMPLETELY;
            if (row == mhi && d.height * divisor < mh * divident)
              return RESIZECOMPLETELY;
            if (d.width > mw)
            { mw        =   d.width;
              mwi       =   row;
            }
            if (d.height > mh)
            { mh        =   d.height;
              mhi       =   row;
            }
          }
        }
        catch (NullPointerException e)  {}
        catch (IllegalArgumentException e) {}
        catch (IndexOutOfBoundsException e) {}
        catch (ClassCastException e) {}

      // A header that widened counts as a width change even though maxwidth was already updated
      // above.
      aw        =   mw != oldmw || headerwidth;
      ah        =   mh != oldmh;
      if (aw)
      { maxwidth [column]
                =   mw;
        maxwidthidx [column]
                =   mwi;
      }
      if (ah)
      { maxheight [column]
                =   mh;
        maxheightidx [column]
                =   mhi;
      }
    }
    catch (NullPointerException npe) // can also occur when maxwidth etc. is null
    { return DONOTHING;
    }
    return aw ? ah ? SETBOTH : SETWIDTH : ah ? SETHEIGHT : DONOTHING;
  }
}
