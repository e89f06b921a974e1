package com.bravetec.dharma.commons.util.event;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Provides the ability for having a repository of listeners interested to
 * receive messages fired by invoking {@link #fireEvent(Event)}. NOTE: the
 * delivery of the messages are processed in the same thread the fire request
 * came.
 */
public class EventSink {

    protected final Logger _log = Logger.getLogger(getClass());

    /**
     * Used to store the event implementer as a WeakRef in the EventSink. This way
     * the GC will be able to collect all.
     */
    @SuppressWarnings("unchecked")
    private class ListenerProxy {
        /**
         * A weak reference lets registration leave the listener collectable. Dead proxies are
         * pruned by unregisterListener.
         */
        private WeakReference<ActiveEventListener> _ref = null;

        /**
         * evType is only validated, never stored.
         */
        ListenerProxy(ActiveEventListener listener, Class evType) {
            if (null == listener || null == evType) {
                throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.ListenerProxyNullArgumentsError"));
            }
            _ref = new WeakReference<ActiveEventListener>(listener);
        }

        ListenerProxy(ActiveEventListener listener) {
            if (null == listener) {
                throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.ListenerProxyNullArgumentsError"));
            }
            _ref = new WeakReference<ActiveEventListener>(listener);
        }

        public ActiveEventListener getEventListener() {
            return _ref.get();
        }

        boolean callEventMethod(Event event) {
            ActiveEventListener listener = getEventListener();
            if (listener == null) {
                // false means the listener has been collected.
                return false;// collected
            }

            try {
                listener.fireEvent(event);
                return true;
            } catch (Exception ex) {
                _log.error("cannot invoke event method:", ex);
                throw new DharmaException(Dharma.msg("Dharma.util.event.EventSink.cannot.invoke.event.method"), ex);
            }
        }

        /**
         * WeakReference keeps identity equals, so proxies match only when they share the same
         * reference object. A listener registered twice holds two entries and gets each event
         * twice.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof WeakReference) {
                return obj.equals(_ref);
            } else if (obj instanceof ListenerProxy) {
                ListenerProxy otherProxy = (ListenerProxy) obj;
                return _ref.equals(otherProxy._ref);
            } else if (obj instanceof ActiveEventListener) {
                return obj.equals(getEventListener());
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Identity hash of the reference, consistent with equals between proxies.
            int code = _ref.hashCode();
            return code;
        }
    }

    /**
     * Keyed by exact event class, and fireEvent looks up event.getClass(). A listener registered
     * for Event.class receives no InsertedEvent.
     */
    private Map<Class, Set<ListenerProxy>> evMap = new HashMap<Class, Set<ListenerProxy>>();

    /**
     * All mask methods synchronize on this set, which also guards maskAllEvents.
     */
    private Set<Class<?>> evMask = new HashSet<Class<?>>();
    private boolean maskAllEvents;
    private static final boolean _dispatchOnACopy = true;

    /**
     * Registers a listener with the specified eventType.
     * <p>
     * The event type has to be the concrete class of the fired events, since
     * events are looked up by their exact class.
     * 
     * @param evType
     *            is the class of the message that the listener would like to
     *            receive.
     * @param listener
     *            is the listener to notify.
     * @throws IllegalArgumentException
     *             if either argument is null.
     */
    public void registerListener(Class evType, ActiveEventListener listener) {

        if (null != evType && null != listener) {
            Set<ListenerProxy> listenerSet = null;
            // The map lock is held only to find or create the type's set. Sets are never removed
            // from evMap, so the set found stays the registered one. The two locks are never held
            // together.
            synchronized (evMap) {
                if (!evMap.containsKey(evType)) {
                    // LinkedHashSet keeps registration order, which is also the delivery order.
                    listenerSet = new LinkedHashSet<ListenerProxy>();
                    evMap.put(evType, listenerSet);
                } else {
                    listenerSet = evMap.get(evType);
                }
            }
            synchronized (listenerSet) {
                listenerSet.add(new ListenerProxy(listener, evType));
            }
        } else {
            throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.RegisterListenerNullArgumentsError"));
        }
    }

    /**
     * As a counterpart of {@link #registerListener(Class, ActiveEventListener)} by
     * trying to match the specified listener/evType, deactivating the listener and
     * removing it from the member.
     * 
     * Side effect: also removes all listeners that have been garbage collected.
     * 
     * @param evType
     * @param listener
     * @throws IllegalArgumentException
     *             if either argument is null.
     */
    public void unregisterListener(Class evType, ActiveEventListener listener) {
        if (null != evType && null != listener) {
            Set<ListenerProxy> listenerSet = null;
            synchronized (evMap) {
                if (!evMap.containsKey(evType)) {
                    // Unknown types are ignored silently.
                    return;
                }
                listenerSet = evMap.get(evType);
            }
            synchronized (listenerSet) {
                for (Iterator<ListenerProxy> iter = listenerSet.iterator(); iter.hasNext();) {
                    ListenerProxy proxy = iter.next();
                    ActiveEventListener ael = proxy.getEventListener();
                    if (ael == null) {// collected
                        iter.remove();
                        continue;
                    }
                    // Compared by identity, not equals. There is no break, so every entry for this
                    // listener is removed.
                    if (proxy.getEventListener() == listener) {
                        // Deactivated as well, so a copy already taken by a concurrent fireEvent
                        // skips it.
                        ael.setActive(false);
                        iter.remove();
                    }
                }
            }
        } else {
            throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.UnregisterListenerNullArgumentsError"));
        }
    }

    /**
     * Fires the event by finding all the interested listeners for the event type
     * of the given event.
     * 
     * @param event
     *            the dispatched event.
     * @throws IllegalArgumentException
     *             when arg event is null.
     * @see #registerListener(Class, ActiveEventListener)
     */
    public void fireEvent(Event event) {
        if (null == event) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.FireEventNullArgumentsError"));
        }
        if (isMaskedEvent(event.getClass())) {
            return;
        }

        Set<ListenerProxy> listenerSet = null;
        synchronized (evMap) { // get the interested listeners
            listenerSet = evMap.get(event.getClass()); // finding the even class type of the event
            if (null == listenerSet) {
                return;
            }
        }

        Set<ListenerProxy> copy = null;
        // Copying under the lock lets delivery run without the lock. Listeners can register or
        // unregister during delivery, including from onEvent, without
        // ConcurrentModificationException.
        synchronized (listenerSet) { // make a copy
            copy = new LinkedHashSet<ListenerProxy>(listenerSet);
        }

        dispatchEvent(copy, event);
    }

    /**
     * Dispatches the event serially in the calling thread.
     * 
     * @param listenerSet
     * @param event
     */
    private void dispatchEvent(Set<ListenerProxy> listenerSet, Event event) {
        deliverEvent(listenerSet, event);
    }

    /**
     * Iterates through the set and signals each active listener in it.
     * 
     * @param listenerSet
     * @param event
     */
    private void deliverEvent(Set<ListenerProxy> listenerSet, Event event) {
        for (Iterator<ListenerProxy> iter = listenerSet.iterator(); iter.hasNext();) {
            ListenerProxy proxy = iter.next();
            if (proxy == null) {
                continue;
            }
            ActiveEventListener listener = proxy.getEventListener();
            if (listener == null) {// collected
                _log.debug("EventSink removing collected listener: " + proxy);
                // Technically we should (synchronized) clean the set here
                iter.remove();
                continue;
            }
            // Inactive listeners stay registered; they are only skipped.
            if (!listener.isActive()) {
                continue;
            } else {
                proxy.callEventMethod(event);
            }
        }
    }

    /**
     * Returns a snapshot taken under the map lock.
     * 
     * @return all the registered event classes.
     */
    public Set<Class> getListenerClasses() {
        // A copy of the map's keys, not a live view. Removing through it drops no registrations.
        synchronized (evMap) {
            return new HashSet<Class>(evMap.keySet());
        }
    }

    /**
     * @param evType
     *            the event type
     * @return an array with all the registered listeners w/ the specified eventype.
     * @throws IllegalArgumentException
     *             if <code>null==evType</code>
     */
    public ActiveEventListener[] getListeners(Class evType) {
        if (null == evType) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.GetListenersNullArgumentsError"));
        }
        Set<ListenerProxy> listenerSet = null;
        synchronized (evMap) {
            if (!evMap.containsKey(evType)) {
                // Returns null, not an empty array, for an unregistered type.
                return null;
            }
            listenerSet = evMap.get(evType);
        }
        ActiveEventListener[] res = null;
        synchronized (listenerSet) {
            // The array is sized for all proxies, and collected ones are skipped. With 3
            // registered and 1 collected, the result is [a, b, null].
            res = new ActiveEventListener[listenerSet.size()];
            int index = 0;
            for (Iterator<ListenerProxy> iter = listenerSet.iterator(); iter.hasNext();) {
                ListenerProxy proxy = iter.next();
                if (proxy == null || proxy.getEventListener() == null) {
                    continue;
                }
                res[index++] = proxy.getEventListener();
            }
        }
        return res;
    }

    /**
     * Counts the number of listeners for the specified event type.
     * 
     * @param evType
     *            the event type
     * @return the amount of listeners for the event type.
     * @throws IllegalArgumentException
     *             if <code>null==evType</code>
     */
    public int getListenerCount(Class evType) {
        if (null == evType) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.util.event.EventSink.GetListenerCountNullArgumentsError"));
        }
        Set listenerSet = null;
        synchronized (evMap) {
            if (!evMap.containsKey(evType)) {
                return 0;
            }
            listenerSet = evMap.get(evType);
        }
        synchronized (listenerSet) {
            // Counts collected and inactive listeners that are still registered.
            return listenerSet.size();
        }
    }

    /**
     * Marks the specified event classes as masked. The mask state can be queried
     * with {@link #isMaskedEvent(Class)}.
     * 
     * @param eventTypes
     *            one or more event types to mask.
     */
    public void maskEvent(Class<?>... eventTypes) {
        synchronized (evMask) {
            for (Class<?> eventClass : eventTypes) {
                evMask.add(eventClass);
            }
        }
    }

    /**
     * Allows to enable the events for the specified types of events. This method is
     * to be used after a {@link #maskEvent(Class...)}.
     * 
     * @param eventTypes
     *            one or more event types to enable.
     */
    public void unmaskEvent(Class<?>... eventTypes) {
        synchronized (evMask) {
            for (Class<?> eventClass : eventTypes) {
                evMask.remove(eventClass);
            }
        }
    }

    /**
     * Checks if the specified event is masked.
     * 
     * @param eventType
     *            the event type
     * @return true if the event is masked, false otherwise.
     */
    public boolean isMaskedEvent(Class<?> eventType) {
        synchronized (evMask) {
            // maskAllEvents overrides the per-type set. Types masked one by one stay masked after
            // unmaskAllEvents.
            return (maskAllEvents || evMask.contains(eventType));
        }
    }

    /**
     * Mask all event in the event sink.
     */
    public void maskAllEvents() {
        synchronized (evMask) {
            maskAllEvents = true;
        }
    }

    /**
     * Unmask all events in the event sink.
     */
    public void unmaskAllEvents() {
        synchronized (evMask) {
            maskAllEvents = false;
        }
    }
}
