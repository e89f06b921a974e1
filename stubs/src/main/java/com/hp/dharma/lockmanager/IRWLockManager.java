// Stand-in for the lock manager library's read/write lock manager interface.
package com.hp.dharma.lockmanager;

public interface IRWLockManager<T> {

    enum LOCK_LEVEL { READ, WRITE }

    /** Returns the one locking context of this key. */
    LockingContext<T> getContext(T key) throws InterruptedException;

    /**
     * Takes the context's lock at the given level, waiting at most timeout milliseconds; re-entrant, and a thread
     * holding write may also take read. Returns null if the wait timed out.
     */
    LockedContext<T> lock(LockingContext<T> context, LOCK_LEVEL level, long timeout) throws InterruptedException;

    /** Releases the lock taken by the lock call that returned this context. */
    void unlock(LockedContext<T> context);
}
