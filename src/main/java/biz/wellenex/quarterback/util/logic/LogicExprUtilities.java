package biz.wellenex.quarterback.util.logic;

public final class LogicExprUtilities {
  private LogicExprUtilities() {};

  /**
   * One line replacement for null-safe cloning of logical experssions.
   * @param   toClone   The {@link LogicExpr} to clone.
   * @return  The clone of <code>toClone</code>, or <code>null</code> if <code>toClone</code> is <code>null</code>. 
   */
  final public static LogicExpr cloneLogicExpr(LogicExpr toClone) {
    if(toClone==null) {
      return null;
    }
    try {
    return (LogicExpr)toClone.clone();
    } catch(CloneNotSupportedException cnse) {
      throw new RuntimeException("error.logicexprnotcloneable",cnse);
    }
  }
}
