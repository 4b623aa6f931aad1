package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.DBAbstractor;
import biz.wellenex.quarterback.util.EqualityUtilities;
import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * For an abbreviation of the condition to be "in" a certain collection.
 */
public class InExpr implements LogicExpr {
	private Object key; // an identifier in the universemap
	private Collection value; // a collection of values
	private boolean nulldefault;

	/**
	 * Constructor for the abbr of an "in"
	 * @param k The key representing the field to analyze.
	 * @param v The Collection to work upon.
	 */
  public InExpr(Object k, Collection v) { this(k,v,false); }
	/**
	 * Constructor with an additional default param to handle null value in fields.
	 * @param k The key representing the field to analyze.
	 * @param v The Collection to work upon.
	 * @param n <code>true</code> if a value that is not in the map should at least return <code>true</code> (i.e. has nulls), <code>false</code> else.
	 */
	public InExpr(Object k, Collection v, boolean n) {
		key = k;
		value = v;
		nulldefault = n;
	}

  /**
   * Clones the expression; the Collection is shared with the clone.
   * @return   Currently a plain dupe!
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  public boolean equals(Object o) {
    if(o!=null) {
      if(o instanceof InExpr) {
        InExpr other=(InExpr)o;
        if(nulldefault==other.nulldefault && EqualityUtilities.equals(key,other.key) && EqualityUtilities.equals(value,other.value)) {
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
	 * Evaluates the expression for a given element contents.
	 * @param elementcontents Values are inserted in a Map[id,value] (one with matching ids is compared with the value of this instance).
	 * @return <code>true</code> if the elements contents yield <code>true</code> for the comparism; <code>false</code> else.
	 */
	public boolean evaluate(Object elementcontents) {
		Object unival=((java.util.Map<?,?>)elementcontents).get(key);
		return (unival == null)?(nulldefault):value.contains(unival);
	}

  /**
    * Returns the set of elements that fulfill the condition.
    * @param  ug A UniverseGenerator to create the set of all elements.
    * @return An int[] with element numbers.
    */
  public int[] getResultSet(UniverseGenerator ug) {
  	QuickIntArray universe=new QuickIntArray(ug.generateUniverse());
  	QuickIntArray result=new QuickIntArray();
				Iterator it = value.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					if (o instanceof Number) {
						result.insert(((Number) o).intValue());
					}
				}
  	return result.intersectWith(universe).getContent();
  }

	/**
	 * Creates a SQL expression that represents the expression.
	 * @param identifiers The mapping for the keys of this expression to a view specific identifier.
	 * @return A String dislabaying the SQL phrase that represents the query represented by this expression.
	 */
	public String sqlString(Map identifiers) {
    StringBuffer retval=new StringBuffer(identifiers.get(key).toString());
    if(!value.isEmpty()) {
      retval.append(" in ");
      String sep="(";
      Iterator it=value.iterator();
      while(it.hasNext()) {
        retval.append(sep).append("'").append(DBAbstractor.escBinary(it.next().toString())).append("'");
        sep=",";
      }
      retval.append(")");
      if (nulldefault) retval.insert(0, "(").append(" or ").append(identifiers.get(key)).append(" is null)");
    } else {
      retval.append(nulldefault ? " is null" : " is null and 1=0");
    }
    return retval.toString();
	}

  /**
   * Accords with the Interface to analyze LogicExprs.
   * @return   An Object[] with the key, the value collection and the null default.
   */
  public Object[] getInternalVars() {
    return new Object[]{key, value, nulldefault?Boolean.TRUE:Boolean.FALSE};
  }

  /**
   * Performs conversion of variable values via the passed Converter object.
   * @param   c   The Converter object used to convert the values in this part of the tree.
   */
  public void convertValues(Converter c) {
    Collection newvalues=new LinkedList();
    Iterator it=value.iterator();
    while(it.hasNext()) {
      newvalues.add(c.convert(it.next()));
    }
    value = newvalues;
  }
}
