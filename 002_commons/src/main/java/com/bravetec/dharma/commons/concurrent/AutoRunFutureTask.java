package com.bravetec.dharma.commons.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A future task that runs itself whenever the caller attempts to access the return value. 
 */
public class AutoRunFutureTask<V> extends FutureTask<V> {

    /**
     * @see java.util.concurrent.FutureTask#FutureTask(java.util.concurrent.Callable)
     */
    public AutoRunFutureTask(Callable<V> c) {
        super(c);
    }

    /**
     * @see java.util.concurrent.FutureTask#FutureTask(java.lang.Runnable, java.lang.Object)
     */
    public AutoRunFutureTask(Runnable r, V result) {
        super(r, result);
    }

    /**
     * @see java.util.concurrent.FutureTask#get()
     */
    @Override
    public V get() throws InterruptedException, ExecutionException {
        // FutureTask.run does nothing once the task has started or finished, so the computation
        // happens at most once. A caller arriving while another thread runs it blocks in get until
        // it completes.
        this.run();
        return super.get();
    }
}
