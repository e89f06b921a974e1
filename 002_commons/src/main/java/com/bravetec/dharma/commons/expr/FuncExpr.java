/*
 * Node that applies a one-argument function to the result of an inner expression; the evaluator
 * evaluates the inner part and then calls the function.
 */
package com.bravetec.dharma.commons.expr;

public class FuncExpr implements IExpr {
	
	private final IExpr expr;
	private final IExprFunction func;
	

	public FuncExpr(IExpr expr, final IExprFunction func) {
		this.expr = expr;
		this.func = func;
	}

	public Object apply(IEvaluator evaluator) {
		return evaluator.evaluate(this);
	}
	
	public IExprFunction getFunc() {
		return func;
	}
	

	public IExpr getExpr() {
		return expr;
	}

	@Override
	public String toString() {
		return func + " (" + expr + " )";
	}
}
