// Stand-in for the lock manager library's handle of one lock taken.
package com.hp.dharma.lockmanager;

import java.util.concurrent.locks.Lock;

public class LockedContext<T> {

    final Lock lock;

    LockedContext(Lock lock) {
        this.lock = lock;
    }
}
