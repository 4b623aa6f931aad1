package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.NumberComparator;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Map;

/**
 * Superclass of all nodes comparing an identifier to a constant.
 */
public abstract class ArithmeticExpr implements LogicExpr {
  /**
   * A single NumberComparator used by comparism mechanisms.
   */
  protected static transient NumberComparator numbercomparator=new NumberComparator();
  
  protected Object key;
  protected Comparable value; // to ease storing of numbers

  /**
   * Creates an ArithmeticExpr from a key value pair. protected because it is only instantiable via sub/superclass.
   * @param	k   The key in an element's map field which to analyze
   * @param	v   The value that is to be compared to the element field's value via k.
   */
  protected ArithmeticExpr(Object k, Comparable v) {
    key = k;
    value = v;
  }

  /**
   * Creates an ArithmeticExpr from a key integer pair.  protected because it is only instantiable via sub/superclass.
   * @param	k   The key in an element's map field which to analyze
   * @param	v   The value that is to be compared to the element field's value via k.
   */
  protected ArithmeticExpr(Object k, int v) {
    key = k;
    value = new Integer(v);
  }

  /**
   * Creates an ArithmeticExpr from a key double pair.  protected because it is only instantiable via sub/superclass.
   * @param	k   The key in an element's map field which to analyze
   * @param	v   The value that is to be compared to the element field's value via k.
   */
  protected ArithmeticExpr(Object k, double v) {
    key = k;
    value = new Double(v);
  }
  
  /**
   * Compares the passed universevalue with the internal value.
   * @param   universevalue   The value in the universe. 
   * @return   <code>true</code> if the comparism rendered true.
   */
  protected abstract boolean doEvaluate(Comparable universevalue);

  /**
   * Compares the internal value with the universevalue, numbers of any type by their value.
   */
  protected int compareValue(Comparable universevalue) {
    if(value instanceof Number && universevalue instanceof Number) return numbercomparator.compare(value, universevalue);
    return value.compareTo(universevalue);
  }
  
  /**
   * Compares the passed universevalue with the internal value.
   * @param   universevalue   The value in the universe. 
   * @return   <code>true</code> if the comparism rendered true.
   */
  protected abstract boolean doCompare(int universevalue);
  
  
  /**
   * Accords to the contract of a clone.
   * @return   An independent clone of this object.
   */
  public Object clone() throws CloneNotSupportedException {
    ArithmeticExpr retval=(ArithmeticExpr)super.clone();
    if(value instanceof EDate) {
      retval.value=new EDate((EDate)value);
    }
    return retval;
  }
  
  /**
   * for DB-based workbenches.
   */
  protected abstract String getSQLComparatorSign();

  /**
   * implementation of equals-contract.
   */
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof ArithmeticExpr) {
        ArithmeticExpr other=(ArithmeticExpr)o;
        if(EqualityUtilities.equals(key, other.key) && EqualityUtilities.equals(value, other.value)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   <code>true</code>
   */
  public boolean isReady() {
    return true;
  }
  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   <code>true</code>
   */
  public boolean isTreeReady() {
    return true;
  }

  /**
   * Evaluates the expression for a given element contents.
   * @param   elementcontents   Values are inserted in a Map[id,value] (one with matching ids is compared with the value of this instance).
   * @return   <code>true</code> if the elements contents yield <code>true</code> for the comparism; <code>false</code> else.
   */
  public final boolean evaluate(Object elementcontents) {
    Object unival=((java.util.Map<?,?>)elementcontents).get(key);
    if(unival!=null && unival instanceof Comparable) {
      return doEvaluate((Comparable)unival);
    } else {
      return false;
    }
  }
  
    /**
     * Returns the set of elements that fulfill the condition.
     * @param   ug    A UniverseGenerator to create the set of all elements.
     * @return   An int[] with element numbers.
     */
    public int[] getResultSet(UniverseGenerator ug) {
      int[] universe=ug.generateUniverse();
      QuickIntArray result=new QuickIntArray();
      for(int i=0;i<universe.length;i++) {
        if(doCompare(universe[i])) {
          result.insert(universe[i]);
        }
      }
      return result.getContent();
    }

  /**
   * Creates a SQL expression that represents the comparison.
   * @param   identifiers   The mapping for the keys of this expression to a view specific identifier.
   * @return   A String with the SQL comparison.
   */
public String sqlString(Map identifiers) {
  return identifiers.get(key)+getSQLComparatorSign()+"'"+DBAbstractor.escBinary(value.toString())+"'";
}

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   An Object[] with two elements - the key and the value.
   */
  public Object[] getInternalVars() {
    return new Object[]{key, value};
  }
  
  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c) {
    Comparable newvalue=(Comparable)c.convert(value);
    if(newvalue != value) {
      value = newvalue;
    }
  }
}
