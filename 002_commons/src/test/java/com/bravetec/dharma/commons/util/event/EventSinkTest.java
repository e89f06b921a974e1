/*
 * Checks that EventSink delivers events only to listeners registered for the event's class, drops
 * masked events, runs Swing listeners on the event dispatch thread and holds listeners weakly, so
 * that an unreferenced listener can be collected.
 */
package com.bravetec.dharma.commons.util.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class EventSinkTest {

    /**
     * Records each event's subject in the order received.
     */
    static class Recorder extends ActiveEventListener<Event> {
        final List<Object> seen = new ArrayList<Object>();

        protected void onEvent(Event event) {
            seen.add(event.getSubject());
        }
    }

    @Test
    public void deliversByClassHoldsWeaklyAndMasks() throws Exception {
        EventSink sink = new EventSink();
        Recorder rec = new Recorder();
        // The listener is registered only for InsertedEvent, so "b" is not delivered and "masked"
        // is dropped while masking is on, leaving seen as a, c.
        sink.registerListener(InsertedEvent.class, rec);
        sink.fireEvent(new InsertedEvent("a"));
        sink.fireEvent(new ModifiedEvent("b"));
        sink.maskEvent(InsertedEvent.class);
        sink.fireEvent(new InsertedEvent("masked"));
        sink.unmaskEvent(InsertedEvent.class);
        sink.fireEvent(new InsertedEvent("c"));
        assertEquals(2, rec.seen.size());
        assertEquals("c", rec.seen.get(1));

        // A one-element array lets the anonymous listener write a result that the test can read.
        final boolean[] onEdt = new boolean[1];
        SwingActiveEventListener<Event> swing = new SwingActiveEventListener<Event>() {
            protected void onEvent(Event event) {
                onEdt[0] = SwingUtilities.isEventDispatchThread();
            }
        };
        sink.registerListener(ModifiedEvent.class, swing);
        sink.fireEvent(new ModifiedEvent("d"));
        // The assertion runs right after fireEvent, so it expects the handler to have already run
        // on the Swing event thread.
        assertTrue(onEdt[0]);

        // Once the only strong reference is dropped, up to 50 GC rounds of 20 ms each must clear
        // the listener, which shows the sink does not keep it alive.
        WeakReference<Recorder> ref = new WeakReference<Recorder>(rec);
        rec = null;
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
        // Firing after the listener is gone is expected to complete without an exception.
        sink.fireEvent(new InsertedEvent("e"));
    }
}
