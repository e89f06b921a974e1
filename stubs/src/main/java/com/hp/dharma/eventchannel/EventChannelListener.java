// Stand-in for the event channel library's listener interface.
package com.hp.dharma.eventchannel;

public interface EventChannelListener<T> {

    void onEvent(Event<T> event, String channelId);
}
