package biz.wellenex.quarterback.util.logic;

import java.util.Map;

/**
 * A LogicExpr implementation with a constant truth value for both integration of constants into larger expressions and clients with less driver support for logic.
 */
public class ConstantExpr implements LogicExpr {
  /**
   * Constant NodeExpr representing the value <code>true</code>.
   */
  public static final ConstantExpr TRUE=new ConstantExpr(true);
  /**
   * Constant NodeExpr representing the value <code>false</code>.
   */
  public static final ConstantExpr FALSE=new ConstantExpr(false);

  private boolean myvalue;

  /**
   * Creates a Node with its fixed truth value.
   * @param   x   The truth value this Node returns.
   */
  public ConstantExpr(boolean x) {
    myvalue=x;
  }
  
  /**
   * Clones the node.
   * @return   A clone of the NodeExpr.
   */
  public Object clone() throws CloneNotSupportedException {return super.clone();}
  
  /**
   * Accords to the contract of equals.
   * @param   o   The object to compare this NodeExpr to.
   * @return   True if <code>o</code> is a ConstantExpr with the same truth value.
   */
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof ConstantExpr) {
        if(((ConstantExpr)o).myvalue==myvalue) {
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
   * Returns the value represented by this NodeExpr.
   * @param   elementcontents   The shared Map containing the values of an element (ignored).
   * @return   The truth value represented by this NodeExpr.
   */
  public boolean evaluate(Object elementcontents) {
    return myvalue;
  }

  /**
   * Returns the set of elements that fulfill the condition of this expression.
   * @param   ug    A UniverseGenerator to create the set of all elements (ignored for false).
   * @return   An int[] with element numbers.
   */
  public int[] getResultSet(UniverseGenerator ug) {
    if(myvalue) return ug.generateUniverse();
    return new int[0];
  }

  /**
   * Returns a SQL expression reflecting the current logical expression.
   * @param   identifiers    Ignored for ConstantExpr.
   * @return   The SQL expression represented by this expression.
   */
  public String sqlString(Map identifiers) {
    return new StringBuilder("1=").append(myvalue?"1":"0").toString();
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   An Object[] with a Boolean object containing the logic value.
   */
  public Object[] getInternalVars() {
    return new Object[]{myvalue?Boolean.TRUE:Boolean.FALSE};
  }

  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree (ignored).
   */
  public void convertValues(Converter c) {
  }
}
