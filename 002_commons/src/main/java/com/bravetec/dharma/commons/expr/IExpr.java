package com.bravetec.dharma.commons.expr;

/**
 * A value expression allows to abstract functional evaluation
 * of an expression to given objects.
 * 
 *
 */
public interface IExpr {
	
	/**
	 * Apply the expression.
	 * 
	 * @param evaluator evaluator implementation
	 * @return evaluation result
	 */
	Object apply(IEvaluator evaluator);

}
