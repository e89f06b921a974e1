/*
 * Immutable node that pairs two operand expressions with one operator; the evaluator decides what
 * each operator means, so this class only holds and prints the parts.
 */
package com.bravetec.dharma.commons.expr;

import com.google.common.base.Preconditions;

/**
 * 
 * Binary expression with logical (<code>AND</code>,<code>OR</code>,<code>XOR</code>,<code>EQ</code>) 
 * and relational operators (<code>LE</code>,<code>LT</code>,<code>GE</code>,<code>GT</code>).
 *
 */
public class BinaryExpr implements IExpr {
	
	public static enum BinOperator {
		AND, OR, XOR, EQ, LT, GT, LE, GE, MATCH, IN, STARTS_WITH
	};
	
	protected final IExpr left;
	protected final IExpr right;
	protected final BinOperator operator;
	
	public Object apply(IEvaluator evaluator) {
		return evaluator.evaluate(this);
	}

	public BinaryExpr(IExpr left, BinOperator operator, IExpr right) {
		super();
		this.left = left;
		// Only the operator is checked for null, because the evaluator switches on it and would
		// fail on a null.
		this.operator = Preconditions.checkNotNull(operator);
		this.right = right;
	}
	
	public IExpr getLeft() {
		return left;
	}

	public IExpr getRight() {
		return right;
	}

	public BinOperator getOperator() {
		return operator;
	}
	
	
	@Override
	public String toString() {
		// Each operand and the whole expression are parenthesized, so nested trees print
		// unambiguously.
		return "( ( " + left.toString() + " ) " + operator + " ( " + right.toString() + " ) )";
	}
}
