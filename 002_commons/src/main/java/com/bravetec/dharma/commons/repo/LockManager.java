package com.bravetec.dharma.commons.repo;

import com.hp.dharma.lockmanager.IRWLockManager;
import com.hp.dharma.lockmanager.LockedContext;
import com.hp.dharma.lockmanager.LockingContext;
import com.hp.dharma.lockmanager.RWLockManagerImpl;

/**
 * The LockManager class synchronizes access between threads in a single node. It can be used to either place a lock on
 * a path in one repo node, or place a lock on the entire node.
 */
class LockManager {

    private IRWLockManager<String> lockManager;

    LockManager() throws InterruptedException {
        // Raw cast because the implementation is created without a type argument.
        this.lockManager = (IRWLockManager) new RWLockManagerImpl();
    }

    /**
     * Nothing to set up; the manager is ready once the constructor returns.
     */
    void initialize() throws InterruptedException {

    }

    LockedContext<String> lockRead(LockingContext<String> context, long timeout) throws InterruptedException {
        return lockManager.lock(context, IRWLockManager.LOCK_LEVEL.READ, timeout);
    }

    LockedContext<String> lockWrite(LockingContext<String> context, long timeout) throws InterruptedException {
        return lockManager.lock(context, IRWLockManager.LOCK_LEVEL.WRITE, timeout);
    }

    /**
     * Pass the context returned by lockRead or lockWrite.
     */
    void unlock(LockedContext<String> context) {
        lockManager.unlock(context);
    }

    public LockingContext<String> getGlobaLock(String node) throws PersistenceException {
        try {
            // The root path "/" serves as the whole-node lock context. An interrupt surfaces as
            // PersistenceException.
            return lockManager.getContext("/");
        } catch (InterruptedException e) {
            throw new PersistenceException(e);
        }
    }

}
