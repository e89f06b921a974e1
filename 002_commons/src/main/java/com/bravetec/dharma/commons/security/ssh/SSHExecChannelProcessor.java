package com.bravetec.dharma.commons.security.ssh;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Channel processor for handling exec commands via ssh.
 */

public class SSHExecChannelProcessor extends SSHChannelProcessor {

	/** type of channel to create */
	public static final String CHANNELTYPE = "exec";

	/** default timeout value - 2 min */
	private static final int SESS_DEFAULT_TIMEOUT = 120000; // 2 min

	/**
	 * Used when the bindings give no "Characterset"; it encodes the command and decodes both
	 * output streams.
	 */
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	protected SSHStreamGobbler _errorGobbler;
	protected SSHStreamGobbler _outputGobbler;
	protected Thread _errorGobblerThread;
	protected Thread _outputGobblerThread;
	protected int timeout;
	protected ChannelExec channel;
	protected Charset charset;
	
	/**
	 * Default constructor.
	 */
	public SSHExecChannelProcessor() {
		super(2);
	}
	
	/**
	 * SSHExecChannel implementation of the abstract method in SSHChannelProcessor.
	 * 
	 * This allows specific handling a exec commands
	 * 
	 * @param session -
	 *            the SSH Session
	 * @param bindings -
	 *            bindings used to configure the session and channel
	 * @throws JSchException -
	 *             propagated exception
	 * @throws IOException
	 *             for any other exceptions encountered
	 */
	@Override
	public void createChannel(Session session, Map bindings) throws JSchException, IOException {
		// Opens the channel only; nothing runs on the host until process() calls connect().
		channel = (ChannelExec) session.openChannel(CHANNELTYPE);
		this.timeout = getSessTimeout(bindings);
		this.charset = getCharset(bindings);
		
		// capture output streams
		channel.setErrStream(new ByteArrayOutputStream());
		channel.setOutputStream(new ByteArrayOutputStream());

		String cmd = (String) bindings.get("Command");
		if (StringUtils.isBlank(cmd)) {
            throw new IllegalArgumentException(Dharma.msg("Dharma.security.ssh.SSHExecChannelProcessor.NoCommandError"));
        }

		String args = (String) bindings.get("Args");
		// "Command" "ls" with "Args" "-l /tmp" gives "ls -l /tmp". With no args the result keeps a
		// trailing space, "ls ".
		String _exec = cmd + " " + (null == args ? "" : args);
		logger.info("Executing: " + _exec);
		// The command is encoded with the same charset the gobblers use to decode its output.
		channel.setCommand(_exec.getBytes(this.charset));

        // collect environment variables 
        setEnv((String) bindings.get("Env"));

        Boolean openPseudoPty = (Boolean) bindings.get("Pty");
        // A missing "Pty" binding means no pseudo terminal.
        channel.setPty(openPseudoPty != null ? openPseudoPty.booleanValue() : false);
        
        _errorGobbler = new SSHStreamGobbler(this, channel, channel.getErrStream(), SSHStreamGobbler.INTERRUPT_ON_CLOSE, this.charset);
        _outputGobbler = new SSHStreamGobbler(this, channel, channel.getInputStream(), SSHStreamGobbler.INTERRUPT_ON_CLOSE, this.charset);
        // Threads are only created here. process() starts them before connecting.
        _outputGobblerThread = new Thread(_outputGobbler, "SSHExecOutRdr");
        _errorGobblerThread = new Thread(_errorGobbler, "SSHExecErrRdr");        
	}

	/**
	 * Extract session timeout.
	 * @param bindings used to configure the session and channel
	 * @return timeout in ms.
	 */
	private int getSessTimeout(Map bindings) {
		// "Timeout" is in milliseconds. A blank or non-numeric value falls back to 120000 (2 min).
		// Zero or negative numbers are passed through as parsed.
		int timeout = SESS_DEFAULT_TIMEOUT;
		String timeoutStr = (String) bindings.get("Timeout");
		if (!StringUtils.isBlank(timeoutStr)) {
			try  {
				timeout = Integer.parseInt(timeoutStr);
			} catch (NumberFormatException ignore) { 
				timeout = SESS_DEFAULT_TIMEOUT;
			}
		}		
		return timeout;
	}
	
	private Charset getCharset(Map bindings) {
		Charset characterset = DEFAULT_CHARSET;
		String charsetString = (String) bindings.get("Characterset"); 
		if (!StringUtils.isBlank(charsetString)) {
			// An unknown or malformed name makes Charset.forName throw an unchecked exception out
			// of createChannel.
			characterset = Charset.forName(charsetString);
		}
		return characterset;
	}
	
	/**
	 * Sets the environment variables to be passed to the target host/machine. Create 
	 * a Hashtable from the string.  Tokenize the string by whitespace.  Each token
	 * containing a '=' after its first character is split at the first '=' into
	 * a key/value pair.
	 *  
	 * @param environment - a string containing the environment variables 
	 */
    protected void setEnv(String environment) {
    	
    	if (StringUtils.isBlank(environment)) return;
    	
    	Hashtable<String, String> envp = new Hashtable<String, String>();
    	StringTokenizer tok = new StringTokenizer(environment);
    	while (tok.hasMoreTokens()){
    		String pair = tok.nextToken();
    		// Rejects tokens with no '=' or a leading '='. For "A=1 B==2 =x C", A maps to "1" and
    		// B to "=2". Values cannot contain whitespace, since tokens split on it.
    		if (pair.indexOf("=") > 0) {
    			String[] envPair = pair.split("=", 2);
    			if (envPair.length == 2) {
    				envp.put(envPair[0], envPair[1]);
    			}
    		}
    	}
    	
    	// The channel environment is left untouched when no pair was found.
    	if (!envp.isEmpty()) channel.setEnv(envp);
            
    }
	
	/**
	 * Process class members that Channel the operation to the target host/machine and
	 * populates the respective class members with the channel data such as output stream, 
	 * error stream, and return code.
	 * <p><strong>Note</strong>: The timeout ensures that the "exec" returns
	 * eventually without hanging.
	 * 
	 * @return SSHOperationResult - the result of the SSH operation.  This is returned to
	 * the caller and can be used to retrieve error stream, output stream, and status code.
	 * @throws JSchException errors that occur while connecting the channel are
	 * propagated via a JSchException.
	 */
	@Override
	public SSHOperationResult process() throws JSchException {
		
		SSHOperationResult result = new SSHOperationResult();
		// Clears any interrupt left on the calling thread so it does not cut the wait short.
		Thread.interrupted();
		boolean timedOut = false;
		try {
			// Reset before the gobblers start, because a gobbler calls wakeUp as soon as it
			// finishes.
			setNotified(false);
			startGobblerThreads();
			channel.connect();
			// Close checks are enabled only after connect returns. Until then only EOF or end of
			// stream ends a gobbler.
			setCheckForClose();
			timedOut = waitForTimeout(timeout);
		}
		finally {
			if (timedOut) {
				result.setTimedOut(true);
				logger.warn("forcibly terminating operation (timeout: " + timeout + " exceeded)");
				// Interrupting breaks the gobblers out of their sleep so they stop reading.
				interruptGobblerThreads();
			}
			// Waits at most 1 s per thread. Output read afterwards may be partial.
			joinGobblerThreads();

			try {
				// The channel closes after the exit status came; wait for that at most timeout ms.
				for (long end = System.currentTimeMillis() + timeout; !channel.isClosed() && System.currentTimeMillis() < end;) Thread.sleep(50);
				result.setCodeInt(channel.getExitStatus());
				if (!channel.isClosed()) {
					result.setTimedOut(true);
				}  
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller.
				Thread.currentThread().interrupt();
				result.setCodeInt(-1);
				result.setError(e.toString());
				result.setException(e.toString());
			}
			populateResults(result);
		}
		return result;
	}

	private void startGobblerThreads() {
		_errorGobblerThread.start();
		_outputGobblerThread.start();
	}
	
	private void setCheckForClose() {
		_errorGobbler.checkForClose(true);
		_outputGobbler.checkForClose(true);
	}
	
	private void interruptGobblerThreads() {
		_errorGobblerThread.interrupt();
		_outputGobblerThread.interrupt();
	}
	
	private void joinGobblerThreads() {
		try {
			_errorGobblerThread.join(1000);
			_outputGobblerThread.join(1000);
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
	
	private void populateResults(SSHOperationResult result) {
		result.setCodeInt(channel.getExitStatus());
		result.setError(_errorGobbler.getOutput());
		result.setOutput(_outputGobbler.getOutput());
	}
}
