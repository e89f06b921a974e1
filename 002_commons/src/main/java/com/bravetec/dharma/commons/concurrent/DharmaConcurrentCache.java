package com.bravetec.dharma.commons.concurrent;

import com.google.common.base.Preconditions;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A simple cache that computes the value for a key at most once per cache entry.
 * Concurrent requests for the same key wait for the single computation in progress.
 * The computation is repeated only if the entry was cancelled or removed.
 */
public class DharmaConcurrentCache<K, V> {
    
    /**
     * Values are futures rather than results so concurrent callers for one key share a single
     * computation.
     */
    private ConcurrentMap<K, Future<V>> cache;
    
    public DharmaConcurrentCache(){
        this.cache = new ConcurrentHashMap<K, Future<V>>();
    }
    
    protected DharmaConcurrentCache(ConcurrentMap<K, Future<V>> cacheMap){
        this.cache = cacheMap;
    }
    
    public static final class NoValueException extends RuntimeException {
        private static final long serialVersionUID = 1182912478271394153L;
        
    };
    
    /**
     * One shared instance that computeFunc may throw to mean "no value". getValue checks the type,
     * not identity, so new instances work too.
     */
    final public static RuntimeException NO_VALUE_EXCEPTION = new NoValueException();

    /**
     * Returns the cached value for the key. If no value exists yet, calls
     * computeFunc.call() to calculate it.
     * If the computation is cancelled, the entry for the key is removed and the
     * computation is retried.
     * 
     * If computeFunc.call() throws a NoValueException, then the entry is removed from the cache
     * and <code>null</code> value is returned. Other runtime exceptions and errors are rethrown;
     * checked exceptions are wrapped in an IllegalStateException.
     * @param key The cache key; a <code>null</code> key yields <code>null</code>
     * @param computeFunc The functor that computes the value
     * @return The cached or computed value, or <code>null</code>
     * @throws InterruptedException
     */
    public V getValue(K key, Callable<V> computeFunc) throws InterruptedException{
        // ConcurrentHashMap rejects null keys, so a null key returns null without calling
        // computeFunc.
        if (key == null){
            return null;
        }
        if (computeFunc == null) {
            throw new IllegalArgumentException(
                    Dharma.msg("Dharma.concurrent.DharmaConcurrentCache.MissingCacheFunctor"));
        }
        while(true){
            Future<V> iou = this.cache.get(key);
            if (iou == null){
                // no entry for the key yet
                final FutureTask<V> computeTask = new FutureTask<V>(computeFunc);
                // Only the thread whose task was stored runs it; a thread that loses the race uses
                // the future already in the map.
                iou = this.cache.putIfAbsent(key, computeTask);
                if (iou == null){
                    iou = computeTask;
                    // Runs on the calling thread. Exceptions from computeFunc are captured by the
                    // task and surface from get below.
                    computeTask.run();
                }
            }
            try {
                return iou.get();
            } catch (CancellationException ex){
                // Two-argument remove drops only this cancelled future, never one another thread
                // has since stored; the loop then retries.
                this.cache.remove(key, iou);
            } catch (ExecutionException ex){
                Throwable t = ex.getCause();
                if (t instanceof NoValueException) {
                    // All threads waiting on this future get null, and the next request computes
                    // again.
                    this.cache.remove(key, iou);
                    return null;
                }
                if (t instanceof RuntimeException)
                    throw (RuntimeException)t;
                if (t instanceof Error)
                    throw (Error)t;
                throw new IllegalStateException(t);
            }
        }
    }
    
    /**
     * Associates the specified value with the specified key in this map.
     */
    public void putValue(K key, V value){
        Preconditions.checkNotNull(key, "cache key cannot be null");
        // Overwrites any entry, including one still computing; threads already holding the old
        // future still receive its result.
        this.cache.put(key, new NowFuture<V>(value));
    }
    
    /**
     * Removes the cached entry for the key.
     * 
     * @param key The key for which the cache needs to be removed
     * @return The future for the removed entry
     */
    public Future<V> remove(K key){
        return key == null ? null : this.cache.remove(key);
    }
    
    /**
     * Clears the cache completely.
     */
    public void clear(){
        this.cache.clear();
    }
}
