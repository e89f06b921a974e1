// Stand-in for the event channel library's buffering comet listener and its factory.
package com.hp.dharma.eventchannel.comet.server;

import java.util.ArrayList;
import java.util.List;

import org.mortbay.util.ajax.Continuation;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.grid.Pair;

/** Synchronized on itself, the monitor that callers hold and that a waiting continuation waits on. */
public class BufferingEventChannelListenerImpl<T> implements BufferingEventChannelListener<T> {

    private List<Pair<String, Event<T>>> events = new ArrayList<Pair<String, Event<T>>>();
    private Continuation continuation;

    @Override
    public synchronized void onEvent(Event<T> event, String channelId) {
        events.add(new Pair<String, Event<T>>(channelId, event));
        if (continuation != null) {
            continuation.resume();
        }
    }

    @Override
    public synchronized int getNofEvents() {
        return events.size();
    }

    @Override
    public synchronized void setContinuation(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public synchronized List<Pair<String, Event<T>>> getEventsAndFlush() {
        List<Pair<String, Event<T>>> flushed = events;
        events = new ArrayList<Pair<String, Event<T>>>();
        return flushed;
    }

    public static class BufferingEventChannelListenerFactoryImpl<T> implements BufferingEventChannelListenerFactory<T> {
        @Override
        public BufferingEventChannelListener<T> getChannelListener() {
            return new BufferingEventChannelListenerImpl<T>();
        }
    }
}
