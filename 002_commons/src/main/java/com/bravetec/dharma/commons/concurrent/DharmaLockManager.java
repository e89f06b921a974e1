package com.bravetec.dharma.commons.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Creates one lock per key on demand with lockMaker. The entry is dropped from the map when its
 * lock is released for the last time.
 */
public class DharmaLockManager<K, L extends Lock> implements ILockManager<K, L> {
    
    private final ConcurrentHashMap<K, Future<L>> locks;
    
    private final Callable<L> lockMaker;
    
    
    /**
     * Creates a lock manager that uses <code>lockMaker</code> to provide lock
     * objects.
     * @param lockMaker
     */
    public DharmaLockManager(Callable<L> lockMaker){
        this.locks = new ConcurrentHashMap<K, Future<L>>();
        this.lockMaker = lockMaker;
    }
    
    /**
     * Creates a lock manager with String keys that uses reentrant locks.
     */
    public static DharmaLockManager<String, ReentrantLock> commonLockManager(){
        return new DharmaLockManager<String, ReentrantLock>(new Callable<ReentrantLock> (){
            @Override
            public ReentrantLock call() throws Exception {
                return new ReentrantLock();
            }
        });
    }
    
    /* (non-Javadoc)
     * @see com.bravetec.dharma.commons.concurrent.ILockManager#acquireLock(java.lang.Object)
     */
    @Override
    public L acquireLock(K key) throws InterruptedException {
        if (key == null){
            throw new IllegalArgumentException("null lock key");
        }
        // This task is stored and run only if this thread wins the putIfAbsent below.
        final FutureTask<L> lockTask = new FutureTask<L>(this.lockMaker);
        while (true){
            Future<L> iou = this.locks.get(key);
            if (iou == null){
                iou = this.locks.putIfAbsent(key, lockTask);
                if (iou == null){
                    iou = lockTask;
                    lockTask.run();
                }
            }
            try {
                L lock = iou.get();
                // Blocks until the lock is held. lock() does not respond to interrupts.
                lock.lock();
                // A release may have dropped this entry while the thread waited; such a lock no
                // longer guards the key, so the thread lets it go and tries again.
                if (this.locks.get(key) == iou)
                    return lock;
                lock.unlock();
            } catch (CancellationException ex){
                this.locks.remove(key, iou);
            } catch (ExecutionException ex){
                this.locks.remove(key, iou);
                Throwable t = ex.getCause();
                if (t instanceof RuntimeException)
                    throw (RuntimeException)t;
                if (t instanceof Error)
                    throw (Error)t;
                throw new IllegalStateException(t);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.bravetec.dharma.commons.concurrent.ILockManager#releaseLock(java.lang.Object, L)
     */
    @Override
    public void releaseLock(K key, L lock) throws InterruptedException {
        if (key == null){
            throw new IllegalArgumentException("null key");
        }
        if (lock == null){
            throw new IllegalArgumentException("null lock");
        }
        try {
            Future<L> iou = this.locks.get(key);
            if (iou == null)
                // no lock is being maintained for this key
                return;
            // Blocks if another thread is still creating the mapped lock.
            Lock mappedLock = iou.get();
            // A lock that is no longer the mapped one is still unlocked in the finally block, but
            // the map is left as it is.
            if (!lock.equals(mappedLock))
                // the lock currently assigned is not the one to be released
                return;
            // a reentrant lock that this release leaves held keeps its key
            if (lock instanceof ReentrantLock && ((ReentrantLock) lock).getHoldCount() > 1)
                return;
            // remove the assignment from the map
            this.locks.remove(key, iou);
        } catch (ExecutionException ex){
            Throwable t = ex.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            if (t instanceof Error)
                throw (Error)t;
            throw new IllegalStateException(t);
        } finally {
            // Runs on every path, including when no entry exists. A ReentrantLock not held by this
            // thread throws IllegalMonitorStateException here.
            lock.unlock();
        }
    }
}
