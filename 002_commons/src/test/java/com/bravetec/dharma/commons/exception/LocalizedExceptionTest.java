/*
 * Checks how the localized exceptions build messages: here the text is the key followed by its
 * parameters, separated by spaces, and the cause is kept.
 */
package com.bravetec.dharma.commons.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalizedExceptionTest {

    @Test
    public void messagesCarryKeyAndParameters() {
        IllegalStateException cause = new IllegalStateException("boom");
        LocalizedRuntimeException e = new LocalizedRuntimeException(cause, "some.key", "p1", 2);
        assertEquals("some.key p1 2", e.getMessage());
        assertSame(cause, e.getCause());

        LocalizedRuntimeException wrapped = new LocalizedRuntimeException(cause);
        // Wrapping only a cause gives a message that ends with the cause's own message.
        assertTrue(wrapped.getMessage(), wrapped.getMessage().endsWith(" boom"));

        // fromThrowable carries over the key, the parameters and the cause of a checked
        // LocalizedException.
        LocalizedRuntimeException fromChecked = LocalizedRuntimeException.fromThrowable(
                new LocalizedException(cause, "checked.key", "x"));
        assertEquals("checked.key", fromChecked.getMsgKey());
        assertEquals("checked.key x", fromChecked.getMessage());
        assertSame(cause, fromChecked.getCause());
    }

    @Test
    public void compositeCarriesEveryPart() {
        CompositeLocalizedRuntimeException c = new CompositeLocalizedRuntimeException(new LocalizedRuntimeException[] {
            new LocalizedRuntimeException("first.key", "a"), new LocalizedRuntimeException("second.key", "b")});
        // The composite numbers its parts from 1 and joins them with commas.
        assertEquals("(1) first.key a, (2) second.key b", c.getMessage());
        assertEquals("second.key b", c.getComponents()[1].getMessage());
    }
}
