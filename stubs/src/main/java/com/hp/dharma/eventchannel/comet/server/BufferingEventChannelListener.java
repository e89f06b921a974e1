// Stand-in for the event channel library's comet listener that buffers events for a polling client.
package com.hp.dharma.eventchannel.comet.server;

import java.util.List;

import org.mortbay.util.ajax.Continuation;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.eventchannel.EventChannelListener;
import com.hp.dharma.grid.Pair;

public interface BufferingEventChannelListener<T> extends EventChannelListener<T> {

    int getNofEvents();

    /** The continuation to resume when the next event arrives; null for none. */
    void setContinuation(Continuation continuation);

    /** Returns the buffered (channel id, event) pairs in arrival order and empties the buffer. */
    List<Pair<String, Event<T>>> getEventsAndFlush();

    interface BufferingEventChannelListenerFactory<T> {
        BufferingEventChannelListener<T> getChannelListener();
    }
}
