/*
 * Evaluates expression trees against an evaluator backed by a map. It covers boolean combinators,
 * comparisons across number types, null and mismatched operands, string tests, membership, bean
 * properties and function nodes, plus the error raised when objects cannot be ordered.
 */
package com.bravetec.dharma.commons.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.expr.BinaryExpr.BinOperator;

import java.awt.Point;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ExprTest {

    /** Resolves references from a map of names, as an evaluator over a data context does. */
    static class MapEvaluator extends AbstractEvaluator {
        final Map<Object, Object> context = new HashMap<Object, Object>();

        public Object evaluate(RefExpr expr) {
            return context.get(expr.getKey());
        }
    }

    /**
     * Wraps plain values in ValueExpr, so tests can mix literals and expressions on either side.
     */
    private static IExpr bin(Object left, BinOperator op, Object right) {
        return new BinaryExpr(left instanceof IExpr ? (IExpr) left : new ValueExpr(left), op,
                right instanceof IExpr ? (IExpr) right : new ValueExpr(right));
    }

    @Test
    public void evaluatesExpressionTrees() {
        MapEvaluator ev = new MapEvaluator();
        ev.context.put("n", 5);
        ev.context.put("p", new Point(3, 4));
        ev.context.put("s", "hello");
        RefExpr n = new RefExpr("n");
        // Trace with n = 5: n EQ 5L is true although one side is Integer and the other Long. n LT
        // 2.5 is false, so NOT gives true and the OR is true whatever the missing reference
        // yields. AND of true and true is true.
        IExpr tree = bin(bin(n, BinOperator.EQ, 5L), BinOperator.AND,
                bin(new NotExpr(bin(n, BinOperator.LT, 2.5)), BinOperator.OR, new RefExpr("missing")));
        assertEquals(true, tree.apply(ev));
        assertEquals(true, bin(new BeanPropertyExpr(new RefExpr("p"), "x"), BinOperator.GE, 3).apply(ev));
        assertEquals(false, bin(n, BinOperator.GT, 5).apply(ev));
        assertEquals(true, bin(n, BinOperator.LE, 5).apply(ev));
        // A comparison with null gives false rather than throwing.
        assertEquals(false, bin(n, BinOperator.LT, null).apply(ev));
        // A String never equals a number here, so the result is false.
        assertEquals(false, bin(new RefExpr("s"), BinOperator.EQ, 5).apply(ev));
        // The string "false" is read as boolean false, so true XOR it is true.
        assertEquals(true, bin(true, BinOperator.XOR, "false").apply(ev));
        assertEquals(true, bin(new RefExpr("s"), BinOperator.MATCH, "h.*o").apply(ev));
        assertEquals(true, bin(new RefExpr("s"), BinOperator.STARTS_WITH, "he").apply(ev));
        assertEquals(true, bin("b", BinOperator.IN, Arrays.asList("a", "b")).apply(ev));
        assertEquals(6, new FuncExpr(n, new IExprFunction() {
            public Object apply(Object arg) {
                return (Integer) arg + 1;
            }
        }).apply(ev));
        // A ValueExpr holding an expression evaluates it, yielding n's value 5 rather than the
        // RefExpr.
        assertEquals(5, new ValueExpr(n).apply(ev));
        // Ordering operators applied to objects that cannot be compared throw
        // IllegalStateException, with a message starting "BinaryExpr.", the operator and a colon.
        for (BinOperator op : new BinOperator[] { BinOperator.LE, BinOperator.GT, BinOperator.GE }) {
            try {
                bin(new Object(), op, new Object()).apply(ev);
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("BinaryExpr." + op + ":"));
            }
        }
    }
}
