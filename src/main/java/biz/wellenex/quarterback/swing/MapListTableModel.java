/*
 * Keeps table rows as a list of maps and hands every column question (names, keys, classes,
 * editability, cell values) to a MapListModelHelper, which also sees each new map so it can report
 * whether the columns changed. Each mutator changes the list, refreshes the cached row count,
 * fires a structure event if the helper saw new columns, and then goes through finishInsertion.
 * finishInsertion either re-sorts the whole list with the constraining comparator or fires a
 * row-range event. With auto-sorting off, an owed sort is remembered and run when
 * setAutoSorting(true) is called. The rows can also be written as CSV, with each column's value
 * type inferred from its contents.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.CSVWriter;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.MapComparator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/** <p> Table Model based upon a List of Maps and using a MapListModelHelper
    </p> */

public class MapListTableModel extends AbstractTableModel
{
  /**
   * Null until the first init or add, and set back to null by clear; add(Map) and add(List) treat
   * null by calling init.
   */
  private List thedata=null;
  /**
   * Cached thedata.size(), returned by getRowCount, so every mutator refreshes it before firing
   * events.
   */
  private int rownum=0;
  private MapListModelHelper mlmh=null;
  /**
   * When set, each insertion or update re-sorts the whole list and fires a full data change
   * instead of a row-range event.
   */
  private Comparator comparator;
  private boolean isautosorting=true;
  /**
   * Records that an insertion happened while auto-sorting was off, so that re-enabling it knows a
   * sort is owed.
   */
  private boolean doautosortonenable=false;
  public MapListTableModel ()
  {
    // Every other constructor chains here first, so mlmh exists before a bundle or header is given
    // to it.
    mlmh=new MapListModelHelper ();
  }
  public MapListTableModel (ResourceBundle rbx)
  {
    this ();
    mlmh.setResourceBundle (rbx);
  }
  public MapListTableModel (String [] hdr)
  {
    this ();
    mlmh.setHeader (hdr);
  }
  public MapListTableModel (ResourceBundle rbx, String [] hdr)
  {
    this ();
    mlmh.setResourceBundle (rbx);
    mlmh.setHeader (hdr);
  }
  public MapListTableModel (ResourceBundle rbx, String prefix)
  {
    this ();
    mlmh.setResourceBundle (rbx, prefix);
  }
  public MapListTableModel (ResourceBundle rbx, String prefix, String [] hdr)
  {
    this ();
    mlmh.setResourceBundle (rbx, prefix);
    mlmh.setHeader (hdr);
  }
  public void setResourceBundle (ResourceBundle rbx, String prefix)
  {
    mlmh.setResourceBundle (rbx, prefix);
    // A new bundle or prefix can change the column names the helper returns, so the table is told
    // to rebuild its columns.
    fireTableStructureChanged ();
  }
  public void setResourceBundle (ResourceBundle rbx)
  {
    setResourceBundle (rbx, null);
  }
  public ResourceBundle getResourceBundle ()
  {
    return mlmh.getResourceBundle ();
  }
  public String getResourcePrefix ()
  {
    return mlmh.getResourcePrefix ();
  }
  public void setHeader (String [] hdr)
  {
    mlmh.setHeader (hdr);
    fireTableStructureChanged ();
  }
  public MapListModelHelper getMapListModelHelper ()
  {
    return mlmh;
  }
  public void setMapListModelHelper (MapListModelHelper mlmhx)
  {
    mlmh=mlmhx;
  }
  /**
   * With a comparator, row positions change after sorting, so the whole table is reported changed;
   * without one, oldrownum..rownum is reported as inserted or updated, and a negative bound (init
   * passes -1, -1) falls back to a full data change. Example: appending 3 maps to 10 rows reports
   * rows 10..12.
   */
  protected void finishInsertion (int oldrownum, int rownum, boolean updated)
  {
    if (comparator!=null)
    {
      if (isautosorting)
      {
        Collections.sort (thedata, comparator);
        fireTableDataChanged ();
      }
      else
      {
        // The list stays in insertion order and no event fires; setAutoSorting(true) later sorts
        // and fires.
        doautosortonenable=true;
      }
    }
    else
    {
      if (oldrownum>=0&&rownum>=0)
      {
        if (updated)
        {
          fireTableRowsUpdated (oldrownum, rownum);
        }
        else
        {
          fireTableRowsInserted (oldrownum, rownum);
        }
      }
      else
      {
        fireTableDataChanged ();
      }
    }
  }
  public void setData (List dtx)
  {
    init (dtx);
  }
  public void init (List dtx)
  {
    // An ArrayList argument becomes the model's storage as is, so later adds also change the
    // caller's list; other list types are copied.
    thedata=dtx instanceof ArrayList ? dtx : new ArrayList (dtx);
    rownum=thedata.size ();
    // Reset before feeding the maps, so structureChanged reports only columns these maps
    // introduced.
    mlmh.resetStructureChange ();
    for (int i=0;i<rownum;i++)
    {
      mlmh.handleNewMap ((Map)thedata.get (i));
    }
    if (mlmh.structureChanged ())
    {
      // Fired before finishInsertion, so listeners see the new columns before the row event.
      fireTableStructureChanged ();
    }
    finishInsertion (-1, -1, false);
  }
  public void addData (List dtx)
  {
    add (dtx);
  }
  public void add (List dtx)
  {
    if (thedata!=null)
    {
      mlmh.resetStructureChange ();
      int oldrownum=rownum;
      Iterator it=dtx.iterator ();
      while (it.hasNext ())
      {
        Map m=(Map)it.next ();
        thedata.add (m);
        mlmh.handleNewMap (m);
      }
      rownum=thedata.size ();
      if (mlmh.structureChanged ())
      {
        fireTableStructureChanged ();
      }
      // The range runs from the first appended row (the old count) to the new last row.
      finishInsertion (oldrownum, rownum - 1, false);
    }
    else
    {
      init (dtx);
    }
  }
  public void addDataElement (Map dt)
  {
    add (dt);
  }
  public void add (Map dt)
  {
    if (thedata==null)
    {
      // The first map on empty data goes through init so the storage and helper are set up the
      // same way.
      List l=new ArrayList ();
      l.add (dt);
      init (l);
    }
    else
    {
      mlmh.resetStructureChange ();
      int oldrownum=rownum;
      thedata.add (dt);
      mlmh.handleNewMap (dt);
      rownum=thedata.size ();
      if (mlmh.structureChanged ())
      {
        fireTableStructureChanged ();
      }
      finishInsertion (oldrownum, rownum - 1, false);
    }
  }
  public void removeData ()
  {
    clear ();
  }
  public void clear ()
  {
    thedata=null;
    rownum=0;
    fireTableDataChanged ();
  }
  public void removeData (int row)
  {
    remove (row);
  }
  public Map remove (int row)
  {
    Map retval=(Map)thedata.remove (row);
    rownum=thedata.size ();
    // If the removed row was the last one, the whole table is reported changed; otherwise only
    // that row is reported deleted. Example: removing row 4 of 5 leaves size 4, so 4 >= 4 takes
    // the first branch.
    if (row>=rownum)
    {
      fireTableDataChanged ();
    }
    else
    {
      fireTableRowsDeleted (row, row);
    }
    return retval;
  }
  public void insertDataAt (Map data, int row)
  {
    add (row, data);
  }
  public void add (int row, Map data)
  {
    thedata.add (row, data);
    rownum=thedata.size ();
    finishInsertion (row, row, false);
  }
  public void updateDataAt (Map data, int row)
  {
    set (row, data);
  }
  public void set (int row, Map data)
  {
    thedata.set (row, data);
    rownum=thedata.size ();
    finishInsertion (row, row, true);
  }
  /**
   * Changes the stored map in place, then reports the row updated or re-sorts.
   */
  public void set (int row, Object key, Object value)
  {
    ((Map)thedata.get (row)).put (key, value);
    finishInsertion (row, row, true);
  }
  public void removeHeader ()
  {
    // Rows are dropped first, then the header, followed by one structure event.
    removeData ();
    mlmh.clearHeader ();
    fireTableStructureChanged ();
  }
  public boolean isHeaderSet ()
  {
    return mlmh.isHeaderSet ();
  }
  public List getData ()
  {
    return thedata;
  }
  public int getColumnIndex (String name)
  {
    return mlmh.getColumnIndex (name);
  }
  public String getColumnKey (int index)
  {
    return mlmh.getColumnKey (index);
  }
  public String getSortReplaceKey (int index)
  {
    return mlmh.getColumnSortReplace (index);
  }
  public int getColumnIndexBySortReplace (String sortkey)
  {
    return mlmh.getColumnIndexBySortReplace (sortkey);
  }
  /**
   * Sorts by the column's sort-replace key with a fresh MapComparator; no event is fired and the
   * constraining comparator is left unchanged.
   */
  public void sortData (int index)
  {
    if (thedata!=null)
    {
      Collections.sort (thedata,
        new MapComparator (mlmh.getColumnSortReplace (index)));
    }
  }
  public void sortData (String key)
  {
    if (thedata!=null)
    {
      // The key is turned into a column index and then into that column's sort-replace key.
      Collections.sort(thedata,        new MapComparator(mlmh.getColumnSortReplace(mlmh.getColumnIndex(key))));
    }
  }
  public void sortData ()
  {
    // With no data this is a no-op; with data and no comparator it throws NullPointerException
    // carrying a message key.
    if (thedata!=null)
    {
      if (comparator==null)
      {
        throw new NullPointerException("error.noconstrainingcomparator");      }
      else
      {
          Collections.sort (thedata, comparator);
      }
    }
  }
  public void setConstrainingComparator (Comparator comparatorx)
  {
    comparator=comparatorx;
  }
  public Comparator getConstrainingComparator ()
  {
    return comparator;
  }
  public void setAutoSorting (boolean b)
  {
    // Setting the same value returns early, so a pending sort survives a repeated false; any real
    // change clears the pending flag, and enabling sorts only if an insertion was deferred.
    if (b==isautosorting)
    {
      return;
    }
    isautosorting=b;
    if (isautosorting&&doautosortonenable&&comparator!=null&&thedata!=null)
    {
      Collections.sort (thedata, comparator);
      fireTableDataChanged ();
    }
    doautosortonenable=false;
  }
  public int getRowCount ()
  {
    return rownum;
  }
  public int getColumnCount ()
  {
    return mlmh.getColumnCount ();
  }
  public Object getValueAt (int row, int column)
  {
    try
    {
      // A NullPointerException (for example when thedata is null) or an
      // ArrayIndexOutOfBoundsException during the lookup makes the cell read as an empty string.
      return mlmh.getColumnValue ((Map)thedata.get (row), column);
    }
    catch (NullPointerException exe)
    {
      return "";
    }
    catch (ArrayIndexOutOfBoundsException exe2)
    {
      return "";
    }
  }
  public void setValueAt (Object value, int row, int column)
  {
    try
    {
      // The same two exceptions are swallowed and the write is dropped; no change event is fired
      // here.
      mlmh.setColumnValue (value, (Map)thedata.get (row), column);
    }
    catch (NullPointerException | ArrayIndexOutOfBoundsException e)
    {
    }
  }
  public String getColumnName (int column)
  {
    return mlmh.getColumnName (column);
  }
  public Class getColumnClass (int col)
  {
    return mlmh.getColumnClass (col);
  }
  public boolean isCellEditable (int row, int column)
  {
    return mlmh.isColumnEditable (column);
  }
  public String getColumnRendererClassName (int column)
  {
    return mlmh.getColumnRendererClassName (column);
  }
  public String getColumnEditorClassName (int column)
  {
    return mlmh.getColumnEditorClassName (column);
  }
  /**
      Writes the data as CSV. Blocks the calling thread.
      Does nothing if there is no header information.
      @param filename The name of the file to write to.
      @throws FileNotFoundException  If filename leads to not existing folder.
      @throws IOException  If an I/O errors occurs. */
  public void saveAsFile (String filename)
    throws FileNotFoundException, IOException
  {
    // Returns before the file is opened, so no file is created without a header.
    if (!mlmh.isHeaderSet ())
    {
      return;
    }
    File fil=new File (filename);
    BufferedOutputStream boss
      =new BufferedOutputStream (new FileOutputStream (fil));
    CSVWriter comsep=new CSVWriter ();
    // The buffered stream is handed to the writer, and the writer's close at the end is the only
    // close call made.
    comsep.setOutputStream (boss);
    // For each column, the first Float or EDate value fixes its type at once. Integers and Strings
    // only set flags, and the scan stops once both have been seen. Any other value, including null
    // for a missing key, sets both flags. Both flags give STRINT, only anint gives INT, and only
    // astring gives STRING; values 3 and "x" give STRINT. With no rows no flag is set and the
    // column gets no type.
    for (int i=0;i<getColumnCount ();i++)
    {
      String curkey=getColumnKey (i);
      // determine the CSV value type of this column from its contents
      Iterator it=thedata.iterator ();
      boolean astring=false, anint=false;
      while (it.hasNext ())
      {
        Object obj=((Map)it.next ()).get (curkey);
        if (obj instanceof Float)
        {
          comsep.setKeyValues (curkey, CSVWriter.FLOAT);
          break;
        }
        else if (obj instanceof EDate)
        {
          comsep.setKeyValues (curkey, CSVWriter.DATE);
          break;
        }
        else if (obj instanceof Float)
        {
          comsep.setKeyValues (curkey, CSVWriter.FLOAT);
          break;
        }
        else
        {
          if (obj instanceof Integer)
          {
            anint=true;
            if (astring)
            {
              break;
            }
          }
          else if (obj instanceof String)
          {
            astring=true;
            if (anint)
            {
              break;
            }
          }
          else
          {
            anint=true;
            astring=true;
          }
        }
      }
      if (astring&&anint)
      {
        comsep.setKeyValues (curkey, CSVWriter.STRINT);
      }
      if (!astring&&anint)
      {
        comsep.setKeyValues (curkey, CSVWriter.INT);
      }
      if (astring&&!anint)
      {
        comsep.setKeyValues (curkey, CSVWriter.STRING);
      }
    }
    // Rows are written in current list order, so a sorted model exports sorted.
    Iterator it=thedata.iterator ();
    while (it.hasNext ())
    {
      comsep.putNextLine ((Map)it.next ());
    }
    comsep.close ();
  }

}
