/*
 * Expression that reads a named bean property from the value of an inner expression, by using
 * BeanUtils.getProperty as its function.
 */
package com.bravetec.dharma.commons.expr;

import com.bravetec.dharma.commons.util.BeanUtils;

public class BeanPropertyExpr extends FuncExpr {
	
	private final String fieldName;

	public BeanPropertyExpr(IExpr expr, final String fieldName) {
		super(expr, // we just create a quick ad-hoc application for the lambda
					// (fieldName){expr}.apply(arg0) ==> BeanUtils.getProperty(arg0, fieldName)
					new IExprFunction() {
						public Object apply(Object target) {
							return BeanUtils.getProperty(target, fieldName);
						}
				});
		this.fieldName = fieldName;
	}
	
	/**
	 * Overload resolution picks evaluate(FuncExpr) here, so the property read runs through the
	 * generic function path.
	 */
	public Object apply(IEvaluator evaluator) {
		return evaluator.evaluate(this);
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	@Override
	public String toString() {
		return "(" + getExpr() + ")." + fieldName;
	}

}
