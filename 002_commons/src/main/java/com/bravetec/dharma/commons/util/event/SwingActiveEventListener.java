/*
 * Listener whose fireEvent always runs onEvent on the Swing event dispatch thread and blocks the
 * caller until it has finished. When already on that thread it calls onEvent directly.
 */
package com.bravetec.dharma.commons.util.event;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Listener that delivers its events on the Swing event dispatch thread,
 * waiting until the event has been handled.
 */
public abstract class SwingActiveEventListener<EvClass> extends ActiveEventListener<EvClass> implements Serializable {

    protected final Logger _log = Logger.getLogger(getClass());

    /*
     * (non-Javadoc)
     * 
     * @see com.bravetec.dharma.commons.util.event.ActiveEventListener#fireEvent(java.lang.Object)
     */
    @Override
    public void fireEvent(final EvClass event) {
        Runnable runnable = new Runnable() {

            public void run() {
                SwingActiveEventListener.this.onEvent(event);
            }
        };
        // invokeAndWait throws an Error when called from the dispatch thread itself, so that case
        // runs inline.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                // Waits for onEvent to return; anything it throws comes back wrapped in
                // InvocationTargetException.
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                _log.error("EDT was Interrupted during event invocation", e);
                throw new DharmaException(Dharma.msg("Studio.app.event.SwingActiveEventListener.cannot.invoke.error"), e);
            } catch (InvocationTargetException e) {
                _log.error(e);
                // The original exception from onEvent is the cause of the wrapped
                // InvocationTargetException.
                throw new DharmaException(e);
            }
        }
    }
}
