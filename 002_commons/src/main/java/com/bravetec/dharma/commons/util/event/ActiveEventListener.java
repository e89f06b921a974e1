package com.bravetec.dharma.commons.util.event;

/**
 * A generic class for implementing a listener that listens to Dharma events.
 * 
 * This is an abstract class that cannot be instantiated. Extend this class to
 * provide custom methods for receiving different types of Dharma events.
 * 
 * To receive event notifications, you must register with one or more
 * EventSinks via the {@link EventSink#registerListener(Class, ActiveEventListener)}
 * method. Listeners that are set inactive via {@link #setActive(boolean)} are
 * skipped when events are fired.
 */
public abstract class ActiveEventListener<EvClass> {

    /**
     * Value indicating if this listener receives messages on event firings.
     */
    protected boolean _active = true;

    /**
     * Returns a value indicating if this listener is currently active. Inactive
     * listeners will not receive notifications.
     */
    public synchronized boolean isActive() {
        // Synchronized so a setActive call on another thread is seen by the thread that delivers
        // events.
        return _active;
    }

    /**
     * Sets a value indicating if this listener is currently active. Inactive
     * listeners will not receive notifications.
     */
    public synchronized void setActive(boolean active) {
        this._active = active;
    }

    /**
     * Fires the event.
     * 
     * This method is used by the implementing subclass to trigger the event.
     */
    public void fireEvent(EvClass event) {
        // Does not check isActive; EventSink does that before calling. Subclasses override this to
        // choose the thread that runs onEvent.
        onEvent(event);
    }

    /**
     * Fired when the event is triggered.
     * 
     * @param event
     *            the event subclass.
     */
    protected abstract void onEvent(EvClass event);
}
