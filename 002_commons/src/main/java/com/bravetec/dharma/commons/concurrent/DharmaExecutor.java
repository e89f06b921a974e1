/*
 * Runs submitted tasks on a fixed pool of named threads with a bounded wait queue, and counts
 * offered and rejected tasks. The constructor sizes both pool and queue from maxRuns and starts
 * every thread at once, so each execute call goes to the queue's offer, and a failed offer ends in
 * the rejection handler throwing. The instance is its own ThreadFactory.
 */
package com.bravetec.dharma.commons.concurrent;

import com.bravetec.dharma.commons.exception.LocalizedRuntimeException;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.RCDefaults;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class DharmaExecutor implements Executor, ThreadFactory {
    
    /**
     * Static, so each new instance takes the next pool number; the first instance names its
     * threads runpool-1-thread-1, runpool-1-thread-2 and so on.
     */
    protected final static AtomicInteger _poolNumber = new AtomicInteger(1);
    protected final AtomicInteger _threadNumber = new AtomicInteger(1);
    protected String _threadNamePrefix = "runpool-" + _poolNumber.getAndIncrement() + "-thread-";

    protected final Logger _log = Logger.getLogger(getClass());

    protected ThreadPoolExecutor _executor;

    protected BlockingQueue<Runnable> _queue;
    
    protected int milliOfferTimeout;

    public DharmaExecutor() {
        this(
                RCDefaults.sharedInstance().getInteger("dharma.executor.maxConcurrentRuns", 100), 
                RCDefaults.sharedInstance().getInteger("dharma.executor.milliOfferTimeout", 0)
            );
    }
    
    @Override
    public Thread newThread(Runnable r){
        return new Thread(r, this._threadNamePrefix + this._threadNumber.getAndIncrement());
    }

    public DharmaExecutor(int maxRuns, int milliOfferTimeout) {
        this.milliOfferTimeout = milliOfferTimeout;
        // A negative timeout counts as zero, so the offer does not wait; the field keeps the raw
        // value.
        final int offerTimeout = milliOfferTimeout < 0 ? 0 : milliOfferTimeout;
        
        // A non-positive maxRuns still yields one thread. The queue holds as many tasks as there
        // are threads, so with maxRuns 3 three tasks run and three wait, and a seventh submitted
        // while all six places are taken is rejected.
        int effectiveMaxRuns = maxRuns > 0 ? maxRuns : 1;
        int corePoolSize = effectiveMaxRuns;
        if (corePoolSize <=0) corePoolSize = 1;
        final int queueLength = corePoolSize;

        // all jobs go on the queue; when the queue is full the offer fails
        // (after the offer timeout, if one is set) and the job is rejected
        _queue = new ArrayBlockingQueue<Runnable>(queueLength){
            private static final long serialVersionUID = 4862899994441382323L;

            @Override
            public boolean offer(Runnable o){
                // Counts every offer, including ones that fail and end in rejection.
                DharmaExecutor.this.totalEnqueuedTaskCount.incrementAndGet();
                try {
                    if (offerTimeout == 0){
                        return super.offer(o);
                    }
                    return super.offer(o, offerTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e){
                    // An interrupt during the timed wait restores the thread's interrupt flag and
                    // reports the offer as failed, which leads to rejection.
                    _log.info("time out offer was interrupted");
                    Thread.currentThread().interrupt();
                }
                return false;
            }
        };
        ThreadFactory threadFactory = this;
        _executor = new ThreadPoolExecutor(corePoolSize, corePoolSize, Long.MAX_VALUE,
                TimeUnit.NANOSECONDS,
                _queue,
                threadFactory
        );
        // With every core thread running and the maximum equal to the core size, the executor adds
        // no thread on submit, so tasks normally pass through offer.
        _executor.prestartAllCoreThreads(); // start all core threads up front
        _executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(
                    Runnable r, ThreadPoolExecutor executor) {
                // The caller of execute receives a LocalizedRuntimeException whose cause is a
                // RejectedExecutionException naming the effective maximum.
                DharmaExecutor.this.rejectedExecutionCount.incrementAndGet();
                String msg = Dharma.msg("Dharma.dharma.run.max_concurrent_runs_reached", effectiveMaxRuns);
                Throwable cause = new RejectedExecutionException(msg);
                throw new LocalizedRuntimeException(cause,
                        "Dharma.dharma.run.max_concurrent_runs_reached",
                        effectiveMaxRuns);
            }
        });
        this._log.info(
                "Thread Pool @" + System.identityHashCode(this) + " parameters: "
                        + "queueLength=" + queueLength
                        + ", maxPoolSize=" + _executor.getMaximumPoolSize()
                        + ", minPoolSize=" + _executor.getCorePoolSize()
                        + ", keepAliveTime=" + _executor.getKeepAliveTime(TimeUnit.MILLISECONDS) + " ms"
        );
    }

    public int getQueueSizeSnapshot() {
        return _queue.size();
    }

    @Override
    public void execute(Runnable runnable) throws RejectedExecutionException {
        this._executor.execute(runnable);
    }

    /**
     * Only starts an orderly shutdown and returns at once: queued tasks still run, and later
     * submissions are rejected through the handler.
     */
    public void join() throws SecurityException {
        this._executor.shutdown();
    }
    
    public int getActiveThreadCount() {
        return this._executor.getActiveCount();
    }
    
    public long getCompletedTaskCount() {
        return this._executor.getCompletedTaskCount();
    }
    
    /**
     * Field initializers run before the constructor body, so the queue can count into it although
     * it is declared below.
     */
    private final AtomicLong totalEnqueuedTaskCount = new AtomicLong();
    
    public long getTotalEnqueuedTaskCount(){
        return this.totalEnqueuedTaskCount.get();
    }
    
    private final AtomicLong rejectedExecutionCount = new AtomicLong();
    
    public long getRejectedExecutionCount(){
        return this.rejectedExecutionCount.get();
    }
}
