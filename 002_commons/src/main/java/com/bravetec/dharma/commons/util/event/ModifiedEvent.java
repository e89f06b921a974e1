package com.bravetec.dharma.commons.util.event;

/**
 * Fired to notify that an entity object has been modified.
 */
public class ModifiedEvent extends Event {

    /**
     * Listeners must register for ModifiedEvent.class itself, since EventSink matches exact
     * classes.
     */
    public ModifiedEvent(Object subject) {
        super(subject);
    }
}
