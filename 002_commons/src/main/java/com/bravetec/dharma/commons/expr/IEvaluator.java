package com.bravetec.dharma.commons.expr;

/**
 * Visitor over the four expression types. Each IExpr.apply calls back the matching overload, and
 * ExprUtils.dispatchEvaluation picks it by runtime type.
 */
public interface IEvaluator {
	
	/**
	 * Evaluate a constant value expression.  
	 * @param expr constant value expression
	 * @return boxed value
	 */
	Object evaluate(ValueExpr expr);
	
	/**
	 * Evaluate a binary expression.
	 *   
	 * @param expr binary expression
	 * @return result of the expression's operator as applied to the left and right hand sides 
	 */
	Object evaluate(BinaryExpr expr);
	
	/**
	 * Evaluate an object reference. References may be symbolic (e.g. resolving a constant),
	 * or refer to an object of the evaluated data context (e.g. a database table row).
	 *    
	 * @param expr reference expression
	 * @return referenced object 
	 */
	Object evaluate(RefExpr expr);
	
	/**
	 * Evaluate a local function applied to an expression. 
	 * @param expr functional expression
	 * @return result of the function
	 */
	Object evaluate(FuncExpr expr);
	

}
