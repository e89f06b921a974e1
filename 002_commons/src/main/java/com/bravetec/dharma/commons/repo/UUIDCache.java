/*
 * Object cache looked up by uuid, built on AbstractObjectCache with a concurrent map for pinned
 * entries; remove clears a key from both the LRU map and the pinned map.
 */
package com.bravetec.dharma.commons.repo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public class UUIDCache extends AbstractObjectCache {

    public UUIDCache(Timer pinCleanupTimer) {
        super(pinCleanupTimer);
    }

    @Override
    public Map createPinnedMap() {
        return new ConcurrentHashMap<String, IDharmaObject>();
    }

    /**
     * A null key yields an empty list. Otherwise the first element is whatever the LRU map held,
     * which can be null, and a second follows only when a pinned weak reference exists and has not
     * been cleared.
     */
    public synchronized List<IDharmaObject> remove(Object key) {
        List<IDharmaObject> removed = new ArrayList<IDharmaObject>();
        if (key == null) {
            return removed;
        }
        IDharmaObject o = (IDharmaObject) lruMap.remove(key);
        removed.add(o);
        WeakReference<IDharmaObject> ref = pinnedMap.get(key);
        if (ref != null) {
            o = ref.get();
            pinnedMap.remove(key);
            if (o != null) {
                removed.add(o);
            }
        }
        return removed;
    }
}
