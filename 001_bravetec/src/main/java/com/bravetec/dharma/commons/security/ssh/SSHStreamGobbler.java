package com.bravetec.dharma.commons.security.ssh;

import com.bravetec.dharma.commons.util.Dharma;
import com.jcraft.jsch.Channel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * Gobbles up the content of an exec channel's input stream.
 */
public class SSHStreamGobbler
    implements Runnable {

    /**
     * If set (default) this gobbler's thread will wake up the calling
     * channel processor when it finishes
     */
    public static final boolean INTERRUPT_ON_CLOSE = true;

    /**
     * Does not wake up the caller when finished
     */
    public static final boolean DO_NOT_INTERRUPT_ON_CLOSE = false;

    private static final int BUFSIZE = 8192;

    /**
     * Only the four-argument constructor uses this default; the five-argument one replaces it.
     */
    protected final Charset defaultCharset = Charset.forName("UTF-8");

    /**
     * Logger
     */
    protected Logger logger = Logger.getLogger(getClass());

    /**
     * Buffer for accumulating text as it becomes available
     */
    protected StringBuffer accBuffer = new StringBuffer();

    /**
     * Calling channel processor is signaled when the gobbler finishes
     */
    protected SSHChannelProcessor caller;

    /**
     * The channel being read
     */
    protected Channel channel;

    /**
     * Stream from which to read characters
     */
    protected InputStream is;

    /**
     * Wake up the caller -- or not -- when the gobbler finishes
     */
    protected boolean interruptOnClose = INTERRUPT_ON_CLOSE;

    /**
     * Only check for a closed channel once this has been enabled.
     */
    protected boolean checkForClose = false;

    /**
     * Character set for converting bytes to characters and vice-versa
     */
    protected Charset charset;

    /**
     * Create a gobbler.
     */
    public SSHStreamGobbler(SSHChannelProcessor caller, Channel channel, InputStream inputStream,
        boolean interruptOnClose) {
        // Caller, channel and stream must be non-null. The charset of the other constructor is not
        // checked, and a null one only fails once run() builds the reader.
        if ( caller == null )
            throw new IllegalArgumentException(
                Dharma.msg("Dharma.security.ssh.SSHStreamGobbler.NullCallerError"));
        if ( channel == null )
            throw new IllegalArgumentException(
                Dharma.msg("Dharma.security.ssh.SSHStreamGobbler.NullChannelError"));
        if ( inputStream == null )
            throw new IllegalArgumentException(
                Dharma.msg("Dharma.security.ssh.SSHStreamGobbler.NullInputStream"));
        this.caller = caller;
        this.is = inputStream;
        this.channel = channel;
        this.interruptOnClose = interruptOnClose;
        this.charset = defaultCharset;
    }

    public SSHStreamGobbler(SSHChannelProcessor caller, Channel channel, InputStream inputStream,
        boolean interruptOnClose, Charset charset) {
        this(caller, channel, inputStream, interruptOnClose);
        this.charset = charset;
    }

    /**
     * Retrieve the accumulated output of this gobbler thread
     */
    public String getOutput() {
        // StringBuffer is synchronized, so reading here while run() appends from the gobbler
        // thread yields a consistent snapshot.
        return accBuffer.toString();
    }

    /**
     * This thread's main loop runs until the stream is exhausted or the
     * thread is interrupted.
     */
    public void run() {
        // The reader buffer and the read chunk are both 8192 chars.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(is,charset),BUFSIZE);
        char[] tempBuffer = new char[BUFSIZE];
        try {
            while (true) {
                // read as much as is currently available
                if ( !readAvailable(rdr,tempBuffer,accBuffer) ) {
                    logger.debug("no more data in the input stream");
                    break;
                }
                // if the remote channel signals the end of data then
                // exit this loop
                if ( channel.isEOF() ) {
                    logger.debug("channel received EOF");
                    // read one more chunk in case of any data that may have
                    // arrived at the same time of the EOF
                    readAvailable(rdr,tempBuffer,accBuffer);
                    break;
                }
                // the remote server could close the channel without
                // signaling the end of data
                if ( isClosedChannel() ) {
                    logger.debug("channel was closed");
                    // read one more chunk because some of the content
                    // may have arrived before the close was seen
                    readAvailable(rdr,tempBuffer,accBuffer);
                    break;
                }
                // wait before polling the stream again
                Thread.sleep(300);
            }
            if ( logger.isDebugEnabled() ) {
                logger.debug("reader has finished: " + accBuffer);
            }
        } catch (InterruptedException e) {
            // this thread was interrupted, e.g. because the
            // operation timed out
            logger.error("reader has been interrupted: ",e);
        } catch (InterruptedIOException e) {
            // SOTimeout will cause this code to be called
            logger.error("socket timed out: ",e);
        } catch (IOException e) {
            // Every catch keeps what was already accumulated, so getOutput() returns the partial
            // text.
            logger.error("error reading response: ",e);
        } finally {
            // always attempt to close the reader no matter
            // how badly things went
            Dharma.close(rdr);
            // awaken the caller so that it does not need to poll
            // for this gobbler to finish
            if ( interruptOnClose )
                caller.wakeUp();
        }
    }

    private boolean readAvailable(final BufferedReader rdr,
        final char[] buffer,
        final StringBuffer appendTo)
        throws IOException {
        if ( rdr == null ) {
            return false;
        }
        // while more data is ready in the input stream read it
        // into the accumulating buffer; a negative read means the
        // end of the stream
        int nread = 0;
        // Reads only while ready() reports data, so a quiet stream returns true without blocking.
        while (rdr.ready()) {
            nread = rdr.read(buffer,0,buffer.length);
            // A negative count is end of stream, which makes run() stop.
            if ( nread < 0 ) {
                return false;
            } else if ( nread > 0 ) {
                appendTo.append(buffer,0,nread);
            }
        }
        return true;
    }

    /**
     * @return true Iff checking has been enabled and we discover
     *         that the channel has been closed.
     */
    private synchronized boolean isClosedChannel() {
        // synchronized so that the flag set by checkForClose()
        // from another thread is seen here
        if ( checkForClose ) {
            boolean result = channel.isClosed();
            return result;
        } else {
            return false;
        }
    }

    /**
     * Enables or disables checking whether the channel has been closed.
     */
    public synchronized void checkForClose(boolean checkForClose) {
        // Set from the channel processor's thread after connect, hence synchronized together with
        // isClosedChannel().
        this.checkForClose = checkForClose;
    }
}
