// Stand-in for the event channel library's channel manager interface.
package com.hp.dharma.eventchannel;

public interface EventChannelManager<T> {

    /** Returns the channel with this id, creating it on first use. */
    EventChannel<T> openChannel(String channelId);
}
