package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Map;

/**
 * Compares two values for equality.
 */
public class EqualsExpr implements LogicExpr {
  private Object key;
  private Object value;

  /**
   * Builds up an EqualsExpr from key and value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public EqualsExpr(Object k, Object v) {
    key = k;
    value = v;
  }

  /**
   * Clones the subtree.
   * @return   An independent but equal sub LogicExpr tree.
   */
  public Object clone() throws CloneNotSupportedException {
    EqualsExpr retval=(EqualsExpr)super.clone();
    if(value instanceof EDate) {
      retval.value=new EDate((EDate)value);
    }
    return retval;
  }
  
  /**
   * Accords to the equals-contract.
   * @param   o   The object to be compared to.
   * @return   <code>true</code> if <code>o</code> is an EqualsExpr of the same values.
   */
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof EqualsExpr) {
        EqualsExpr other=(EqualsExpr)o;
        if(EqualityUtilities.equals(key, other.key) && EqualityUtilities.equals(value, other.value)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Report about the state of the expression.
   * @return   Always <code>true</code>.
   */
  public boolean isReady() {
    return true;
  }

  /**
   * Report about the state of the expression-tree.
   * @return   Always <code>true</code>.
   */
  public boolean isTreeReady() {
    return true;
  }

  /**
   * Getter for the key. Needed for Java Beans convention.
   * @return   The key of this instance.
   */
  public Object getKey() {
    return key;
  }
  
  public Object getValue() {
    return value;
  }
  
  /**
   * Evaluates the expression for a given element contents.
   * @param	elementcontents   Values are inserted in a Map[id,value] (one with matching ids is compared with the value of this instance).
   * @return   <code>true</code> if the elements contents yield <code>true</code> for the comparism; <code>false</code> else.
   */
  public boolean evaluate(Object elementcontents) {
    Object unival = ((java.util.Map<?,?>)elementcontents).get(key);
    return ((unival == null) ? (value == null) : unival.equals(value));
  }

  /**
	 * Returns the set of elements that fulfill the condition; always empty.
	 * @param  ug A UniverseGenerator to create the set of all elements.
	 * @return An empty int[].
	 */
  public int[] getResultSet(UniverseGenerator ug) {
  	return new int[0];
  }

	/**
	 * Creates a SQL expression that represents the expression.
	 * @param identifiers The mapping for the keys of this expression to a view specific identifier.
	 * @return A String showing a SQL phrase that repreents the query represented by this expression.
	 */
	public String sqlString(Map identifiers) {
		StringBuilder retval=new StringBuilder();
		if (value == null) return retval.append(identifiers.get(key)).append(" is null").toString();
		retval.append(identifiers.get(key)).append("='").append(DBAbstractor.escBinary(value.toString())).append("'");
		return retval.toString();
	}

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   An Object[] of length 2 with key and value.
   */
  public Object[] getInternalVars() {
    return new Object[]{key,value};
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
