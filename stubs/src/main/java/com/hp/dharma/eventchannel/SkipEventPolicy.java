// Stand-in for the event channel library's per-listener skip policy.
package com.hp.dharma.eventchannel;

public interface SkipEventPolicy<T> {

    /** True if the event must not be delivered to the listener registered with this policy. */
    boolean shouldSkipEvent(Event<T> event);
}
