/*
 * Shuts an executor service down, waiting up to the given time for running and queued tasks to
 * finish before forcing it.
 */
package com.bravetec.dharma.commons.concurrent;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorUtils {

    public static List<Runnable> shutdownExecutorService(ExecutorService service, long timeoutMillis)
            throws InterruptedException{
        if (service == null)
            return null;
        service.shutdown();
        if (service.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)){
            return Collections.emptyList();
        }
        // Returns the tasks that never started.
        return service.shutdownNow();
    }
    
}
