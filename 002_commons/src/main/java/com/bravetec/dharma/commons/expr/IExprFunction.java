package com.bravetec.dharma.commons.expr;

/**
 * An expression function implements base functional operations on 
 * applied expressions. 
 *
 */
public interface IExprFunction {

	/**
	 * Receives the already evaluated argument, which may be null, never the expression itself.
	 */
	Object apply(Object arg);
	
}
