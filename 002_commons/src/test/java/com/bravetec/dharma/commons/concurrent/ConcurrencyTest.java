/*
 * Exercises the concurrency helpers: DharmaExecutor's limit on concurrent runs and its rejection
 * count, DharmaConcurrentCache computing one value for simultaneous callers, the immediate
 * futures, the caller-thread executor, the thread dump, and DharmaLockManager's one holder per
 * key. Latches fix the order of events so the assertions do not race the worker threads.
 */
package com.bravetec.dharma.commons.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.exception.LocalizedRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class ConcurrencyTest {

    @Test
    public void executorCacheLocksFutures() throws Exception {
        // The limit is set as a system property only around the constructor and cleared straight
        // after, so it does not reach other tests.
        System.setProperty("dharma.executor.maxConcurrentRuns", "1");
        DharmaExecutor ex = new DharmaExecutor();
        System.clearProperty("dharma.executor.maxConcurrentRuns");
        final CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1), done = new CountDownLatch(2);
        Runnable job = new Runnable() {
            public void run() {
                started.countDown();
                try {
                    go.await();
                } catch (InterruptedException e) {
                    return;
                }
                done.countDown();
            }
        };
        ex.execute(job);
        // Waiting for started ensures the first job holds the only run slot before more jobs are
        // submitted.
        started.await();
        // With a limit of 1, this second job is still accepted while the first blocks on go, but
        // the third is rejected and counted once.
        ex.execute(job);
        try {
            ex.execute(job);
            fail();
        } catch (LocalizedRuntimeException e) {
            assertEquals(1, ex.getRejectedExecutionCount());
        }
        go.countDown();
        // done needs two count-downs, so the accepted second job must also run once go is
        // released.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        ex.join();

        final DharmaConcurrentCache<String, Integer> cache = new DharmaConcurrentCache<String, Integer>();
        final AtomicInteger calls = new AtomicInteger();
        // The 100 ms sleep keeps the first computation running while the other three callers
        // arrive; calls counts how often the value is really computed.
        final Callable<Integer> slow = new Callable<Integer>() {
            public Integer call() throws Exception {
                Thread.sleep(100);
                return calls.incrementAndGet();
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(4);
        Future<?>[] f = new Future<?>[4];
        for (int i = 0; i < f.length; i++) {
            f[i] = pool.submit(new Callable<Integer>() {
                public Integer call() throws Exception {
                    return cache.getValue("k", slow);
                }
            });
        }
        for (Future<?> one : f) {
            assertEquals(1, one.get());
        }
        // All four callers got 1 and the callable ran once, so concurrent lookups of k share one
        // computation.
        assertEquals(1, calls.get());
        assertTrue(ExecutorUtils.shutdownExecutorService(pool, 5000).isEmpty());

        AutoRunFutureTask<Integer> auto = new AutoRunFutureTask<Integer>(slow);
        // get returns 2 without the task being run first, so the task runs the shared callable
        // itself; this is that callable's second call.
        assertEquals(Integer.valueOf(2), auto.get());
        assertEquals(Integer.valueOf(7), new NowFuture<Integer>(7).get());
        try {
            // A failing callable surfaces from get as an ExecutionException wrapping the original
            // exception, as with any failed Future.
            new NowFuture<Integer>(new Callable<Integer>() {
                public Integer call() {
                    throw new IllegalStateException();
                }
            }).get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        final Thread[] ran = new Thread[1];
        DirectExecutor.INSTANCE.execute(new Runnable() {
            public void run() {
                ran[0] = Thread.currentThread();
            }
        });
        // DirectExecutor runs the task on the calling thread before execute returns.
        assertEquals(Thread.currentThread(), ran[0]);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The thread dump is written to standard output, so System.out is swapped for a buffer and
        // restored in finally.
        System.setOut(new PrintStream(buf));
        try {
            ThreadUtils.logThreadDump(null, null);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("Thread [" + Thread.currentThread().getName()));
    }

    @Test
    public void lockManagerKeepsOneHolderPerKey() throws Exception {
        final DharmaLockManager<String, ReentrantLock> locks = DharmaLockManager.commonLockManager();
        ReentrantLock a = locks.acquireLock("k");
        // A second acquire on the same thread does not block, and releasing it still leaves a
        // held, because ReentrantLock counts holds.
        locks.releaseLock("k", locks.acquireLock("k"));
        final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        Thread waiter = new Thread() {
            public void run() {
                try {
                    ReentrantLock l = locks.acquireLock("k");
                    held.countDown();
                    release.await();
                    locks.releaseLock("k", l);
                } catch (InterruptedException e) {
                    // ends the thread
                }
            }
        };
        waiter.start();
        // one of the two acquisitions is still held
        assertFalse(held.await(200, TimeUnit.MILLISECONDS));
        // The waiter queues on a itself, which shows that the manager hands out the same lock
        // object for the same key.
        while (!a.hasQueuedThreads()) {
            Thread.sleep(10);
        }
        // A different key is not blocked while k is held.
        ReentrantLock other = locks.acquireLock("other");
        locks.releaseLock("other", other);
        locks.releaseLock("k", a);
        held.await();
        // the waiter holds "k" now, so another caller must wait for it
        Future<ReentrantLock> next = Executors.newSingleThreadExecutor().submit(new Callable<ReentrantLock>() {
            public ReentrantLock call() throws Exception {
                return locks.acquireLock("k");
            }
        });
        // The 200 ms pause gives the probe time to acquire if it could; not being done means it
        // waits behind the waiter.
        Thread.sleep(200);
        assertFalse(next.isDone());
        release.countDown();
        // Once the waiter releases, the probe gets the lock and returns it still held.
        assertTrue(next.get(5, TimeUnit.SECONDS).isLocked());
    }
}
