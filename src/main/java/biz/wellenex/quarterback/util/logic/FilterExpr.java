package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.EqualityUtilities;

import java.util.Map;

/**
 * Superclass for the filter LogicExprs (i.e. NOT, EXISTS ...).
 */
public abstract class FilterExpr implements LogicExpr {
  protected LogicExpr e1;

  /**
   * Creates an FilterEpxr from a LogicExpr.
   * @param   e1x   The first sub-expression.
   */
  public FilterExpr(LogicExpr e1x) {
    this.e1 = e1x;
  }

  /**
   * Clones this instance's LogicExprs and thus the whole subtree.
   * @return   The cloned LogicExpr.
   */
  public Object clone() throws CloneNotSupportedException {
    FilterExpr retval=(FilterExpr)super.clone();
    retval.e1=(LogicExpr)e1.clone();
    return retval;
  }
  
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof FilterExpr) {
        if(EqualityUtilities.equals(((FilterExpr)o).e1, e1)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   Always <code>true</code> since a FilterExpr is always evaluable (when its child node is).
   */
  public boolean isReady() {
    return true;
  }
  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   <code>true</code> when child nodes with values to set are set, <code>false</code> when not.
   */
  public boolean isTreeReady() {
    return e1.isTreeReady();
  }

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   A 1-Element Object[] with the child node.
   */
  public Object[] getInternalVars() {
    return new Object[]{e1};
  }

	/**
	 * Depending on the kind of filter this could eventually translated to a SQL statement.
	 * @param identifiers The mapping for the keys of this expression to a view specific identifier.
	 * @return The corresponding subquery of this expression as a part of the whole query to be created.
	 */
	public String sqlString(Map identifiers) {
			return e1.sqlString(identifiers);
	}
	
  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c) {
    e1.convertValues(c);
  }
}
