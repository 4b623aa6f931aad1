package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Map;

/**
 * To compare against a substring of the identifier's value. It does case irrelevant comparism.
 */

public class LikeExpr implements LogicExpr {
  private Object key;
  private String value;

  /**
   * Constructor for an expression based on a substring.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The String the result value of the identifier's value toString() is to be compared to.
   */
  public LikeExpr(Object k, String v) {
    key = k;
    value = v.toUpperCase();
  }

  /**
   * Clones the subtree.
   * @return   An independent but equal sub LogicExpr tree.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  /**
   * Accords to the equals-contract.
   * @param   o   The object to be compared to.
   * @return   <code>true</code> if <code>o</code> is a LikeExpr of the same values.
   */
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof LikeExpr) {
        LikeExpr other=(LikeExpr)o;
        if(EqualityUtilities.equals(key,other.key) && EqualityUtilities.equals(value,other.value)) {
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
	 * Evaluates the expression for a given element contents.
	 * @param elementcontents Values are inserted in a Map[id,value] (one with matching ids is compared with the value of this instance).
	 * @return <code>true</code> if the elements contents yield <code>true</code> for the comparism; <code>false</code> else.
	 */
	public boolean evaluate(Object elementcontents) {
		Object unival=((java.util.Map<?,?>)elementcontents).get(key);
		return (unival== null)?false:(unival.toString().toUpperCase().indexOf(value)>-1);
	}

  /**
   * Returns an empty array right now.
   * @param   ug    A UniverseGenerator to create the set of all elements.
   * @return   An empty int[].
   */
  public int[] getResultSet(UniverseGenerator ug) {
    return new int[0];
  }

	/**
	 * Creates a SQL expression that represents the expression.
	 * @param identifiers The mapping for the keys of this expression to a view specific identifier.
	 * @return A String dislabaying the SQL phrase that represents the query represented by this expression.
	 */
	public String sqlString(Map identifiers) {
		StringBuilder retval=new StringBuilder();
		retval.append("upper(").append(identifiers.get(key).toString()).append(") like '%").append(DBAbstractor.escBinary(value)).append("%'");
		return retval.toString();
	}

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   An Object[] containing the key and value.
   */
  public Object[] getInternalVars() {
    return new Object[]{key,value};
  }

  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c) {
    String newvalue=c.convert(value).toString();
    if(newvalue != value) {
      value = newvalue;
    }
  }
}
