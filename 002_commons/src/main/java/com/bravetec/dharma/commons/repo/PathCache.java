/*
 * Caches repository objects by path in two places: an unpinned LRU map inherited from the parent
 * cache, and a PathMap of weak references for pinned objects, whose sorted keys let a whole
 * subtree be found by prefix. createPinnedMap builds that PathMap and keeps it in pathMap, so
 * remove and rename depend on it having been called first. Both methods hold the object's lock and
 * act on a path together with everything under it.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * This is an {@link AbstractObjectCache} that keeps all of the "pinned" objects in the {@link PathMap} for fast
 * access to children.
 */
public class PathCache extends AbstractObjectCache
{
    /**
     * Sorted by path. Values are weak, so an entry can outlive its object and then yields null.
     */
    private PathMap<WeakReference<IDharmaObject>> pathMap;
    
    public PathCache(Timer pinCleanupTimer)
    {
        super(pinCleanupTimer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map createPinnedMap()
    {
        pathMap = new PathMap<WeakReference<IDharmaObject>>();
        return pathMap;
    }

    /**
     * Treats key as a path and evicts it with its whole subtree from both maps, returning the
     * objects still reachable. A null key removes nothing. Pinned entries whose object was already
     * garbage collected are dropped without being returned.
     */
    public synchronized List<IDharmaObject> remove(Object key)
    {
        List<IDharmaObject> removed = new ArrayList<IDharmaObject>();
        if(key == null) return removed;
        Iterator<Map.Entry<Object, IDharmaObject>> i = this.lruMap.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry<Object, IDharmaObject> e = i.next();
            String p = (String) e.getKey();
            if(StringUtils.pathStartsWith(p, (String)key))
            {
                // remove it from the unpinned LRU
                removed.add(e.getValue());
                i.remove();
            }
        }
        // The matching pinned entries are gathered into a list first, then each is removed by its
        // own path.
        List<Pair<String,WeakReference<IDharmaObject>>> l = pathMap.getAllInPath((String)key);
        for(Pair<String,WeakReference<IDharmaObject>> ref : l)
        {
            Object o = ref.getSecond().get(); // object
            String p = ref.getFirst(); // path
            pathMap.remove(p);
            if (o != null)
            {
                // it hasn't been garbage collected yet
                removed.add((IDharmaObject) o);
            }
            // else it was garbage collected
        }
        return removed;
    }

    /**
     * Moves the subtree at from to its new location. Every cached object under from is taken out
     * and stored again under the path it now reports from getDharmaPath, and any cached object
     * with toObject's uuid is replaced by toObject itself.
     */
    public synchronized void rename(String from, IDharmaObject toObject)
    {
        List<IDharmaObject> toAdd = new ArrayList<IDharmaObject>();
        Iterator<Map.Entry<Object, IDharmaObject>> i = this.lruMap.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry<Object, IDharmaObject> e = i.next();
            String p = (String) e.getKey();
            if(StringUtils.pathStartsWith(p, from))
            {
                // remove it from the unpinned LRU
                IDharmaObject objectToAdd = e.getValue();
                if(objectToAdd.getDharmaUuid().equals(toObject.getDharmaUuid()))
                {
                    objectToAdd = toObject; // best to keep references
                }
                toAdd.add(objectToAdd);
                i.remove();
            }
        }
        // Re-adding waits until the scan is over, so the LRU map is changed only through its
        // iterator while it is being walked.
        for(IDharmaObject o : toAdd)
        {
            this.lruMap.put(o.getDharmaPath(), o);
        }
        toAdd.clear();
        List<Pair<String,WeakReference<IDharmaObject>>> l = pathMap.getAllInPath(from);
        for(Pair<String,WeakReference<IDharmaObject>> ref : l)
        {
            Object o = ref.getSecond().get(); // object
            String p = ref.getFirst(); // path
            pathMap.remove(p);
            if (o != null)
            {
                // it hasn't been garbage collected yet
                IDharmaObject objectToAdd = (IDharmaObject) o;
                if(objectToAdd.getDharmaUuid().equals(toObject.getDharmaUuid()))
                {
                    objectToAdd = toObject; // best to keep references
                }
                pinnedMap.put(objectToAdd.getDharmaPath(), new WeakReference<IDharmaObject>(objectToAdd));
            }
            // else it was garbage collected
        }
    }
}
