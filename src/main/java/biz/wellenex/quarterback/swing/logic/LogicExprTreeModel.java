/*
 * Adapts a tree of logic expressions to Swing's TreeModel: a NOTExpr has at most one child, an
 * AlgebraicExpr has an ordered list of children, and any other expression is a leaf. When no
 * expression is set, the Null.NULL placeholder serves as root, so a view always has one node to
 * show. Editing methods take a TreePath from the view, change the expression objects in place,
 * record each new child's parent in a map, and then notify listeners with an insert event or a
 * structure-changed event for the nearest ancestor whose children changed. setRoot rebuilds the
 * parent map from scratch, while the edit methods add entries one at a time.
 */
package biz.wellenex.quarterback.swing.logic;

import biz.wellenex.quarterback.util.Null;
import biz.wellenex.quarterback.util.logic.AlgebraicExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class LogicExprTreeModel implements TreeModel {

	private LogicExpr rootexpr = null;
	/**
	 * Maps each child expression to its parent expression, filled by scanChildren and extended by
	 * the edit methods.
	 */
	private Map parentmap = new HashMap();
	private EventListenerList ell = new EventListenerList();

	public Object getRoot() {
		return rootexpr == null ? Null.NULL : rootexpr;
	}

	public void setRoot(LogicExpr rootexprx) {
		// A Null argument is stored as null, so getRoot shows the placeholder again; the map is
		// rebuilt before listeners are told.
		rootexpr = rootexprx instanceof Null ? null : rootexprx;
		scanChildren();
		fireTreeStructureChangedFromRoot();
	}


	private void scanChildren() {
		parentmap.clear();
		if (rootexpr != null)
			scanChildrenRecursive(rootexpr);
	}

	/**
	 * Depth-first walk that maps each child to its parent before descending into it; leaves end
	 * the recursion.
	 */
	private void scanChildrenRecursive(LogicExpr expr) {
		if (expr instanceof NOTExpr) {
			parentmap.put(((NOTExpr)expr).getChild(), expr);
			scanChildrenRecursive(((NOTExpr)expr).getChild());
		} else if (expr instanceof AlgebraicExpr) {
			List l = ((AlgebraicExpr)expr).getExpressions();
			for (Iterator it = l.iterator(); it.hasNext();) {
				LogicExpr le = (LogicExpr)it.next();
				parentmap.put(le, expr);
				scanChildrenRecursive(le);
			}
		}
	}

	public int getChildCount(Object parent) {
		if (parent == null|| parent instanceof Null)
			return 0;
		else if (parent instanceof NOTExpr) {
			// A NOTExpr whose child is not yet set counts as childless, which is the case
			// addLogicExpr can fill later.
			return ((NOTExpr)parent).getChild() != null ? 1 : 0;
		} else if (parent instanceof AlgebraicExpr) {
			return ((AlgebraicExpr)parent).getExpressions().size();
		}
		return 0;
	}

	public boolean isLeaf(Object node) {
		// An AlgebraicExpr with an empty list is still not a leaf, while the Null placeholder is.
		return !(node instanceof NOTExpr) && !(node instanceof AlgebraicExpr);
	}

	public void addTreeModelListener(TreeModelListener l) {
		ell.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		ell.remove(TreeModelListener.class, l);
	}

	public Object getChild(Object parent, int index) {
		if (parent == null)
			return null;
		else if (parent instanceof NOTExpr) {
			return index != 0 ? null : ((NOTExpr)parent).getChild();
		} else if (parent instanceof AlgebraicExpr) {
			return ((AlgebraicExpr)parent).getExpressions().get(index);
		}
		return null;
	}

	public int getIndexOfChild(Object parent, Object child) {
		if (parent == null || child == null)
			return -1;
		else if (parent instanceof NOTExpr) {
			return child != null && child.equals(((NOTExpr)parent).getChild()) ? 0 : -1;
		} else if (parent instanceof AlgebraicExpr) {
			return ((AlgebraicExpr)parent).getExpressions().indexOf(child);
		}
		return -1;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		System.out.println("GGG - vFPC, path: "+path+", newValue: "+newValue);
	}

	protected void fireTreeStructureChangedFromRoot() {
		TreeModelEvent tme = new TreeModelEvent(this, new Object[] {getRoot()});
		Object[] listeners = ell.getListenerList();
		// EventListenerList stores class and listener alternately, so the loop steps by two from
		// the end, reaching the most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == TreeModelListener.class)
				((TreeModelListener)listeners[i + 1]).treeStructureChanged(tme);
	}

	protected void fireTreeStructureChangedForPath(TreePath tp) {
		TreeModelEvent tme = new TreeModelEvent(this, tp);
		Object[] listeners = ell.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == TreeModelListener.class)
				((TreeModelListener)listeners[i + 1]).treeStructureChanged(tme);
	}

	protected void fireTreeNodeInserted(TreePath parent, int idx, LogicExpr newexpr) {
		TreeModelEvent tme = new TreeModelEvent(this, parent, new int[] {idx}, new Object[] {newexpr});
		Object[] listeners = ell.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == TreeModelListener.class)
				((TreeModelListener)listeners[i + 1]).treeNodesInserted(tme);
	}


	/**
	 * Appends expr under the node at the path end: a placeholder path makes expr the root, a
	 * NOTExpr takes it only when childless, and for a leaf or a filled NOTExpr nothing happens.
	 */
	public void addLogicExpr(TreePath parentpath, LogicExpr expr) {
		if (parentpath == null)
			return;

		Object parento = parentpath.getLastPathComponent();
		if (parento instanceof Null) {
			setRoot(expr);
			fireTreeStructureChangedFromRoot();
		}
		else if (parento instanceof AlgebraicExpr) {
			List l = ((AlgebraicExpr)parento).getExpressions();
			l.add(expr);
			parentmap.put(expr, parento);
			fireTreeNodeInserted(parentpath, l.size() - 1, expr);
		} else if (parento instanceof NOTExpr && ((NOTExpr)parento).getChild() == null) {
			((NOTExpr)parento).setChild(expr);
			parentmap.put(expr, parento);
			fireTreeNodeInserted(parentpath, 0, expr);
		}
	}


	/**
	 * Wraps the node at the path end inside expr: with path [AND, x] and a new NOT, x becomes the
	 * NOT's child and the NOT takes x's place, so AND[x, y] becomes AND[NOT(x), y].
	 */
	public void insertLogicExpr(TreePath parentpath, LogicExpr expr) {
		if (parentpath == null)
			return;
		Object parento = parentpath.getLastPathComponent();

		if (parento instanceof Null) {
			setRoot(expr);
			fireTreeStructureChangedFromRoot();
		} else {
			LogicExpr mover = (LogicExpr)parento;
			if (expr instanceof AlgebraicExpr) {
				((AlgebraicExpr)expr).getExpressions().add(mover);
				parentmap.put(mover, expr);
			} else if (expr instanceof NOTExpr) {
				((NOTExpr)expr).setChild(mover);
				parentmap.put(mover, expr);
			} else {
				// An expr that cannot hold children leaves the tree unchanged.
				return;
			}
			// A path of length one means the wrapped node was the root, so expr becomes the new
			// root instead.
			if (parentpath.getPathCount() != 1) {
				// change child on parent node...
				LogicExpr grandparent = (LogicExpr)parentpath.getPathComponent(parentpath.getPathCount() - 2);
				parentmap.put(expr, grandparent);
				if (grandparent instanceof AlgebraicExpr) {
					List el = ((AlgebraicExpr)grandparent).getExpressions();
					// Replacing at the same index keeps sibling order; indexOf uses equals, so
					// among equal siblings the first is replaced.
					int idx = el.indexOf(mover);
					el.remove(idx);
					el.add(idx, expr);
				} else if (grandparent instanceof NOTExpr) {
					((NOTExpr)grandparent).setChild(expr);
				} else throw new IllegalStateException("error.invalidgrandparentnodetype");

				// The event names the path without its last element, the grandparent, whose child
				// list changed.
				Object[] oo = new Object[parentpath.getPathCount()-1];
				for (int i = 0; i < parentpath.getPathCount() - 1; i++)
					oo[i] = parentpath.getPathComponent(i);
				fireTreeStructureChangedForPath(new TreePath(oo));
			} else {
					setRoot(expr);
					fireTreeStructureChangedFromRoot();
			} 
		}
	}


	/**
	 * Removes the node at the path end and lifts its children into its place. Under an
	 * AlgebraicExpr parent the children are appended at the end, so OR[a, AND[b, c], d] becomes
	 * OR[a, d, b, c]; under a NOTExpr parent or at the root only the first child is kept. A
	 * removed root with no child brings back the placeholder.
	 */
	public void dropLogicExpr(TreePath exprpath) {
		LogicExpr parent = exprpath.getPathCount()>1 ? (LogicExpr)exprpath.getPathComponent(exprpath.getPathCount()-2) : null;
		LogicExpr droppee = (LogicExpr)exprpath.getLastPathComponent();
		LogicExpr child = null;
		List children = null;

		if (droppee instanceof AlgebraicExpr) {
			List l = ((AlgebraicExpr)droppee).getExpressions();
			if (l.size() > 0) child = (LogicExpr)l.get(0);
			// An empty list leaves children null, so nothing is re-added to the parent.
			if (l.size()>0) children = l;
		} else if (droppee instanceof NOTExpr) {
			child = ((NOTExpr)droppee).getChild();
			children = new LinkedList();
			if (child != null) children.add(child);
		}

		if (parent == null) {
			// droppee is root
			setRoot(child);
			fireTreeStructureChangedFromRoot();
		} else {
			// set child on parent
			if (parent instanceof AlgebraicExpr) {
				List l = ((AlgebraicExpr)parent).getExpressions();
				int idx = l.indexOf(droppee);
				l.remove(idx);
				if (children != null) l.addAll(children);
			} else if (parent instanceof NOTExpr) {
				((NOTExpr)parent).setChild(child);
			}
			Object[] oo = new Object[exprpath.getPathCount()-1];
			for (int i = 0; i < exprpath.getPathCount() - 1; i++)
				oo[i] = exprpath.getPathComponent(i);
			fireTreeStructureChangedForPath(new TreePath(oo));
		}
	}
}
