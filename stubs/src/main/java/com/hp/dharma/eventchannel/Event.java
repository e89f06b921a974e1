// Stand-in for the event channel library's event: a payload plus an optional skip token.
package com.hp.dharma.eventchannel;

public class Event<T> {

    private final T payload;
    private final String skipToken;

    public Event(T payload) {
        this(payload, null);
    }

    public Event(T payload, String skipToken) {
        this.payload = payload;
        this.skipToken = skipToken;
    }

    public T getPayload() {
        return payload;
    }

    public String getSkipToken() {
        return skipToken;
    }
}
