/*
 * Writes a dump of every live thread, with its lock waits, held synchronizers, stack frames and
 * the monitors held at each frame, to a commons-logging logger at a chosen log4j level, or to
 * standard output when no logger is given. logThreadDump asks the JVM's thread bean for all
 * threads, has dumpThreadStack format each into its own buffer, and emits one message per thread;
 * isLoggable decides up front whether the level is enabled.
 */
package com.bravetec.dharma.commons.concurrent;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.apache.commons.logging.Log;
import org.apache.log4j.Level;

public class ThreadUtils {

    public static void logThreadDump(Log logger, Level level){
        // With no logger, the dump always goes to standard output whatever the level. With a
        // logger, a null level or any level other than INFO, WARN, DEBUG or ERROR makes isLoggable
        // false, so the switch below always finds a matching case.
        if (logger != null && !isLoggable(logger, level)){
            return;
        }
        try {
            ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
            if (tmb != null){
                // Asks for locked monitors and synchronizers too; a JVM that cannot report them
                // throws, and the catch below reports that instead of propagating it.
                ThreadInfo[] threads = tmb.dumpAllThreads(true, true);
                if (threads != null && threads.length > 0){
                    for (ThreadInfo info : threads){
                        StringBuilder buf = new StringBuilder();
                        dumpThreadStack(info, buf);
                        if (logger == null){
                            System.out.println(buf);
                        } else {
                            switch (level.toInt()){
                                case Level.INFO_INT:{
                                    logger.info(buf);
                                    break;
                                }
                                case Level.WARN_INT: {
                                    logger.warn(buf);
                                    break;
                                }
                                case Level.DEBUG_INT: {
                                    logger.debug(buf);
                                    break;
                                }
                                case Level.ERROR_INT: {
                                    logger.error(buf);
                                    break;
                                }
                            }
                        }
                    } // for each thread
                }
            }
        } catch (Throwable t){
            // Any failure is reported as a single line and never rethrown.
            if (logger != null){
                logger.warn("could not log thread dump: " + t);
            } else {
                System.err.println("could not print thread dump: " + t);
            }
        }
    }
    
    private static void dumpThreadStack(ThreadInfo info, StringBuilder buf){
        if (info == null || buf == null)
            return;
        buf.append("Thread [")
            .append(info.getThreadName())
            .append(", id=").append(info.getThreadId())
            .append("]: ").append(info.getThreadState())
            .append("\n");
        // Filled only when the thread is blocked or waiting on a lock.
        String lockName = info.getLockName();
        if (lockName != null){
            buf.append("\twaiting on lock: ").append(lockName);
            String lockOwner = info.getLockOwnerName();
            if (lockOwner != null){
                buf.append(", owned by [").append(lockOwner).append(", id=").append(info.getLockOwnerId()).append("]");
            }
            buf.append("\n");
        }
        
        if (info.isInNative()){
            buf.append("\t(native)\n");
        }
        
        LockInfo[] syncs = info.getLockedSynchronizers();
        if (syncs != null && syncs.length > 0){
            buf.append("\tLocked Synchronizers:\n");
            for (LockInfo sync : syncs){
                buf.append("\t\t").append(sync).append("\n");
            }
        }
        
        MonitorInfo[] monitors = info.getLockedMonitors();
        if (monitors == null)
            monitors = new MonitorInfo[0];
        
        buf.append("Stack:\n");
        StackTraceElement[] stackTrace = info.getStackTrace();
        // Frame index i is the stack depth, 0 being the top frame, so a monitor with locked depth
        // 2 is listed under the third frame; a monitor whose depth matches no index is not
        // printed.
        for (int i=0; i < stackTrace.length; i++){
            StackTraceElement elem = stackTrace[i];
            buf.append("\t").append(elem).append("\n");
            for (MonitorInfo monitor : monitors){
                if (monitor.getLockedStackDepth() == i){
                    buf.append("\t\t - locked ").append(monitor).append("\n");
                }
            }
        }
    }
    
    /**
     * Returns <code>true</code> if the specified logger registers a logger event 
     * for the specified level.
     * 
     * @param logger A commons-logging logger. 
     * @param level The logger log4j.Level
     * @return If the specified logger registers a logger event for the specified level
     */
    private static boolean isLoggable(final Log logger, final Level level){
        if (logger == null || level == null){
            return false;
        }
        // Maps a log4j level to the matching commons-logging check; levels such as TRACE or FATAL
        // return false, so no dump is written for them.
        switch (level.toInt()){
            case Level.INFO_INT: {
                return logger.isInfoEnabled();
            }
            case Level.WARN_INT: {
                return logger.isWarnEnabled();
            }
            case Level.DEBUG_INT: {
                return logger.isDebugEnabled();
            }
            case Level.ERROR_INT: {
                return logger.isErrorEnabled();
            }
            default: {
                return false;
            }
        }
    }

}
