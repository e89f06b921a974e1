package com.bravetec.dharma.commons.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * An interface that manages a set of locks associated with keys of type K.
 * This interface assumes that a lock for a key may be maintained for extended period of time. 
 *
 * @param <K>
 * @param <L>
 */
public interface ILockManager<K, L extends Lock> {

    /**
     * Blocks until a lock for the supplied <code>key</code> is granted to the caller. The caller
     * must ultimately release the lock by calling <code>releaseLock</code>.
     * @param key The key for the lock being acquired. The value must not be null.
     * @return A lock maintained for the key. The concrete class of lock returned
     * by this method may or may not support reentrance. The caller must know the
     * scheme used by the lock manager before calling this method. 
     * @throws InterruptedException If the current thread was interrupted during the 
     * operation.
     */
    L acquireLock(K key) throws InterruptedException;

    /**
     * Releases the lock for the specified key, iff the caller currently has that lock 
     * for the key. This method results in an immediate release of the lock. If there 
     * are threads waiting for the same lock, they may be allowed to continue execution.
     * If the lock is reentrant, then the lock is only released when the number of
     * <code>releaseLock</code> calls is equal to the number of <code>acquireLock</code> 
     * calls set for that lock.
     * @param key The key for which the lock needs to be released. The value must not be null.
     * @param lock The instance lock for the key. The value must not be null.
     * @throws InterruptedException If the current thread was interrupted during the 
     * operation.
     */
    void releaseLock(K key, L lock) throws InterruptedException;

}
