package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Iterator;
import java.util.Map;

/**
 * Implements an AND operation for some LogicExpressions.
 */
public class ANDExpr extends AlgebraicExpr {
  /** Needed for Java Beans convention */
  public ANDExpr() {
    super();
  }

  /**
   * Creates an ANDExpr from two LogicExprs.
   * @param   e1   The first sub-expr.
   * @param   e2   The second sub-expr.
   */
  public ANDExpr(LogicExpr e1, LogicExpr e2) {
    super(e1, e2);
  }

  /**
   * Creates an ANDExpr from a number of LogicExprs.
   * @param   initarray   An array with LogicExpr objects.
   */
  public ANDExpr(Object[] initarray) {
    super(initarray);
  }

  /**
   * Accords with the contract of equals.
   * @param   o   The object to be compared to. If it is not an ANDExpr the result is always false.
   * @return   <code>true</code> if <code>o</code> is equal to this instance of ANDExpr; <code>false</code> otherwise.
   */
  public boolean equals(Object o) {
    if(o instanceof ANDExpr) {
      if(super.equals(o)){
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Evaluates the sub-expressions and ANDs the results.
   * @param   universe    A Map of the form HashMap<key,value> describing the current element.
   * @return   The expression's truth value for this element.
   */
  public boolean evaluate(Object universe) {
    Iterator it=expressions.iterator();
    while(it.hasNext()) {
      LogicExpr le=(LogicExpr)it.next();
      if(!le.evaluate(universe)) {
        return false;
      }
    }
    if(expressions.size()>0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the set of elements that fulfill the condition.
   * @param   ug   A universegenerator (needed for a negation).
   * @return   An int[] with element numbers; Set will be in progressive order.
   */
  public int[] getResultSet(UniverseGenerator ug) {
    Iterator it=expressions.iterator();
    if(!it.hasNext()) {
      return new int[0];
    }
    QuickIntArray result=new QuickIntArray(((LogicExpr)it.next()).getResultSet(ug));
    while(it.hasNext()) {
      result.intersectWith(new QuickIntArray(((LogicExpr)it.next()).getResultSet(ug)));
    }
    return result.getContent();
  }

  /**
   * Returns a SQL expression reflecting the current logical expression.
   * @param   identifiers    A mapping from field identifiers to SQL expressions.
   * @return   A String with a SQL expression.
   */
  public String sqlString(Map identifiers) {
    Iterator it=expressions.iterator();
    if(!it.hasNext()) {
      return "";
    }
    StringBuffer retval=new StringBuffer("((")
      .append(((LogicExpr)it.next()).sqlString(identifiers))
      .append(")");
    while(it.hasNext()) {
      retval
        .append(" and (")
        .append(((LogicExpr)it.next()).sqlString(identifiers))
        .append(")");
    }
    retval.append(")");
    return retval.toString();
  }
}
