// Stand-in for the lock manager library's per-key locking context.
package com.hp.dharma.lockmanager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockingContext<T> {

    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
}
