// Stand-in for the event channel library's channel: in-JVM publish/subscribe, delivered on the caller's thread.
package com.hp.dharma.eventchannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventChannel<T> {

    private final String channelId;
    private final Map<EventChannelListener<T>, SkipEventPolicy<T>> listeners =
            new LinkedHashMap<EventChannelListener<T>, SkipEventPolicy<T>>();

    public EventChannel(String channelId) {
        this.channelId = channelId;
    }

    public synchronized void registerListener(EventChannelListener<T> listener, SkipEventPolicy<T> policy) {
        listeners.put(listener, policy);
    }

    public synchronized void unregisterListener(EventChannelListener<T> listener) {
        listeners.remove(listener);
    }

    /** Delivers the event to every registered listener whose skip policy does not skip it. */
    public void putEvent(Event<T> event) {
        List<Map.Entry<EventChannelListener<T>, SkipEventPolicy<T>>> copy;
        synchronized (this) {
            copy = new ArrayList<Map.Entry<EventChannelListener<T>, SkipEventPolicy<T>>>(listeners.entrySet());
        }
        for (Map.Entry<EventChannelListener<T>, SkipEventPolicy<T>> entry : copy) {
            if (entry.getValue() == null || !entry.getValue().shouldSkipEvent(event)) {
                entry.getKey().onEvent(event, channelId);
            }
        }
    }
}
