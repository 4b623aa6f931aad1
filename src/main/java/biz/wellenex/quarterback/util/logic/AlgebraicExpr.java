package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Superclass for the algebraic LogicExprs (i.e. AND, OR ...).
 */
public abstract class AlgebraicExpr implements LogicExpr {
  protected List expressions;

  /**
   * The constructor needed for Java Beans convention.
   */
  protected AlgebraicExpr() { // protected because it is instantiable only via sub/superclass
    expressions = new LinkedList();
  }

  /**
   * Creates an AlgebraicExpr (protected because it is instantiable only via sub/superclass) from two LogicExprs.
   * @param   e1   The first sub-expression.
   * @param   e2   The second sub-expression.
   */
  protected AlgebraicExpr(LogicExpr e1, LogicExpr e2) {
    this();
    expressions.add(e1);
    expressions.add(e2);
  }

  /**
   * Creates an AlgebraicExpr (protected because it is instantiable only via sub/superclass) from an array of LogicExprs.
   * @param   initarray   The array of LogicExprs to be operated on.
   */  
  
  protected AlgebraicExpr(Object[] initarray) {
    this();
    expressions.addAll((Collection)Arrays.asList(initarray));
  }

  /**
   * Clones this instance's LogicExprs and thus the whole subtree.
   * @return   A fully indepent clone of the whole subexpression tree.
   */
  public Object clone() throws CloneNotSupportedException {
    AlgebraicExpr retval=(AlgebraicExpr)super.clone();
    retval.expressions=new LinkedList();
    Iterator it=expressions.iterator();
    while(it.hasNext()) {
      retval.expressions.add(((LogicExpr)it.next()).clone());
    }
    return retval;
  }

  /**
   * Accords with the contract of equals.
   * @param   o   The object to be compared to. If it is not an AlgebraicExpr the result is always false.
   * @return   <code>true</code> if <code>o</code> has equal child nodes in the same order; <code>false</code> otherwise.
   */
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof AlgebraicExpr) {
        AlgebraicExpr other=(AlgebraicExpr)o;
        if(expressions.size()!=other.expressions.size()) {
          return false;
        } else {
          Iterator it1=expressions.iterator();
          Iterator it2=other.expressions.iterator();
          while(it1.hasNext()) {
            if(!EqualityUtilities.equals(it1.next(), it2.next())) {
              return false;
            }
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   Always <code>true</code> since an AlgebraicExpr is always evaluable (when all of its child nodes are).
   */
  public boolean isReady() {
    return true;
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   <code>true</code> when all child nodes with values to set are set, <code>false</code> when not.
   */
  public boolean isTreeReady() {
    if(!isReady()) {
      return false;
    }
    Iterator it=expressions.iterator();
    while(it.hasNext()) {
      if(!((LogicExpr)it.next()).isTreeReady()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Accesses the direct child nodes of this node.
   * @return   The direct child nodes in order of insertion.
   */
  public List getExpressions() {
    return expressions;
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   An Object[] with all of its child nodes.
   */
  public Object[] getInternalVars() {
    return expressions.toArray();
  }

  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c) {
    Iterator it=expressions.iterator();
    while(it.hasNext()) {
      ((LogicExpr)it.next()).convertValues(c);
    }
  }
}
