package com.bravetec.dharma.commons.util.event;

/**
 * Represents an object event. Use this class to create new Dharma events. An
 * abstract class to extend from.
 * 
 * The subclasses can be:
 * 
 * <li>{@link InsertedEvent}</li> <li>{@link ModifiedEvent}</li>
 * 
 * Applications may provide new types of events specific for the application.
 */
public abstract class Event {
    protected Object _subject;

    /**
     * No null check here; toString below needs a non-null subject.
     */
    public Event(Object subject) {
        this._subject = subject;
    }

    /**
     * @return the subject of the event.
     */
    public Object getSubject() {
        return _subject;
    }

    /**
     * The text "Event: " in front of the subject's string form.
     */
    @Override
    public String toString() {
        // A null subject throws NullPointerException. SaveEvent's override uses String.valueOf
        // instead.
        String text = "Event: " + _subject.toString();
        return text;
    }
}
