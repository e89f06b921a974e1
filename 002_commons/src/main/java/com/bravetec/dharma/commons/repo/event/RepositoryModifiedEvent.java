/*
 * Application event announcing that the repository changed, fired through the shared EventSink.
 */
package com.bravetec.dharma.commons.repo.event;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.event.Event;
import com.bravetec.dharma.commons.util.event.EventSink;
import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryModifiedEvent extends Event {
    private static Log _log = LogFactory.getLog(RepositoryModifiedEvent.class);

    public RepositoryModifiedEvent(Object subject) {
        super(subject);
    }

    /**
     * Looks up the "dharma.EventSink" bean and fires an event with a null subject through it; a
     * missing sink, or any exception thrown during lookup or firing, is only logged as a warning,
     * so posting never throws an exception to its caller.
     */
    public static void post() {
        try {
            EventSink eventSink = SpringFrameworkUtil.getBean("dharma.EventSink", EventSink.class);

            // if the event sink is available, fire a RepositoryModifiedEvent through it.
            if (eventSink != null) {
                eventSink.fireEvent(new RepositoryModifiedEvent(null));
            } else {
                _log.warn("HttpRepoService.postRepoChangedEvent: could not get the event sink.");
            }

        } catch (Exception ex) {
            _log.warn(Dharma.msg("Dharma.repo.event.RepositoryModifiedEvent.PostEventError"), ex);
        }
    }
}
