package com.bravetec.dharma.commons.concurrent;

import java.util.concurrent.Executor;

/**
 * An executor that runs the command on the calling thread
 */
public class DirectExecutor implements Executor {

    public static final Executor INSTANCE = new DirectExecutor();
    
    @Override
    public void execute(Runnable command){
        // A null command is ignored. Exceptions from the command reach the caller directly.
        if (command != null){
            command.run();
        }
    }

}
