/*
 * Drains one channel stream into a buffer on its own thread, polling every 300 ms until the stream
 * ends, the channel reports EOF, or, once checkForClose(true) is set, the channel closes.
 * getOutput returns what has been read so far. When interruptOnClose is set, the finished reader
 * calls the caller's wakeUp.
 */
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
 * Stream gobbler that runs as a thread to check for data in a stream
 * until the stream closes.
 *
 */
public class SSHStreamGobbler implements Runnable {

	protected Logger logger = Logger.getLogger(getClass());
	/**
	 * Appended by the reader thread and read by getOutput from another thread; StringBuffer
	 * methods are synchronized.
	 */
	protected StringBuffer accBuffer = new StringBuffer();
	protected SSHChannelProcessor caller;
    protected Channel channel;
    protected InputStream is;
    protected boolean interruptOnClose = true;
    /**
     * Stays false until checkForClose(true) is called, so until then only end of stream or EOF
     * stops the loop.
     */
    protected boolean checkForClose = false;
    protected Charset charset;
    
    public static final boolean INTERRUPT_ON_CLOSE = true;
    public static final boolean DO_NOT_INTERRUPT_ON_CLOSE = false;
    
	protected final Charset defaultCharset = Charset.forName("UTF-8");

    private static final int BUFSIZE = 8192;
    
    public SSHStreamGobbler(SSHChannelProcessor caller, Channel channel, 
			InputStream inputStream, boolean interruptOnClose) {

		super();
		
		if (caller == null) {
			throw new IllegalArgumentException(Dharma.msg("Dharma.security.ssh.SSHStreamGobbler.NullCallerError"));
		}
		
		if (channel == null) {
			throw new IllegalArgumentException(Dharma.msg("Dharma.security.ssh.SSHStreamGobbler.NullChannelError"));
		}
		
		if (inputStream == null) {
			throw new IllegalArgumentException(Dharma.msg("Dharma.security.ssh.SSHStreamGobbler.NullInputStream"));
		}

		this.caller = caller;
		this.is = inputStream;
		this.channel = channel;
		this.interruptOnClose = interruptOnClose;
		// The five-argument constructor replaces this UTF-8 default.
		this.charset = defaultCharset;
    }
	
	public SSHStreamGobbler(SSHChannelProcessor caller, Channel channel, 
			InputStream inputStream, boolean interruptOnClose, Charset charset) {
		this(caller, channel, inputStream, interruptOnClose);
		this.charset = charset;
	}
	
	public String getOutput() {
		return this.accBuffer.toString();
	}

	@Override
	public void run() {
		BufferedReader rdr = new BufferedReader(
				new InputStreamReader(is, this.charset), BUFSIZE);
		char[] tempBuffer = new char[BUFSIZE];
	
		try {
			for(;;) {
				// readAvailable returns false only when read reports end of stream.
				if (!readAvailable(rdr, tempBuffer, accBuffer)) {
					logger.debug("no more data in the input stream");
					break;
				}    
				
				if (channel.isEOF()) {
					logger.debug("channel received EOF");
					// A final read picks up data that arrived after the previous pass.
					readAvailable(rdr, tempBuffer, accBuffer);
					break;
				}

				if (isClosedChannel()) {
					logger.debug("channel was closed");
					readAvailable(rdr, tempBuffer, accBuffer);
					break;
				}

				// An interrupt during this sleep ends the loop through the InterruptedException
				// handler.
				Thread.sleep(300); 
			}
			if (logger.isDebugEnabled()) {
				logger.debug("reader has finished: " + accBuffer);
			}
		}
		catch (InterruptedException e) {
			logger.error("reader has been interrupted: "  ,e);
		} 
		catch (InterruptedIOException e) {
			logger.error("socket timed out: " , e);
		} 
		catch (IOException e) {
			logger.error("error reading response: " , e);
		} 
		finally {
			Dharma.close(rdr);
			// Runs even after an error, so a waiting caller is woken however the read ends.
			if (interruptOnClose) {
				caller.wakeUp();
			}
		}
	}

    private boolean readAvailable(BufferedReader rdr, char[] buffer, StringBuffer appendTo) 
    		throws IOException {

    	if (rdr == null) return false;
    	
    	int nread = 0;
    	// Reads only while ready, so this never blocks; with nothing ready it returns true.
    	while (rdr.ready()) {
			nread = rdr.read(buffer, 0, buffer.length);
			if (nread < 0) {
				return false;
			}
			else if (nread > 0) {
				appendTo.append(buffer,0,nread);
			}
		}
		return true;
    }

	/**
	 * Synchronized with the setter, so a flag set on another thread is seen here.
	 */
	private synchronized boolean isClosedChannel() {
		if (checkForClose) {
			boolean result = channel.isClosed();
			return result;
		}
		else {
			return false;
		}
	}

	public synchronized void checkForClose(boolean checkForClose) {
		this.checkForClose = checkForClose;
	}
}
