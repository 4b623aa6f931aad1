/*
 * Implements logical OR over the child expressions in the inherited expressions collection.
 * Evaluation stops at the first true child, result sets are merged by union, and the SQL form
 * joins each child's bracketed text with "or".
 */
package biz.wellenex.quarterback.util.logic;

import biz.wellenex.quarterback.util.QuickIntArray;

import java.util.Iterator;
import java.util.Map;

public class ORExpr extends AlgebraicExpr
{
	public ORExpr()
	{
		super();
	}
	
	public ORExpr(LogicExpr e1x,LogicExpr e2x)
	{
		super(e1x,e2x);
	}
	
	public ORExpr(Object[] expr)
	{
		super(expr);
	}
	
	public boolean equals(Object o)
	{
		// Only another ORExpr can be equal, even if an expression of another class has the same
		// children.
		if (!(o instanceof ORExpr))
			return false;
		return super.equals(o);
	}
		
	public boolean evaluate(Object universe)
	{
		// With no children the loop never runs, so the result is false.
		for (Iterator it=expressions.iterator();it.hasNext();)
			if (((LogicExpr)(it.next())).evaluate(universe))
				return true;
		return false;
	}
	
	public int[] getResultSet(UniverseGenerator g)
	{		
		Iterator it=expressions.iterator();
		if (!it.hasNext())
			return new int[0];
		// The first child's result set seeds the union, and each later child's set is merged into
		// it.
		QuickIntArray result=new QuickIntArray(((LogicExpr)(it.next())).getResultSet(g),true,false);
		while (it.hasNext())
			result.uniteWith(new QuickIntArray(((LogicExpr)(it.next())).getResultSet(g)));
		return result.getContent();
	}
	
	public String sqlString(Map identifiers)
	{
		Iterator it=expressions.iterator();
		if (!it.hasNext())
			return "";
		// For children a and b this builds "((a) or (b))"; with no children it returns an empty
		// string.
		StringBuffer sb=new StringBuffer("((").append(((LogicExpr)(it.next())).sqlString(identifiers)).append(")");
		while (it.hasNext())
			sb.append(" or (").append(((LogicExpr)(it.next())).sqlString(identifiers)).append(")");
		return sb.append(")").toString();
	}
}
