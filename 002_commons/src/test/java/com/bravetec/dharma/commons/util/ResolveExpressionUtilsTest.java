/*
 * Resolves ${name} expressions against a local map and a global map, including bean paths such as
 * p.x. It covers string and object results and both the strict and the lenient handling of names
 * it cannot resolve.
 */
package com.bravetec.dharma.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.security.DharmaAuthentication;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ResolveExpressionUtilsTest {

    @Test
    public void resolvesLocalThenGlobalAndBeanPaths() {
        Map<String, Object> global = new HashMap<String, Object>();
        global.put("g", "G");
        global.put("n", 5);
        Map<String, Object> local = new HashMap<String, Object>();
        local.put("n", 7);
        local.put("p", new Point(3, 4));
        // n is 7 in the local map and 5 in the global one, and the local value wins. g comes from
        // the global map. p.x calls Point.getX, which returns the double 3.0, giving "7-G-3.0".
        assertEquals("7-G-3.0", ResolveExpressionUtils.resolveStringExpression("${n}-${g}-${p.x}", global, local, true,
                (DharmaAuthentication) null));
        // With no local map, n comes from the global map. The result is an array of parts, the
        // literal "x=" and the Integer 5 kept as an object.
        assertArrayEquals(new Object[] { "x=", 5 },
                ResolveExpressionUtils.resolveObjectExpression("x=${n}", global, null, true, null));
        assertEquals("a${no}", ResolveExpressionUtils.resolveStringExpression("a${no}", global, local, false,
                (DharmaAuthentication) null));
        try {
            ResolveExpressionUtils.resolveStringExpression("${no}", global, local, true, (DharmaAuthentication) null);
            fail();
        } catch (UnresolvedExpressionException expected) {
            // unresolved name
        }
    }
}
