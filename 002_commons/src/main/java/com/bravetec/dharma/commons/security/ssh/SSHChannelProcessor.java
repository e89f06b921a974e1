package com.bravetec.dharma.commons.security.ssh;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Opens and runs one channel of an SSH session. A processor waiting in waitForTimeout is
 * notified once its readers have called wakeUp the expected number of times.
 */
public abstract class SSHChannelProcessor {

    protected Logger logger = Logger.getLogger(getClass());

    private final int expectedWakeUps;
    private int wakeUps;
    private boolean notified;

    public SSHChannelProcessor() {
        this(1);
    }

    public SSHChannelProcessor(int expectedWakeUps) {
        this.expectedWakeUps = expectedWakeUps;
    }

    public abstract void createChannel(Session session, Map bindings) throws JSchException, IOException;

    public abstract SSHOperationResult process() throws JSchException;

    public synchronized void setNotified(boolean notified) {
        this.notified = notified;
        wakeUps = 0;
    }

    /**
     * @return true when ms passed (or the thread was interrupted) before the notification came
     */
    public synchronized boolean waitForTimeout(int ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; !notified; left = end - System.currentTimeMillis()) {
                if (left <= 0) {
                    return true;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
        return false;
    }

    public synchronized void wakeUp() {
        if (++wakeUps >= expectedWakeUps) {
            notified = true;
            notifyAll();
        }
    }
}
