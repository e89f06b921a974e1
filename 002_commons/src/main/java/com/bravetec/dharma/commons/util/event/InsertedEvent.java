package com.bravetec.dharma.commons.util.event;

/**
 * Fired to notify that an entity object has been inserted.
 */
public class InsertedEvent extends Event {

    /**
     * Listeners must register for InsertedEvent.class itself, since EventSink matches exact
     * classes.
     */
    public InsertedEvent(Object subject) {
        super(subject);
    }
}
