/*
 * Caches repository objects by key in two tiers: a bounded least-recently-used map that holds
 * strong references, and a pinned map of weak references that the subclass supplies through
 * createPinnedMap. A put writes to both tiers, and get checks the pinned tier first. An object
 * evicted from the LRU tier can therefore still be found while anything else keeps it reachable. A
 * task on the caller's timer drops pinned entries whose referents have been collected, and
 * shutdown unschedules that task.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.RCDefaults;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

abstract class AbstractObjectCache {
    private int cacheSize = 1000;

    protected Map<Object, WeakReference<IDharmaObject>> pinnedMap;

    protected LRUMap lruMap;

    private PinnedMapCleaupTask cleanupTask;

    private Timer pinCleanupTimer;

    AbstractObjectCache(Timer pinCleanupTimer) {
        this.pinCleanupTimer = pinCleanupTimer;
        RCDefaults props;
        try {
            props = RCDefaults.sharedInstance();
        } catch (NoSuchBeanDefinitionException nsbe) {
            props = new RCDefaults();
        }
        if (props!= null) {
            // This value caps the LRU tier; when the property is absent, the default of 1000
            // entries is kept.
            cacheSize = props.getInteger("dharma.repository.cacheSize", 1000);
        }
        
        // initialize the cache
        pinnedMap = createPinnedMap();
        // Passing true makes the map scan for a removable entry when it is full, and removeLRU
        // always agrees. The least recently used entry is therefore evicted, and the tier never
        // grows past cacheSize.
        lruMap = new LRUMap(cacheSize, true) {
            private static final long serialVersionUID = 4389837377639289439L;

            protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry) {
                return true;
            }
        };
        // drop cleared weak references from the pinned map once a minute
        cleanupTask = new PinnedMapCleaupTask(pinnedMap);
        pinCleanupTimer.schedule(cleanupTask, 60000, 60000);
    }

    public abstract Map<Object, WeakReference<IDharmaObject>> createPinnedMap();

    /**
     * A cleared weak reference is removed here at once rather than left for the cleanup task. A
     * pinned miss falls back to the LRU tier, and that lookup also marks the entry as most
     * recently used.
     */
    public synchronized IDharmaObject get(Object key) {
        IDharmaObject o = null;
        WeakReference<IDharmaObject> ref = pinnedMap.get(key);
        if(ref != null) {
            IDharmaObject obj = ref.get();
            if (obj != null) {
                o = obj;
            } else {
                pinnedMap.remove(key);
            }
        }
        if (o == null) {
            o = (IDharmaObject) lruMap.get(key);
        }
        return o;
    }

    public synchronized void put(Object key, IDharmaObject value) {
        // Null keys and null values are ignored without error, so neither tier ever stores null.
        if ((key == null) || (value == null)) return;
        lruMap.put(key, value);
        pinnedMap.put(key, new WeakReference<IDharmaObject>(value));
    }

    public synchronized void clear() {
        lruMap.clear();
        pinnedMap.clear();
    }

    public synchronized void dumpDebugInfo(PrintWriter w) {
        w.println(lruMap);
    }

    static final transient Log log = LogFactory.getLog(AbstractObjectCache.class);

    public void shutdown() {
        cleanupTask.cancel();
        // The timer is passed in by the caller, so only this task is cancelled. Purge removes the
        // cancelled task from the queue and leaves the timer running.
        pinCleanupTimer.purge();
    }

    private static class PinnedMapCleaupTask extends TimerTask {
        private Map<Object, WeakReference<IDharmaObject>> map;

        private PinnedMapCleaupTask(Map<Object, WeakReference<IDharmaObject>> map) {
            this.map = map;
        }

        public void run() {
            try {
                String[] keys;
                // Keys are copied while holding the map's own monitor. If the copy still hits a
                // ConcurrentModificationException, this run is skipped and a later run retries.
                synchronized (map) {
                    try {
                        keys = (String[]) map.keySet().toArray(new String[0]);
                    } catch (ConcurrentModificationException cme) {
                        return;
                    }
                }
                int pinnedRemoved = 0;
                for (String key : keys) {
                    WeakReference<IDharmaObject> ref = map.get(key);
                    // The two-argument remove deletes the entry only while it still maps to this
                    // same cleared reference. A put that replaced it after the key snapshot is
                    // therefore kept.
                    if (ref != null && ref.get() == null && map.remove(key, ref)) {
                        pinnedRemoved++;
                    }
                }
            } catch (Throwable t) {
                // catch everything so failures are logged and not propagated to the Timer
                log.warn(t);
            }
        }
    }
}
