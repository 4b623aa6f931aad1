package biz.wellenex.quarterback.util.logic;

/**
 * Test for identifier value less than or equal to some value.
 */
public class LessThanOrEqualsExpr extends ArithmeticExpr {
  /**
   * Creates the comparison for a key and a value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public LessThanOrEqualsExpr(Object k, Comparable v) {
    super(k,v);
  }
  /**
   * Creates the comparison for a key and a value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public LessThanOrEqualsExpr(Object k, int v) {
    super(k,v);
  }
  /**
   * Creates the comparison for a key and a value.
   * @param 	k   The key in an element's map field which to analyze.
   * @param 	v   The value that is to be compared to the element field's value via k.
   */
  public LessThanOrEqualsExpr(Object k, double v) {
    super(k,v);
  }
  
  protected boolean doEvaluate(Comparable universevalue) {
    if(compareValue(universevalue)>=0) {
      return true;
    } else {
      return false;
    }
  }
  protected boolean doCompare(int universevalue) {
    return (value instanceof Number)?universevalue<=((Number)value).intValue():false;
  }

  protected String getSQLComparatorSign() {
    return "<=";
  }
}
