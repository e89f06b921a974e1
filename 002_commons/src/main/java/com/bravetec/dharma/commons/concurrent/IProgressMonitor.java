package com.bravetec.dharma.commons.concurrent;

/**
 * A stream where progress messages can be directed to be dispatched.
 */
public interface IProgressMonitor {
    
    /**
     * Sets the progress of the operation, usually used in a partial progress UI such as a progress bar.
     * Implementors must verify that the value is within bounds.
     * @param progress
     */
    void setProgress(int progress);
    
    /**
     * Dummy and StdOut both ignore this value.
     */
    void setRelativeProgress(double somewhere);
    
    /**
     * Sets a message to the progress.
     * @param msg The formatted message, which may not be null
     */
    void setProgressMessage(String msg);
    
    /**
     * Obtains the minimum progress value allowed for this message stream. If the stream does not
     * support partial progress updates, then 0 is returned. Otherwise, the minimum progress value
     * supported by the stream is returned.
     */
    int getMinProgress();

    /**
     * Obtains the maximum progress value allowed for this message stream. If the stream does not
     * support partial progress updates, then 0 is returned. Otherwise, the maximum progress value
     * supported by the stream is returned.
     */
    int getMaxProgress();
    
    /**
     * Signals that the progress is happening
     * @param keepGoing
     */
    void setKeepSpinning(boolean keepGoing);
    
    /**
     * A dummy stream that ignores all messages passed to this stream instance.
     */
    public static class Dummy implements IProgressMonitor {

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#getMaxProgress()
         */
        @Override
        public int getMaxProgress() {
            // A minimum and maximum of 0 mark a stream without partial progress support, as
            // getMinProgress describes.
            return 0;
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#getMinProgress()
         */
        @Override
        public int getMinProgress() {
            return 0;
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#setProgress(int)
         */
        @Override
        public void setProgress(int progress) {
            // do nothing
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#setProgressMessage(java.lang.String)
         */
        @Override
        public void setProgressMessage(String msg) {
            // do nothing
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#setRelativeProgress(double)
         */
        @Override
        public void setRelativeProgress(double somewhere) {
            // do nothing
        }

        @Override
        public void setKeepSpinning(boolean keepGoing) {
            // no-op
        }
    }
    
    /**
     * A progress monitor that directs all messages to stdout
     */
    public static class StdOut implements IProgressMonitor {

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#getMaxProgress()
         */
        @Override
        public int getMaxProgress() {
            // Like Dummy, this stream reports no partial progress support; only messages are
            // printed.
            return 0;
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#getMinProgress()
         */
        @Override
        public int getMinProgress() {
            return 0;
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#setProgress(int)
         */
        @Override
        public void setProgress(int progress) {
            // no-op
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#setProgressMessage(java.lang.String)
         */
        @Override
        public void setProgressMessage(String msg) {
            System.out.println(msg);
        }

        /**
         * 
         * @see com.bravetec.dharma.commons.concurrent.IProgressMonitor#setRelativeProgress(double)
         */
        @Override
        public void setRelativeProgress(double somewhere) {
            // no-op
        }

        @Override
        public void setKeepSpinning(boolean keepGoing) {
            // no-op
        }
    }
    
    /**
     * Captures one progress update so it can be replayed onto a monitor later. A null field means
     * "not set" and is skipped.
     */
    public static class ProgressMessage  {
        private String message;
        /**
         * Boxed types let null mean "not set", separate from 0 or false.
         */
        private Integer progress = null;
        private Double relativeProgress = null;
        private Boolean keepSpinning = null;
        
        public ProgressMessage(String message, Integer progress, Double relativeProgress, Boolean keepSpinning){
            this.message = message;
            this.progress = progress;
            this.relativeProgress = relativeProgress;
            this.keepSpinning = keepSpinning;
        }
        
        /**
         * Forwards the message, then the progress, the relative progress and the spinning flag.
         * progressMonitor may be null only when every field is null.
         */
        public void forward(IProgressMonitor progressMonitor){
            if (this.message != null)
                progressMonitor.setProgressMessage(this.message);
            if (this.progress != null)
                progressMonitor.setProgress(this.progress);
            if (this.relativeProgress != null)
                progressMonitor.setRelativeProgress(this.relativeProgress);
            if (this.keepSpinning != null)
                progressMonitor.setKeepSpinning(this.keepSpinning);
        }
    }
}
