/*
 * Keeps values in a concurrent map sorted by path string and answers subtree queries from that
 * order. Each query starts at tailMap(path, true), which begins at path itself, and walks forward
 * until the first key that StringUtils.pathStartsWith says is not under path, so it does not scan
 * the rest of the map.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class PathMap<V> extends ConcurrentSkipListMap<String,V>
{
    /**
     * The serial version.
     */
    private static final long serialVersionUID = 5567569334330967634L;
    
    /**
     * Removal goes through the tail view's iterator, which also deletes the entry from this map.
     * The pairs are returned in key order.
     */
    public List<Pair<String,V>> removeAllInPath(String path)
    {
        List<Pair<String,V>> removed = new ArrayList<Pair<String,V>>();
        NavigableMap<String,V> results = this.tailMap(path, true);
        Iterator<Map.Entry<String,V>> i = results.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry<String,V> entry = i.next();
            if(!StringUtils.pathStartsWith(entry.getKey(), path))
            {
                break; // we're done
            }
            else
            {
                i.remove();
                removed.add(new Pair<String,V>(entry.getKey(), entry.getValue()));
            }
        }
        return removed;
    }
    
    public List<Pair<String,V>> getAllInPath(String path)
    {
        List<Pair<String,V>> list = new ArrayList<Pair<String,V>>();
        NavigableMap<String,V> results = this.tailMap(path, true);
        Iterator<Map.Entry<String,V>> i = results.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry<String,V> entry = i.next();
            if(!StringUtils.pathStartsWith(entry.getKey(), path))
            {
                break; // we're done
            }
            else
            {
                list.add(new Pair<String,V>(entry.getKey(), entry.getValue()));
            }
        }
        return list;
    }

    /**
     * Returns only direct children: path itself is skipped, and a key counts only if it has no
     * further slash after the character following path. For path "/a", key "/a/b" has no slash
     * from index 3 and is kept, while "/a/b/c" has one at index 4 and is left out.
     */
    public List<Pair<String,V>> getChildren(String path)
    {
        List<Pair<String,V>> list = new ArrayList<Pair<String,V>>();
        NavigableMap<String,V> results = this.tailMap(path, true);
        Iterator<Map.Entry<String,V>> i = results.entrySet().iterator();
        while(i.hasNext())
        {
            Map.Entry<String,V> entry = i.next();
            if(!StringUtils.pathStartsWith(entry.getKey(), path))
            {
                break; // we're done
            }
            else if (!entry.getKey().equalsIgnoreCase(path))
            {
                if (entry.getKey().indexOf("/", path.length()+1) == -1)
                {
                    list.add(new Pair<String,V>(entry.getKey(), entry.getValue()));
                }
            }
        }
        return list;
    }
}
