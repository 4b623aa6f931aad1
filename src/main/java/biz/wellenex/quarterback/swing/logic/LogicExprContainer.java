package biz.wellenex.quarterback.swing.logic;

/**
 * Marker interface for containers of logic expressions.
 */
public interface LogicExprContainer {
}
