// Stand-in for the event channel library's factory of the one channel manager of this JVM.
package com.hp.dharma.eventchannel.impl;

public class SingletonEventChannelManagerFactory {

    private static final EventChannelManagerImpl INSTANCE = new EventChannelManagerImpl();

    /** Raw, since channels of every payload type share the one manager. */
    public static EventChannelManagerImpl getInstance() {
        return INSTANCE;
    }
}
