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
 * Connects an exec channel and submits a command.
 */
public class SSHExecChannelProcessor
    extends SSHChannelProcessor {

    public static final String CHANNELTYPE = "exec";

    /**
     * Default session timeout, used when no valid "Timeout" binding is given.
     */
    private static final int SESS_DEFAULT_TIMEOUT = 2 * 60 * 1000;

    /**
     * Default charset is UTF-8
     */
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * Reads the command error output stream
     */
    protected SSHStreamGobbler _errorGobbler;

    /**
     * Reads the command output stream
     */
    protected SSHStreamGobbler _outputGobbler;

    /**
     * Thread running the error gobbler
     */
    protected Thread _errorGobblerThread;

    /**
     * Thread running the output gobbler
     */
    protected Thread _outputGobblerThread;

    protected int timeout;

    protected ChannelExec channel;

    /**
     * Character set for converting bytes to characters and vice-versa
     */
    protected Charset charset;

    public SSHExecChannelProcessor() {
        super(2);
    }

    @Override
    public void createChannel(Session session, @SuppressWarnings("rawtypes") Map bindings)
        throws JSchException,
               IOException {
        // The cast relies on the "exec" channel type always yielding a ChannelExec.
        channel = (ChannelExec)session.openChannel(CHANNELTYPE);
        timeout = getSessTimeout(bindings);
        charset = getCharset(bindings);
        channel.setErrStream(new ByteArrayOutputStream());
        channel.setOutputStream(new ByteArrayOutputStream());
        String cmd = (String)bindings.get("Command");
        if ( StringUtils.isBlank(cmd) )
            throw new IllegalArgumentException(Dharma.msg("Dharma.security.ssh.SSHExecChannelProcessor.NoCommandError"));
        String args = (String)bindings.get("Args");
        // With no Args the command keeps a trailing space, so "ls" is sent as "ls ".
        String _exec = cmd + ' ' + ((null == args) ? "" : args);
        logger.info("Executing: " + _exec);
        // The same charset encodes the command and, through the gobblers, decodes its output.
        channel.setCommand(_exec.getBytes(charset));
        setEnv((String)bindings.get("Env"));
        final Boolean openPseudoPty = (Boolean)bindings.get("Pty");
        // A missing "Pty" binding means no pseudo-terminal.
        channel.setPty(openPseudoPty != null ? openPseudoPty : false);
        _errorGobbler = new SSHStreamGobbler(this,channel,channel.getErrStream(),true,charset);
        _outputGobbler = new SSHStreamGobbler(this,channel,channel.getInputStream(),true,charset);
        // The threads are only created here; process() starts them.
        _outputGobblerThread = new Thread(_outputGobbler,"SSHExecOutRdr");
        _errorGobblerThread = new Thread(_errorGobbler,"SSHExecErrRdr");
    }

    private int getSessTimeout(@SuppressWarnings("rawtypes") Map bindings) {
        int timeout = SESS_DEFAULT_TIMEOUT;
        String timeoutStr = (String)bindings.get("Timeout");
        // Unparseable values fall back to 120000 (2 * 60 * 1000), as does a number beyond the int
        // range. A non-String binding throws ClassCastException instead.
        if ( !StringUtils.isBlank(timeoutStr) ) {
            try {
                timeout = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException ignore) {
                timeout = SESS_DEFAULT_TIMEOUT;
            }
        }
        return timeout;
    }

    private Charset getCharset(@SuppressWarnings("rawtypes") Map bindings) {
        Charset characterset = DEFAULT_CHARSET;
        String charsetString = (String)bindings.get("Characterset");
        if ( !StringUtils.isBlank(charsetString) ) {
            // An unknown or malformed charset name throws from Charset.forName; it does not fall
            // back to UTF-8.
            characterset = Charset.forName(charsetString);
        }
        return characterset;
    }

    /**
     * Prepare environment variables for remote execution <br />
     * Expects a string with whitespace separated KEY=VALUE pairs.
     */
    protected void setEnv(String environment) {
        if ( StringUtils.isBlank(environment) ) {
            return;
        }
        Hashtable<String,String> envp = new Hashtable<String,String>();
        /* Expect a list of envp separated by whitespace with format KEY=VALUE */
        StringTokenizer tok = new StringTokenizer(environment);
        while ( tok.hasMoreTokens() ) {
            String pair = tok.nextToken();
            // Tokens without '=' or starting with '=' are skipped. The split limit of 2 keeps
            // further '=' in the value: "A=b=c" gives A -> "b=c", and "A=" gives an empty value.
            // Values cannot contain whitespace, and a repeated key keeps its last value.
            if ( pair.indexOf("=") > 0 ) {
                String[] envPair = pair.split("=",2);
                if ( envPair.length == 2 ) {
                    envp.put(envPair[0],envPair[1]);
                }
            }
        }
        // The environment is only set on the channel when at least one pair was parsed.
        if ( !envp.isEmpty() ) {
            channel.setEnv(envp);
        }
    }

    @Override
    public SSHOperationResult process()
        throws JSchException {
        SSHOperationResult result = new SSHOperationResult();
        // clear the interrupted flag (second call should return
        // false)
        Thread.interrupted();
        boolean timedOut = false;
        try {
            // Reset before the gobblers start, since a gobbler may finish and call wakeUp any time
            // after start().
            setNotified(false);
            // Gobblers run before connect so output is read from the moment the command starts.
            startGobblerThreads();
            channel.connect();
            // Close checking is enabled only after connect, so a gobbler polling before the
            // connection is up does not stop early.
            setCheckForClose();
            timedOut = waitForTimeout(timeout);
        } finally {
            // This also runs when connect throws: timedOut is then false, the gobblers are joined
            // and results filled in, and the exception still propagates.
            if ( timedOut ) {
                result.setTimedOut(true);
                logger.warn("forcibly terminating operation (timeout: " + timeout
                    + " exceeded)");
                interruptGobblerThreads();
            }
            joinGobblerThreads();
            populateResults(result);
        }
        return result;
    }

    private void startGobblerThreads() {
        // start gobbling up all of the output asynchronously
        _errorGobblerThread.start();
        _outputGobblerThread.start();
    }

    private void setCheckForClose() {
        // this causes the gobbler to check for close and then
        // wake up this thread when it is closed
        _errorGobbler.checkForClose(true);
        _outputGobbler.checkForClose(true);
    }

    private void interruptGobblerThreads() {
        // force the gobbler threads to return. this may cause
        // you to lose
        // data but at least we aren't hung
        _errorGobblerThread.interrupt();
        _outputGobblerThread.interrupt();
    }

    private void joinGobblerThreads() {
        // wait no longer than one second per gobbler
        // for the gobblers to return
        try {
            // The joins are sequential, so this waits up to two seconds in total. A gobbler still
            // alive afterwards keeps running, and only its output so far is reported.
            _errorGobblerThread.join(1000);
            _outputGobblerThread.join(1000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void populateResults(SSHOperationResult result) {
        // JSch reports -1 here while no exit status has been received, for example after a
        // timeout.
        result.setCodeInt(channel.getExitStatus());
        result.setError(_errorGobbler.getOutput());
        result.setOutput(_outputGobbler.getOutput());
    }
}
