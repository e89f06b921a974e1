package com.bravetec.dharma.commons.expr;

/**
 * An reference expression evaluates to an object within a given
 * evaluation context. Note that the key type of the reference is
 * meant to be evaluation context specific. 
 *
 */
public class RefExpr implements IExpr {
	
	private final Object key;

	/**
	 * The key is not interpreted here; only an evaluator's evaluate(RefExpr) gives it meaning.
	 */
	public RefExpr(Object key) {
		this.key = key;
	}

	public Object apply(IEvaluator evaluator) {
		return evaluator.evaluate(this);
	}
	
	public Object getKey() {
		return key;
	}
	
	@Override
	public String toString() {
		return "ref(" + key + ")";
	}

}
