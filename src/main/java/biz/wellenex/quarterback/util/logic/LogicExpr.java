package biz.wellenex.quarterback.util.logic;

import java.util.Map;

/**
 * A 5 state interface for logic expressions. The constellations have to be fulfilled.
	<table border=1><tr><th></th><th>evalable</th><th>not evalable</th></tr>
		<tr><th>complete</th><td>no changes</td><td>not treeready but ready</td></tr>
    <tr><th>incomplete</th><td>not (tr)eady</td><td>not (tr)eady</td></tr></table>
 */
public interface LogicExpr extends Cloneable {

  /**
   * INterface function telling whether the node's expression is completely set, not necessarily the attached nodes.
   * @return   <code>true</code> if the nodes children are fully set.
   */
  public boolean isReady();

  /**
   * Interface function telling whether the node's expression and all of its descendents' expressions, is completely set and needed for evaluation, that is
   *      e.g. NOTExpr with an EqualExpr below is true when the EqualValue is false, but it is not true (wrong) when the EqualExpr has default-value (something
   *      or all false).
   * @return   <code>true</code> if the whole node tree is fully set.
   */
  public boolean isTreeReady();

  /**
   * Evaluate this expression for some element's fields.
   * @param   elementcontents   Values are inserted in a Map[id,value] (one with matching ids is compared with the value of this instance).
   * @return   <code>true</code> if the expression is fulfilled for the passed element's field values.
   */
  public boolean evaluate(Object elementcontents);
  /**
   * Returns the objects in a Universe that are attached with "true" according to this LogicExpr.
   * @param   ug    A UniverseGenerator to create the set of all elements.
   * @return   An int[] with element numbers
   */
  public int[] getResultSet(UniverseGenerator ug);
  
  /**
   * Returns a SQL-statement representation of this expr.
   * @param   identifiers   A map from field identifiers (of the form [XYZ0]) to SQL expressions (i.e. table.column-names).
   * @return   The SQL expression represented by this expression. (For C functions and similar null may be a possible result).
   */
  public String sqlString(Map identifiers);
  
  /**
   * Access to inner state and build-blocks.
   * @return   An Object array with the objects it contains (for cloning efforts).
   */
  public Object[] getInternalVars();

  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c);

  /**
   * Accords to the cloneable contract.
   * @return   A clone (right type and contents without any dependency).
   * @throws   CloneNotSupportedException   In case some child expr does not implement clone (shouldnt happen).
   */
  public Object clone() throws CloneNotSupportedException;

  /**
   * Interface for the various types of universes the expression can be applied to.
   */
  public interface UniverseGenerator {
    public int[] generateUniverse();
  }
  
  /**
   * Interface for the variable converting from deserialized DB-values to the internal format.
   */
  public interface Converter {
    public Object convert(Object fromDB);
  }
}
