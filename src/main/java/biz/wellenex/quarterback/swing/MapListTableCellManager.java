/*
 * Keeps each column of a JTable supplied with a cell renderer and editor chosen by column key.
 * These come from instances registered up front, or else are created by reflection from the class
 * names the MapListTableModel reports. It listens to the table for model and column model swaps,
 * to the model for header-row changes and to the column model for added columns, and reassigns on
 * each. The renderer and editor caches outlive model swaps, so a key resolved once, even to null,
 * is reused unless replaced through addRenderer or addEditor.
 */
package biz.wellenex.quarterback.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class MapListTableCellManager
    implements TableModelListener, TableColumnModelListener, PropertyChangeListener {
   private JTable jt;
   private TableColumnModel tcm;
   private MapListTableModel mltm;
   private Map renderercache = new HashMap();
   private Map editorcache = new HashMap();

   public MapListTableCellManager() {
   }

   public MapListTableCellManager(JTable jt) {
      this();

      addTo(jt);
   }

   public void addTo(JTable jt) {
      // Listeners on the previous table are removed first so its events stop driving this manager;
      // passing null detaches only, and rebindToModel then just drops the model binding.
      if(this.jt != null) {
         this.jt.removePropertyChangeListener(this);
         this.jt.getColumnModel().removeColumnModelListener(this);
      }

      this.jt = jt;

      this.tcm = (jt == null) ? null : this.jt.getColumnModel();

      if(this.jt != null) {
         this.jt.addPropertyChangeListener(this);
         this.jt.getColumnModel().addColumnModelListener(this);
      }

      rebindToModel();
   }

   public void addRenderer(String key, TableCellRenderer tcr) {
      renderercache.put(key, tcr);
   }

   public void addRenderer(Map renderers) {
      renderercache.putAll(renderers);
   }

   public void setRenderers(Object[] renderers) {
      // Renderers come as alternating key and renderer pairs, e.g. {"name", r1, "date", r2} gives
      // two entries; the cache is cleared only after this check, so a rejected array leaves it
      // untouched.
      if((renderers.length & 1) != 0) {
         throw new IllegalStateException("error.renderereslengthmustbeeven");
      }

      renderercache.clear();

      for(int i = 0; i < renderers.length; i += 2) {
         addRenderer((String) renderers[i], (TableCellRenderer) renderers[i + 1]);
      }
   }

   public void addEditor(String key, TableCellEditor tce) {
      editorcache.put(key, tce);
   }

   public void addEditor(Map editors) {
      editorcache.putAll(editors);
   }

   protected void rebindToModel() {
      if(mltm != null) {
         mltm.removeTableModelListener(this);
         mltm = null;
      }

      try {
         // If the model is not a MapListTableModel the cast fails silently, no listener is added
         // and mltm stays null, so the assignment methods do nothing.
         mltm = (MapListTableModel) jt.getModel();
         mltm.addTableModelListener(this);
         assignRendererAndEditors();
      } catch(ClassCastException | NullPointerException ex) {
      }
   }

   protected void assignRendererAndEditorToColumn(int i) {
      // The same index i addresses both the model's column key and the column model's column; only
      // the column model's count is checked here.
      if((tcm == null) || (mltm == null) || (tcm.getColumnCount() <= i)) {
         return;
      }

      TableCellRenderer tcr = null;
      String colkey = mltm.getColumnKey(i);

      if(renderercache.containsKey(colkey)) {
         tcr = (TableCellRenderer) renderercache.get(colkey);
      } else {
         try {
            // A null class name makes Class.forName throw, leaving tcr null; that null is cached
            // and set, so JTable falls back to its class-based default renderer.
            tcr = (TableCellRenderer) Class.forName(mltm.getColumnRendererClassName(i)).newInstance();
         } catch(InstantiationException exe) {
         } catch(IllegalAccessException exe2) {
         } catch(ClassNotFoundException e) {
         } catch(NullPointerException e) {
         }

         renderercache.put(colkey, tcr);
      }

      tcm.getColumn(i).setCellRenderer(tcr);

      TableCellEditor tce = null;

      if(editorcache.containsKey(colkey)) {
         tce = (TableCellEditor) editorcache.get(colkey);
      } else {
         try {
            tce = (TableCellEditor) Class.forName(mltm.getColumnEditorClassName(i)).newInstance();
         } catch(InstantiationException exe) {
         } catch(IllegalAccessException exe2) {
         } catch(ClassNotFoundException e) {
         } catch(NullPointerException e) {
         }

         editorcache.put(colkey, tce);
      }

      tcm.getColumn(i).setCellEditor(tce);
   }

   protected void assignRendererAndEditors() {
      if((jt == null) || (mltm == null)) {
         return;
      }

      for(int i = mltm.getColumnCount() - 1; i >= 0; i--) {
         assignRendererAndEditorToColumn(i);
      }
   }

   public void tableChanged(TableModelEvent e) {
      // Only HEADER_ROW events, as sent on structure changes, trigger reassignment; plain row
      // updates are ignored.
      if(e.getFirstRow() == TableModelEvent.HEADER_ROW) {
         assignRendererAndEditors();
      }
   }

   public void propertyChange(PropertyChangeEvent evt) {
      if("model".equals(evt.getPropertyName())) {
         rebindToModel();
      }

      if("columnModel".equals(evt.getPropertyName())) {
         ((TableColumnModel) evt.getOldValue()).removeColumnModelListener(this);
         tcm = jt.getColumnModel();
         tcm.addColumnModelListener(this);
         assignRendererAndEditors();
      }
   }

   public void columnMarginChanged(ChangeEvent e) {
   }

   public void columnSelectionChanged(ListSelectionEvent e) {
   }

   public void columnAdded(TableColumnModelEvent e) {
      // Only the added column needs a renderer and editor; moved or removed columns keep theirs on
      // their TableColumn.
      assignRendererAndEditorToColumn(e.getToIndex());
   }

   public void columnMoved(TableColumnModelEvent e) {
   }

   public void columnRemoved(TableColumnModelEvent e) {
   }

   /***********************************************************************
    * convenience methods
    */
   public static void addTo(JTable jt, Object[] renderers) {
      MapListTableCellManager manager = new MapListTableCellManager();

      // Renderers are cached before addTo so the first assignment already finds them.
      manager.setRenderers(renderers);
      manager.addTo(jt);
   }

   public static void addTo(JTable jt, String name, TableCellRenderer renderer) {
      MapListTableCellManager manager = new MapListTableCellManager();

      manager.addRenderer(name, renderer);
      manager.addTo(jt);
   }
}
