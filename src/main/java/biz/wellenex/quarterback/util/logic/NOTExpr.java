package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Map;

/**
 * Implements a NOT functions for some LogicExprs.
 */
public class NOTExpr implements LogicExpr {
  private LogicExpr e1;

  /**
   * Creates a NOTExpr without a subexpr.
   */
  public NOTExpr() {
    e1 = null;
  }

  /**
   * Creates a NOTExpr with one subexpr.
   * @param   e1x   The subexpr to be negated.
   */
  public NOTExpr(LogicExpr e1x) {
    e1 = e1x;
  }

  /**
   * Sets the negated expression.
   * @param   e1x    The expr to be negated.
   */
  public void setChild(LogicExpr e1x) {
    e1 = e1x;
  }

  /**
   * Accesses the negated expression.
   * @return   The negated expr.
   */
  public LogicExpr getChild() {
    return e1;
  }

  /**
   * Clones this instance's LogicExprs and thus the whole subtree.
   * @return   The cloned LogicExpr.
   */
  public Object clone() throws CloneNotSupportedException {
    NOTExpr retval=(NOTExpr)super.clone();
    retval.e1=e1 == null ? null : (LogicExpr)e1.clone();
    return retval;
  }

  /**
   * Accords to the equals-contract.
   * @param   o   The object to be compared to.
   * @return   <code>true</code> if <code>o</code> is a NOTExpr of the same values.
   */
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof NOTExpr) {
        if(EqualityUtilities.equals(e1, ((NOTExpr)o).e1)) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   <code>true</code> if the child node has been set.
   */
  public boolean isReady() {
    if(e1!=null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   <code>true</code> when child nodes with values to set are set, <code>false</code> when not.
   */
  public boolean isTreeReady() {
    if(e1!=null && e1.isTreeReady()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Evaluates the expression for a given element contents.
   * @param   universe    values are inserted in a Map[id,value] (one with matching ids is compared with the value of this instance).
   * @return   The negation of the subexpr's evaluation.
   */
  public boolean evaluate(Object universe) {
    return !e1.evaluate(universe);
  }

  /**
   * Returns the set of elements that are not in the negated expr's result set.
   * @param   ug    A UniverseGenerator to create the set of all elements.
   * @return   An int[] with element numbers.
   */
  public int[] getResultSet(UniverseGenerator ug) {
    return (new QuickIntArray(ug.generateUniverse())).restWith(new QuickIntArray(e1.getResultSet(ug))).getContent();
  }

  /**
   * Returns the contained LogicExpr converted into SQL.
   * @param   identifiers    A String Map used to translate identifiers to a SQL expression.
   * @return   A SQL expression reflecting the NOTExpr.
   */
  public String sqlString(Map identifiers) {
    return new StringBuilder("not (").append(e1.sqlString(identifiers)).append(")").toString();
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   A 1-Element Object[] with the child node.
   */
  public Object[] getInternalVars() {
    return new Object[]{e1};
  }

  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c) {
    e1.convertValues(c);
  }
}
