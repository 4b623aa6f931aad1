package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Map;

/**
 * Compares all contents of the universes for an element to determine truth value.
 */
public class ContainsExpr implements LogicExpr {
  private Object value;
  
  /**
   * Constructor for a single value ContainsExpr.
   * @param   v   The value to be compared against.
   */
  public ContainsExpr(Object v) {
    value=v;
  }
  
  /**
   * Clones the node.
   * @return   A clone of the NodeExpr.
   */
  public Object clone() throws CloneNotSupportedException {
    ContainsExpr retval=(ContainsExpr)super.clone();
    if(value instanceof EDate) {
      retval.value=new EDate((EDate)value);
    }
    return retval;
  }

  /**
   * Accords to the contract of equals.
   * @param   other   The object to compare this containsexpr to.
   * @return   <code>true</code> if value is the same.
   */
  public boolean equals(Object other) {
    if(other!=null) {
      if(other instanceof ContainsExpr) {
        if(EqualityUtilities.equals(value, ((ContainsExpr)other).value)) {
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
 * @param	elementcontents   Values are inserted in a Map[id,value] (any of them is compared with the value of this instance).
 * @return   <code>true</code> if the elements contents contain the value; <code>false</code> else.
 */
  public boolean evaluate(Object elementcontents) {
    return ((java.util.Map<?,?>)elementcontents).containsValue(value);
  }
  
    /**
     * Returns the set of elements that fulfill the condition of this expression.
     * @param   ug    A UniverseGenerator to create the set of all elements.
     * @return   A one- or zero-element int[] with the corresponding number(s) of the contained element. 
     */
    public int[] getResultSet(UniverseGenerator ug) {
      if(value instanceof Number) {
        if(new QuickIntArray(ug.generateUniverse()).contains(((Number)value).intValue())) {
          return new int[]{((Number)value).intValue()};
        } else {
          return new int[0];
        }
      } else {
        return new int[0];
      } 
    }
    
  /**
   * No SQL representation exists for this expression.
   * @return   Always <code>null</code>.
   */
    public String sqlString(Map identifiers) {
      return null;
    }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   A 1-Element Object[] with the value.
   */
  public Object[] getInternalVars() {
    return new Object[]{value};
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
