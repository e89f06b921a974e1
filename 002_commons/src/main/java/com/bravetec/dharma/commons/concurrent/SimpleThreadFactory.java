package com.bravetec.dharma.commons.concurrent;

import java.text.MessageFormat;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleThreadFactory implements ThreadFactory {

    /**
     * Static, so each factory gets a number distinct from every other factory's.
     */
    private final static AtomicInteger poolNumber = new AtomicInteger(1);
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String threadPrefix;

    /**
     * Creates a thread factory that generates threads with the name
     * prefix determined by the message parameter.
     * @param prefixPattern The message pattern to be used in creating the thread name prefix.
     * Argument {0} is replaced by the pool number.
     */
    public SimpleThreadFactory(String prefixPattern){
        // The pattern "worker-{0}-" gives the prefix "worker-1-" and threads "worker-1-1",
        // "worker-1-2". MessageFormat gives quotes in the pattern special meaning and groups large
        // numbers by locale.
        this.threadPrefix = MessageFormat.format(prefixPattern, poolNumber.getAndIncrement());
    }
    
    /**
     * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
     */
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, this.threadPrefix + this.threadNumber.getAndIncrement());
    }
    
    public String getThreadPrefix() {
        return this.threadPrefix;
    }
}
