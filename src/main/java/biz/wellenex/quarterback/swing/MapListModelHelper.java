package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.RB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MapListModelHelper {
   private static Object CCDUMMY=new Object();

   private int colcount = 0;

   private boolean colclassincomplete = false;
   private List colentries;
   private List colname;
   private List coledit;
   private List colclasses;
   private List colsortreplaces;
   private List colrenderername;
   private List coleditorname;

   private boolean evaluatecolonset = true;

   private ResourceBundle rb = null;
   private String rbprefix = "";

   private boolean structurechanged = false;

/**
 * Constructor, automatically in evaluation mode and prefix set to
 * the empty string.
 */
   public MapListModelHelper () {
        colcount=0;
        colentries = new ArrayList();
 	colname = new ArrayList();
 	coledit = new ArrayList();
 	colclasses = new ArrayList();
        colsortreplaces = new ArrayList();
 	colrenderername = new ArrayList();
 	coleditorname = new ArrayList();
        colclassincomplete = false;

        structurechanged = false;

   }

   /**
    * Constructor taking ResourceBundle.
    *
    * @param rb the ResourceBundle to set.
    *
    * @see #setResourceBundle(java.util.ResourceBundle)
    */
   public MapListModelHelper(ResourceBundle rb) {
        this();
        setResourceBundle(rb);
    }

   /**
    * Constructor taking header strings
    *
    * @param headstr the column header strings to set.
    *
    * @see #setHeader(java.lang.Object[])
    */
   public MapListModelHelper(String[] headstr) {
        this();
        setHeader(headstr);
    }

   /**
    * Constructor taking ResourceBundle and header strings.
    *
    * @param rb  the ResourceBundle to set.
    * @param headstr the column header strings to set.
    *
    * @see #setHeader(java.lang.Object[])
    * @see #setResourceBundle(java.util.ResourceBundle)
    */
   public MapListModelHelper(ResourceBundle rb, String[] headstr) {
        this();
        setResourceBundle(rb);
        setHeader(headstr);
    }

   /**
    * Constructor taking ResourceBundle and key prefix and header
    * strings.
    *
    * @param rb  the ResourceBundle to set.
    * @param rbprefix the key or namepace prefix to set.
    * @param headstr the column header strings to set.
    *
    * @see #setHeader(java.lang.Object[])
    * @see #setResourceBundle(java.util.ResourceBundle, java.lang.String)
    */
   public MapListModelHelper(ResourceBundle rb, String rbprefix, String[] headstr) {
        this();
        setResourceBundle(rb, rbprefix);
        setHeader(headstr);
    }

   /**
    * Sets the ResourceBundle to use and the namespace prefix to use with
    * the column names.
    *
    * @param rb  the ResourceBundle to set.
    * @param rbprefix   the key or namepace prefix to set; null keeps the current one.
    *
    * @see #getResourcePrefix()
    */
   public void setResourceBundle(ResourceBundle rb, String rbprefix) {
        this.rb = rb;
        if (rbprefix != null) this.rbprefix=rbprefix;

        for (int i=0 ; i<colentries.size() ; i++)
           synchronized (colentries) {
              Object thiskey = colentries.get(i);
     	      colname.set(i,getColnameWithRB(thiskey));
     	      coledit.set(i,getColeditWithRB(thiskey));
              colsortreplaces.set(i,getColsortreplaceWithRB(thiskey));
 	      colclasses.set(i,getColclassWithRB(thiskey,colclasses.get(i)));
	      colrenderername.set(i,getColRendererOrEditorWithRB(thiskey,false));
	      coleditorname.set(i,getColRendererOrEditorWithRB(thiskey,true));
              structurechanged=true;
           }
   }

   /**
    * Sets the ResourceBundle to use. The namespace prefix stays unchanged.
    *
    * @param rb  the ResourceBundle to set.
    *
    * @see #setResourceBundle(java.util.ResourceBundle, java.lang.String)
    */
   public void setResourceBundle(ResourceBundle rb) {
      setResourceBundle(rb, null);
   }

   /**
    * Returns the ResourceBundle in use.
    *
    * @return the rb.
    */
   public ResourceBundle getResourceBundle() {
      return rb;
   }

   /**
    * Returns the key or namepace prefix in use.
    *
    * @return the rbprefix.
    */
   public String getResourcePrefix() {
      return rbprefix;
   }

    /**
     * Sets the header of this MapListModelHelper.
     *
     * @param header the header to set.
     *
     * @see MapListModelHelper
     */
    public void setHeader(Object[] header) {
        colcount = 0;
        colentries.clear();
 	colname.clear();
 	coledit.clear();
 	colclasses.clear();
        colclassincomplete = false;
	colsortreplaces.clear();
 	colrenderername.clear();
 	coleditorname.clear();

        structurechanged = true;

	if (header != null) {
	   for (int i=0 ; i<header.length ; i++)
		appendNewKey(header[i], CCDUMMY);
	   //set evaluatecolonset
	  evaluatecolonset = false;
        } else
	  evaluatecolonset = true;
    }

    /**
     * Clears the header of this MapListModelHelper.
     *
     * @see #setHeader(java.lang.Object[])
     */
    public void clearHeader() {
        setHeader(null);
    }

    /**
     * Returns true if at least one column is defined.
     * @return true or false as as per situation.
     */
    public boolean isHeaderSet() {
        if (colentries != null && colentries.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Resets the structure change detection.
     *
     */
    public void resetStructureChange() {
        structurechanged = false;
    }

    /**
     * Inspects for recent structure change and returns true if it changed.
     * resetStructureChange() is not called.
     *
     * @return true when structure changed.
     */
    public boolean structureChanged() {
        return structurechanged;
    }

    /**
     *  The data structure change detection is done here. It handles columns
     *   not yet known.
     *
     *@param  map  Map
     */
    public void handleNewMap(Map map) {
	   //if there is something evaluate
	   if (!evaluatecolonset && !colclassincomplete)
              return;

     	   boolean checkccincompl = false;
	   Object thiskey;
           Class thisclass;
           Iterator keys = map.keySet().iterator();

	   while (true) {
              if(keys.hasNext() == false) {
                  break;
              }
	      thiskey = keys.next();

	      //entries with null values are skipped
	      try {
                  thisclass =map.get(thiskey).getClass();

	          //append keys not known yet when evaluating
	          if (evaluatecolonset &&
		    !colentries.contains(thiskey)) {
	   	    appendNewKey(thiskey,thisclass);
	          }

	          //the class is added when the entry is known but not assigned yet
	          if (colclassincomplete) {
		    int idxofkey=colentries.indexOf(thiskey);
		    if (idxofkey >= 0 &&
		        !(colclasses.get(idxofkey) instanceof Class)) {
	    	        colclasses.set(idxofkey,thisclass);
                        structurechanged=true;
		        checkccincompl = true;
		    }
	          }
	       } catch (NullPointerException exe) { }

	}

        if (checkccincompl) checkCCIncompl();
   }
   /**
    * The *WithRB methods look up the column properties in the
    * ResourceBundle using the prefix and the column key.
    */
   private String getColnameWithRB(Object key) {
      String thiskey = key.toString();
      return (rb != null) ? RB.getString(rb,rbprefix + thiskey) : thiskey;
    }

   private Object getColclassWithRB(Object key, Object DEFAULT) {
      String thiskey = key.toString();
         try {
            return (rb == null) ? DEFAULT
               : Class.forName(rb.getString(rbprefix + thiskey + ".class"));
         } catch (MissingResourceException exe) {
            return DEFAULT;
        } catch (ClassNotFoundException exe2)  {
            return DEFAULT;
        }
     }

   private Boolean getColeditWithRB (Object key) {
        String thiskey = key.toString();
   	try {
   	   return (rb == null) ? Boolean.FALSE :
               new Boolean(rb.getString(rbprefix+thiskey+".edit"));
   	} catch (MissingResourceException exe) {
            return Boolean.FALSE;
        } catch (NullPointerException exe3) {
       	    return Boolean.FALSE;
	}
    }

    private String getColsortreplaceWithRB(Object key) {
        String thiskey = key.toString();
   	try {
            return (rb == null) ? thiskey
               : rb.getString(rbprefix+thiskey+".sortreplace");
   	} catch (MissingResourceException exe) {
            return thiskey;
        } catch (NullPointerException exe3) {
	    return thiskey;
	}
    }

    private String getColRendererOrEditorWithRB(Object key, boolean editor) {
         try {
             return rb.getString(rbprefix + key + "." + (editor?"editor":"renderer"));
        } catch (Exception exe3) {
            return null;
        }
    }

    private void appendNewKey (Object thiskey, Object DEFAULT) {
      synchronized (colentries) {
   	colentries.add(thiskey);
     	colname.add(getColnameWithRB(thiskey));
     	coledit.add(getColeditWithRB(thiskey));
        colsortreplaces.add(getColsortreplaceWithRB(thiskey));
	colrenderername.add(getColRendererOrEditorWithRB(thiskey,false));
	coleditorname.add(getColRendererOrEditorWithRB(thiskey,true));
	Object newclass = getColclassWithRB(thiskey,DEFAULT);
     	colclasses.add(newclass);
	if (! (newclass instanceof Class) ) colclassincomplete=true;
	colcount++;

        structurechanged=true;
       }
    }

    private void checkCCIncompl () {
    	int i;
    	for (i=0 ;
 	    i < colclasses.size() &&
	    colclasses.get(i) instanceof Class;
	    i++ );

	if (i >= colclasses.size())
   	    colclassincomplete = false;
    }

/**
 * Return the column index of a give key.
 *
 * @param index  the column key
 *
 * @return  the column index, or -1 if the key is unknown
 */
    public int getColumnIndex(String index) {
        return colentries.indexOf(index);
    }

/**
 * Return the key of a give column index.
 *
 * @param columnIndex  the column index
 *
 * @return  the column key
 */
    public String getColumnKey(int columnIndex) {
        return (String)colentries.get(columnIndex);
    }

/**
 * Return the number of columns.
 *
 * @return  the number of columns
 */
    public int getColumnCount() {
        synchronized (colentries) {
	  return colcount;
	}
    }

/**
 * Return a Value from the map.
 *
 * @param map  the row map
 * @param column  the column index
 *
 * @return  the value of the column in the map
 */
    public Object getColumnValue(Map map, int column) {
      try {
         return map.get(colentries.get(column));
	} catch (NullPointerException exe) {
		return "";
	} catch (ArrayIndexOutOfBoundsException exe2) {
		return "";
	}
    }

/**
 * Set a Value to the map.
 *
 * @param value
 * @param map
 * @param column
 */
    public void setColumnValue(Object value, Map map, int column) {
      try {
    	map.put(colentries.get(column),value);
      } catch (NullPointerException exe) {
      } catch (ArrayIndexOutOfBoundsException exe2) {
      }
    }

/**
 * Returns the display name of a column, taken from the ResourceBundle
 * if one is set, otherwise the column key.
 *
 * @param column  index of the column of the names to inspect.
 *
 * @return  the name of the given column of this MapListModelHelper,
 *          or a placeholder if it is unknown.
 */
    public String getColumnName(int column) {
        try {
            return (String) colname.get(column);
        } catch (NullPointerException exe) {
            return "??? (" + column + ")";
        } catch (ArrayIndexOutOfBoundsException exe2) {
            return "??? (" + column + ")";
        } catch (ClassCastException exe3) {
            return "??? (" + column + ")";
        }
    }

    /**
     * This methods has two modes of operation: It is used to get the classes
     * of the columns of this MapListModelHelper, AND - as
     * soon as there is a map the class of the value of the entry with the
     * given key in the given map is used as the definitive class
     * for the column.
     *
     * @param column the column index
     *
     * @return the class of this MapListModelHelper with the given
     *          index or Object.class as the fallback.
     *
     * @see MapListModelHelper#handleNewMap(Map)
     */
    public Class getColumnClass(int column) {
        try {
          return (Class)colclasses.get(column);
        } catch (ArrayIndexOutOfBoundsException exe2) {
            return Object.class;
        } catch (ClassCastException exe3) {
            return Object.class;
        } catch (NullPointerException exe4) {
            return Object.class;
        }
    }

/**
 * Return if the column is editable.
 *
 * @param column column index
 *
 * @return  if the column is editable
 */
    public boolean isColumnEditable(int column) {
        try {
          return ((Boolean)coledit.get(column)).booleanValue();
        } catch (ArrayIndexOutOfBoundsException exe2) {
            return false;
        } catch (ClassCastException exe3) {
            return false;
        } catch (NullPointerException exe4) {
            return false;
        }
    }

    /**
     * Return the String to sort against.
     *
     * @param column the column index
     *
     * @return the sort replacement of the column, its key, or a placeholder
     */
    public String getColumnSortReplace(int column) {
        try {
            try {
                return (String) colsortreplaces.get(column);
            } catch (NullPointerException exe) {
                return colentries.get(column).toString();
            } catch (ArrayIndexOutOfBoundsException exe2) {
                return colentries.get(column).toString();
            } catch (ClassCastException exe3) {
                return colentries.get(column).toString();
            }
        } catch (NullPointerException exe) {
            return "??? (" + column + ")";
        } catch (ArrayIndexOutOfBoundsException exe2) {
            return "??? (" + column + ")";
        } catch (ClassCastException exe3) {
            return "??? (" + column + ")";
        }
    }

/**
 * Return the Renderer class name of the column.
 *
 * @param column column index
 *
 * @return  Renderer class name of the column
 */
    public String getColumnRendererClassName(int column) {
        return (String)colrenderername.get(column);
    }

/**
 * Return the Editor class name of the column.
 *
 * @param column column index
 *
 * @return  the Editor class name of the column.
 */
    public String getColumnEditorClassName(int column) {
	return (String)coleditorname.get(column);
    }

/**
 * This method is a convinience one.
 *
 * @param sortkey   sort replacement key
 * @return      number of column with given key
 */
    public int getColumnIndexBySortReplace(String sortkey) {
        return colsortreplaces.indexOf(sortkey);
    }

}
