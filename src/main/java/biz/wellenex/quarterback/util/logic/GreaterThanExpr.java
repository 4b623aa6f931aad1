package biz.wellenex.quarterback.util.logic;

/**
 * Compares the value for an identifier to be greater than this expr's value.
 */
public class GreaterThanExpr extends ArithmeticExpr {
  /**
   * Creates the comparison for a key and a value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public GreaterThanExpr(Object k, Comparable v) {
    super(k,v);
  }
  /**
   * Creates the comparison for a key and a value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public GreaterThanExpr(Object k, int v) {
    super(k,v);
  }
  /**
   * Creates the comparison for a key and a value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public GreaterThanExpr(Object k, double v) {
    super(k,v);
  }

  protected boolean doEvaluate(Comparable universevalue) {
    if(compareValue(universevalue)<0) {
      return true;
    } else {
      return false;
    }
  }
  protected boolean doCompare(int universevalue) {
    return (value instanceof Number)?universevalue>((Number)value).intValue():false;
  }
  
  protected String getSQLComparatorSign() {
    return ">";
  }

}
