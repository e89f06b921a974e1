/*
 * Logical negation written as a FuncExpr with a shared negating function.
 */
package com.bravetec.dharma.commons.expr;

public class NotExpr extends FuncExpr {
	
	/**
	 * Stateless, so one instance serves every NotExpr; null and strings that are not true negate
	 * to true.
	 */
	protected static final IExprFunction negate = new IExprFunction() {			
		@Override
		public Object apply(Object arg) {
			return !ExprUtils.asBoolean(arg);
		}
		public String toString() {
			return "not";
		}
	};

	
	public NotExpr(IExpr expr) {
		super(expr, negate);
	}

	@Override
	public String toString() {
		return "!(" + getExpr() + ")";
	}
}
