package com.bravetec.dharma.commons.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that is already completed. Useful where a Future is required
 * but the result is already known or asynchronous execution is not wanted.
 */
public class NowFuture<V> implements Future<V> {

    private V result;
    private ExecutionException ex;
    private volatile boolean cancelled;
    
    /**
     * Shared by every nullFuture() caller. cancel() on it has no effect and returns false.
     */
    public final static NowFuture NULL_FUTURE = new NowFuture(); 
    
    @SuppressWarnings("unchecked")
    public final static <V> NowFuture<V> nullFuture(){
        return NULL_FUTURE;
    }
    
    public NowFuture(){
        this.result = null;
    }
    
    public NowFuture(V result){
        this.result = result;
    }

    /**
     * Calls the functor at once on the constructing thread. Any Throwable, Errors included, is
     * kept and thrown from get as an ExecutionException. A null functor leaves a null result.
     */
    public NowFuture(Callable<V> functor) {
        if (functor == null)
            return;
        try {
            this.result = functor.call();
        } catch (Throwable t){
            this.ex = new ExecutionException(t);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning){
        // Unlike FutureTask, cancel always succeeds here, even though the value is already known,
        // and it discards the stored result or exception. The shared NULL_FUTURE is never cancelled.
        if (this == NULL_FUTURE)
            return false;
        synchronized (this){
            this.cancelled = true;
            this.ex = null;
            this.result = null;
        }
        return true;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return doGet();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        // The value is already known, so the timeout is ignored.
        return doGet();
    }
    
    protected V doGet() throws InterruptedException, ExecutionException {
        synchronized (this){
            // After cancel, get throws CancellationException, as the Future contract requires.
            if (this.cancelled)
                throw new CancellationException();
            if (this.ex != null)
                throw this.ex;
            return this.result;
        }
    }

    @Override
    public boolean isCancelled(){
        return this.cancelled;
    }

    @Override
    public boolean isDone(){
        // The value is fixed at construction, so the future is always done.
        return true;
    }
}
