/*
 * Evaluates expression trees by giving each node kind its own evaluate overload; operands are
 * evaluated recursively, either through an operand's own apply, which calls back into the matching
 * overload, or through ExprUtils.dispatchEvaluation. Subclasses supply only reference resolution.
 * Binary operators either turn operands into booleans with ExprUtils.asBoolean or compare them,
 * with boxed numbers of mixed types compared by value.
 */
package com.bravetec.dharma.commons.expr;

import java.util.Collection;

public abstract class AbstractEvaluator implements IEvaluator {
	
	/**
	 * When true (the default), AND and OR skip the right operand once the left one decides the
	 * result; when false both sides are always evaluated.
	 */
	private final boolean shortcutBinaryExpr;	
	
	protected AbstractEvaluator() {
		shortcutBinaryExpr = true;
	}
	
	protected AbstractEvaluator(boolean sb) {
		shortcutBinaryExpr = sb;
	}
	
	/**
	 * A stored value that is itself an expression is evaluated in turn, so a ValueExpr can wrap a
	 * nested tree; any other value, null included, is returned as is.
	 */
	public Object evaluate(ValueExpr expr) {
		Object val = expr.getValue();
		if(val instanceof IExpr) {
			return ExprUtils.dispatchEvaluation(this, (IExpr) val);
		}
		return val;
	}

	/**
	 * The only node kind left to subclasses; what a key resolves to depends on the concrete
	 * evaluator.
	 */
	public abstract Object evaluate(RefExpr expr);
	
	
	/**
	 * The inner expression is evaluated first and its result handed to the function, so
	 * BeanPropertyExpr and NotExpr, being FuncExprs, work on the already evaluated operand.
	 */
	public Object evaluate(FuncExpr fexpr) {
		IExpr expr = fexpr.getExpr();
		IExprFunction func = fexpr.getFunc();
		return func.apply(ExprUtils.dispatchEvaluation(this, expr));
	}

	
	public Object evaluate(BinaryExpr expr) {
		boolean lhs=false;
		boolean rhs=false;
		Object left=null;
		Object right=null;
		switch(expr.getOperator()) {
		case AND:
			lhs = ExprUtils.asBoolean(expr.getLeft().apply(this));
			// Example: a left side evaluating to Boolean.FALSE or null returns false here without
			// touching the right side, unless shortcutting is off.
			if(!lhs && shortcutBinaryExpr) {
				return false;
			}
			rhs = ExprUtils.asBoolean(expr.getRight().apply(this));
			return lhs && rhs;
		case OR:
			lhs = ExprUtils.asBoolean(expr.getLeft().apply(this));
			if(lhs && shortcutBinaryExpr) {
				return true;
			}
			rhs = ExprUtils.asBoolean(expr.getRight().apply(this));
			return lhs || rhs;
		case XOR:
			lhs = ExprUtils.asBoolean(expr.getLeft().apply(this));
			rhs = ExprUtils.asBoolean(expr.getRight().apply(this));
			return lhs ^ rhs;
		case EQ:			
			left = expr.getLeft().apply(this);
			right = expr.getRight().apply(this);
			// Null is equal only to null; a null right with a non-null left ends up in
			// left.equals(null).
			if(left == null) {				
				return right == null;
			}			
			if((left instanceof Comparable) && (right instanceof Comparable)) {				
				// Numbers are compared by value rather than by equals, so Integer 2 and Long 2 are
				// equal although Integer.equals(Long) is false.
				if((left instanceof Number) && (right instanceof Number)) {
					return 0 == compareNumbers((Number) left, (Number) right);
				} else {				
					try {
						// Comparables of unrelated types, such as a String and a Date, count as
						// unequal instead of passing the cast failure on.
						return 0 == ((Comparable) left).compareTo(right);
					} catch(ClassCastException e) {
						return false;
					}
				}
			} else {				
				return left.equals(right);
			}
		case LT:
			left = expr.getLeft().apply(this);
			right = expr.getRight().apply(this);
			// For the ordering operators a null on either side gives false rather than an error;
			// operands that are not Comparable throw IllegalStateException.
			if((left == null) || (right == null)) {
				return false;
			} else if((left instanceof Comparable) && (right instanceof Comparable)) {
				if((left instanceof Number) && (right instanceof Number)) {
					return 0 > compareNumbers((Number) left, (Number) right);
				} else { 
					return 0 > ((Comparable) left).compareTo(right);
				}
			} else {
				throw new IllegalStateException("BinaryExpr.LT: cannot compare operands " + left + " and " + right);
			}
		case LE:
			left = expr.getLeft().apply(this);
			right = expr.getRight().apply(this);
			if((left == null) || (right == null)) {
				return false;
			} else if((left instanceof Comparable) && (right instanceof Comparable)) {
				if((left instanceof Number) && (right instanceof Number)) {
					return 0 >= compareNumbers((Number) left, (Number) right);
				} else { 
					return 0 >= ((Comparable) left).compareTo(right);
				}
			} else {
				throw new IllegalStateException("BinaryExpr.LE: cannot compare operands " + left + " and " + right);
			}
		case GT:
			left = expr.getLeft().apply(this);
			right = expr.getRight().apply(this);
			if((left == null) || (right == null)) {
				return false;
			} else if((left instanceof Comparable) && (right instanceof Comparable)) {
				if((left instanceof Number) && (right instanceof Number)) {
					return 0 < compareNumbers((Number) left, (Number) right);
				} else { 
					return 0 < ((Comparable) left).compareTo(right);
				}
			} else {
				throw new IllegalStateException("BinaryExpr.GT: cannot compare operands " + left + " and " + right);
			}
		case GE:
			left = expr.getLeft().apply(this);
			right = expr.getRight().apply(this);
			if((left == null) || (right == null)) {
				return false;
			} else if((left instanceof Comparable) && (right instanceof Comparable)) {
				if((left instanceof Number) && (right instanceof Number)) {
					return 0 <= compareNumbers((Number) left, (Number) right);
				} else { 
					return 0 <= ((Comparable) left).compareTo(right);
				}
			} else {
				throw new IllegalStateException("BinaryExpr.GE: cannot compare operands " + left + " and " + right);
			}
		case MATCH:
			left = expr.getLeft().apply(this);
			// The right side is evaluated only for a non-null left. String.matches needs the whole
			// left text to match the pattern, so "abc" against "a.*" is true but against "a" is
			// false.
			if(left == null) {
				return false;
			}
			right = expr.getRight().apply(this);
			if(right == null) {
				return false;
			}
			return left.toString().matches(right.toString());
		case STARTS_WITH:
			left = expr.getLeft().apply(this);
			if(left == null) {
				return false;
			}
			right = expr.getRight().apply(this);
			if(right == null) {
				return false;
			}
			return left.toString().startsWith(right.toString());
		// Left may be null; whether a null member is found is up to the collection's contains.
		case IN:
			left = expr.getLeft().apply(this);
			right = expr.getRight().apply(this);
			if(!(right instanceof Collection)) {
				throw new IllegalStateException("BinaryExpr.IN operator: right hand side expression does not resolve to a java.util.Collection");
			}
			Collection bag = (Collection) right;
			return bag.contains(left);
		default:
			throw new IllegalStateException("unhandled operator: " + expr.getOperator());				
		}
	}
	
	
	/**
	 * Compare two numeric values as <code>Float</code>/<code>Double</code> (floating point) 
	 * or <code>Byte</code>/<code>Short</code>/<code>Integer</code>/<code>Long</code> (fixed point).
	 * 
	 * @see Number
	 * 
	 * @param left left hand operand
	 * @param right right hand operand
	 * @return an integer value indicating the outcome of the comparison: 1 if <code>left</code>
	 *         is greater than <code>right</code>, -1 if <code>right</code> is greater than <code>left</code>
	 *         or 0 if both operands represent the same numeric value.
	 */
	private int compareNumbers(Number left, Number right) {
		// If either side is a Float or Double, both are compared as doubles, so Integer 3 against
		// Double 3.5 gives a negative result; otherwise both are widened to long.
		if(left instanceof Float || left instanceof Double || right instanceof Float || right instanceof Double) {
			return ((Double) left.doubleValue()).compareTo(right.doubleValue());
		} else {			
			return ((Long) left.longValue()).compareTo(right.longValue());
		}
	}
	
	

}
