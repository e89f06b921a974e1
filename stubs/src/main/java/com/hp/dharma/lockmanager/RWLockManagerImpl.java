// Stand-in for the lock manager library's in-JVM re-entrant read/write lock manager.
package com.hp.dharma.lockmanager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class RWLockManagerImpl<T> implements IRWLockManager<T> {

    private final ConcurrentMap<T, LockingContext<T>> contexts = new ConcurrentHashMap<T, LockingContext<T>>();

    @Override
    public LockingContext<T> getContext(T key) throws InterruptedException {
        return contexts.computeIfAbsent(key, k -> new LockingContext<T>());
    }

    @Override
    public LockedContext<T> lock(LockingContext<T> context, LOCK_LEVEL level, long timeout) throws InterruptedException {
        Lock lock = level == LOCK_LEVEL.WRITE ? context.lock.writeLock() : context.lock.readLock();
        return lock.tryLock(timeout, TimeUnit.MILLISECONDS) ? new LockedContext<T>(lock) : null;
    }

    @Override
    public void unlock(LockedContext<T> context) {
        context.lock.unlock();
    }
}
