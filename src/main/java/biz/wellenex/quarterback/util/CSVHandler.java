/*
 * Holds CSV settings shared by subclasses: column and decimal separators, a coding value, and a
 * type description per column key. setKeyValues builds a small map for a key and hands it to the
 * subclass through putInValueType, which decides how it is stored.
 */
package biz.wellenex.quarterback.util;

import java.util.HashMap;
import java.util.Map;

public abstract class CSVHandler {

  /**
   * Int codes matching the boxed Integer constants below, one per column type.
   */
  protected static final int iINT = 1;
  protected static final int iFLOAT = 2;
  protected static final int iSTRING = 3;
  protected static final int iDATE = 4;
  protected static final int iSTRINT = 5;
  protected static final int iBOOL = 6;
  protected static final int iMEMSTRINT = 7;

  public static final Integer INT = new Integer(iINT);
  public static final Integer FLOAT = new Integer(iFLOAT);
  public static final Integer STRING = new Integer(iSTRING);
  public static final Integer DATE = new Integer(iDATE);
  public static final Integer STRINT = new Integer(iSTRINT);
  public static final Integer BOOL = new Integer(iBOOL);
  public static final Integer MEMSTRINT = new Integer(iMEMSTRINT);
  /**
   * Defaults are ';' between columns and '.' before decimals until changed.
   */
  protected char columnseparator = ';';
  protected char decimalseparator = '.';
  /**
   * Stays -1 until setCoding is called.
   */
  protected int coding = -1;


  protected abstract void putInValueType(String key, Map values);


  protected abstract void removeValueType(String key);


  /**
   * "TYPE" is always set, "DEFAULT" only for a non-null default and "FORCETONULL" only when true,
   * so its absence means false. The key is uppercased, and removeKeyValue does the same, so
   * "Amount" and "AMOUNT" address one entry.
   */
  public void setKeyValues(String key, Integer type, Object defaultvalue, boolean forcetonull) {
    Map h = new HashMap();
    h.put("TYPE", type);

    if (defaultvalue != null)
      h.put("DEFAULT", defaultvalue);
    if (forcetonull)
      h.put("FORCETONULL", Boolean.TRUE);
    putInValueType(key.toUpperCase(), h);
  }


  public void setKeyValues(String key, Integer type, Object defaultvalue) {
    setKeyValues(key, type, defaultvalue, false);
  }


  public void setKeyValues(String key, Integer type) {
    setKeyValues(key, type, null, false);
  }


  public void removeKeyValue(String key) {
    removeValueType(key.toUpperCase());
  }


  public abstract void removeKeyValues();


  public void setCoding(int cdx) {
    coding = cdx;
  }


  public void setColumnSeparator(char columnseparatorx) {
    columnseparator = columnseparatorx;
  }


  public char getColumnSeparator() {
    return columnseparator;
  }


  public void setDecimalSeparator(char decimalseparatorx) {
    decimalseparator = decimalseparatorx;
  }


  public char getDecimalSeparator() {
    return decimalseparator;
  }
}
