// Stand-in for the event channel library's channel manager: keeps one channel per id.
package com.hp.dharma.eventchannel.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.hp.dharma.eventchannel.EventChannel;
import com.hp.dharma.eventchannel.EventChannelManager;

public class EventChannelManagerImpl<T> implements EventChannelManager<T> {

    private final ConcurrentMap<String, EventChannel<T>> channels = new ConcurrentHashMap<String, EventChannel<T>>();

    @Override
    public EventChannel<T> openChannel(String channelId) {
        return channels.computeIfAbsent(channelId, EventChannel::new);
    }
}
