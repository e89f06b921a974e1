package com.bravetec.dharma.commons.expr;

import com.bravetec.dharma.commons.util.StringUtils;

public class ExprUtils {
	
	/**
	 * Interpret a given expression value as a boolean value.
	 * Booleans keep their value, Strings are true if they represent
	 * a true value, and any other non-null value is true.
	 * 
	 * @param val expression value
	 * @return true if value represents a boolean true
	 */
	public static boolean asBoolean(Object val) {
		if(val instanceof Boolean) {
			return ((Boolean) val).booleanValue();
		}
		if(val instanceof String) {
			return StringUtils.isTrue((String) val);
		}
		// Null is false, and any other object is true, including the Integer 0.
		return val != null;
	}
	
	/**
	 * Helper for directing the evaluator to the evaluation method as per runtime
	 * instance type of the <code>IExpr</code>.
	 *  
	 * @param eval evaluator
	 * @param expr expression implementation
	 * @return evaluation result, or <code>null</code> for unknown expression types
	 */
	public static Object dispatchEvaluation(IEvaluator eval, IExpr expr) {
		// FuncExpr is tested first, so its subclasses NotExpr and BeanPropertyExpr reach
		// evaluate(FuncExpr).
		if(expr instanceof FuncExpr) {
			return eval.evaluate((FuncExpr) expr);
		} else if(expr instanceof BinaryExpr) {
			return eval.evaluate((BinaryExpr) expr);
		} else if(expr instanceof RefExpr) {
			return eval.evaluate((RefExpr) expr);
		} else if(expr instanceof ValueExpr) {
			return eval.evaluate((ValueExpr) expr);
		} else {
			// unknown expression types evaluate to null
			return null;
		}
	}

}
