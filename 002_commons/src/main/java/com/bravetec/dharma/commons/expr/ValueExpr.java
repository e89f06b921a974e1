/*
 * Wraps one fixed value as an expression. apply hands the expression back to the evaluator, which
 * can read the value through getValue, and toString prints "null" for a null value.
 */
package com.bravetec.dharma.commons.expr;

/**
 * A constant value expression.
 */
public class ValueExpr implements IExpr {

    private final Object value;

    public ValueExpr(Object value) {
        this.value = value;
    }

    public Object apply(IEvaluator evaluator) {
        return evaluator.evaluate(this);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
