/*
 * Runs a command through a separate native helper executable and reads the command's exit status,
 * stdout and stderr back from the helper's own stdout. The constructor splits command and
 * arguments into the inherited argument list and copies the current environment. Then execute
 * encodes everything as the helper's command line and parses a fixed reply: a key line, a status
 * line, then stdout and stderr each framed by an announced terminator.
 */
package com.bravetec.dharma.commons.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

/**
 * Not thread safe.
 */
public class NativeChildProcess extends AbstractChildProcess
{
    /**
     * Helper path: the platform file separator followed by the name ProcessUtils gives for
     * exec_process.
     */
    private static final String executable = SystemUtils.FILE_SEPARATOR
	    + ProcessUtils.getExecutableName("exec_process");

    /**
     * Sentinel timeout meaning start the command and return without waiting for any reply.
     */
    private final static long FIRE_AND_FORGET = -1;
    
    private final static String TIMED_OUT = "TIMED_OUT";
    private final static String FAILED_TO_START = "FAILEDTOSTART";
    private final static String STDOUT_KEY = "STDOUT";
    private final static String STDERR_KEY = "STDERR";
    
    
    
    private final Map<String, String> environment = new HashMap<>();
    /**
     * Line the helper must print first; any other first line aborts with an IOException.
     */
    private final String nativeKey = "__exec_process_key__";
    private File workingDirectory = null;
    
    
    public static boolean isAvailable()
    {
	if (!new File(executable).exists())
	{
	    return false;
	}
	return true;
    }
    
    public NativeChildProcess(String command, String arguments)
    {
	_args = new ArrayList<String>();
	
	environment.putAll(System.getenv());
	// Added on top of the copied environment with an empty value, overriding any inherited entry
	// of that name.
	environment.put("__exec_process_single_threaded__", "");

	if (StringUtils.isBlank(command))
	{
	    throw new IllegalArgumentException(Dharma.msg("Dharma.util.ChildProcess.bad.command.error"));
	}

	_args.addAll(ProcessUtils.processCommandArguments(command));
	if (!StringUtils.isBlank(arguments))
	{
	    ProcessUtils.processCommandArguments(_args, arguments);
	}
    }
    
    /**
     * Appends characters to buf until it ends with key, then strips key; e.g. key "XY" and input
     * "abXY..." leave "ab" with the reader just past Y. End of stream before the key raises
     * IOException.
     */
    private static void drainString(String key, StringBuilder buf, BufferedReader reader) throws IOException
    {
	int ch;
	int last = key.charAt(key.length() - 1);
	boolean done = false;
	do
	{
	    ch = reader.read();
	    if (-1 == ch)
	    {
		throw new IOException("Unexpected end of file reading native process.");
	    }
	    buf.append((char) ch);
	    //
	    // If we can match the last character then try to do a full key match
	    //
	    if (last == ch && buf.length() >= key.length() && buf.substring(buf.length() - key.length()).equals(key))
	    {
		done = true;
	    }
	} while (!done);

	//
	// OK, delete the key
	//
	buf.delete(buf.length() - key.length(), buf.length());
    }
    
    @Override
    protected void _setCurrentWorkingDirectory(File directory)
    {
	workingDirectory = directory;	
    }

    @Override
    public ExecResult execute() throws IOException
    {
	return execute(FIRE_AND_FORGET);
    }

    private void addEnvironment(List<String> list)
    {
        for(Map.Entry<String, String> entry: environment.entrySet())
        {
            list.add(entry.getKey() + "=" + entry.getValue());
        }
    }

    @Override
    public ExecResult execute(long timeoutMillis) throws IOException
    {
	//
	// Outside Windows, resolve the executable to an absolute path.
	//
	boolean useShell = SystemUtils.IS_OS_WINDOWS;
	if (!useShell)
	{
	    File resolved = resolvePath();
	    if (null != resolved)
	    {
		// When resolvePath yields a file, the program is replaced by its absolute path.
		_args.set(0, resolved.getAbsolutePath());
	    }
	}

	List<String> cmd = new ArrayList<String>(_args.size() + environment.size() + 10);
	// Order matters: program, working directory ("." if unset), timeout, count of remaining
	// arguments, those arguments, environment count, then KEY=VALUE entries.
	cmd.add(executable);
	Iterator<String> iter = _args.iterator();

	if(useShell)
	{
	    cmd.add("--use-shell");
	}
	cmd.add(iter.next());
	cmd.add((getCurrentWorkingDirectory() == null) ? new File(".").toString() : getCurrentWorkingDirectory().toString());
	cmd.add(new Long((timeoutMillis == FIRE_AND_FORGET) ? Long.MAX_VALUE : timeoutMillis).toString());
	
	// E.g. arguments [ls, -l, /tmp] give count 2 followed by -l and /tmp.
	cmd.add(Integer.toString(_args.size() - 1));
	while (iter.hasNext())
	{
	    cmd.add(iter.next());
	}
	
	cmd.add(Integer.toString(environment.size()));
	addEnvironment(cmd);

	ProcessBuilder builder = new ProcessBuilder(cmd);

	Process proc = builder.start();
	// Nothing is written to the helper and its stderr is not read, so both are closed; all results
	// arrive on stdout.
	proc.getErrorStream().close();
	proc.getOutputStream().close();
	BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
	try
	{

	// Returns exit 0 and empty output without reading; the finally block leaves the reader open in
	// this case.
	if (timeoutMillis == FIRE_AND_FORGET)
	{
	    return new ExecResult(0, "", "", false);
	}
	
	String line;
	int exitVal;
	boolean timedout;
	
	line = reader.readLine();
	if(!nativeKey.equals(line))
	{
	    throw new IOException("Unexpected key for native process: \"" + StringUtils.valueOf(line,"<null>") + "\" expecting: \"" + nativeKey + "\" for: " + Arrays.toString(cmd.toArray()));
	}
	
	line = reader.readLine();
	// A missing status line or one starting with FAILEDTOSTART means the command never ran.
	if (null == line || line.startsWith(FAILED_TO_START))
	{
	    throw new IOException("Failed to execute: \"" + Arrays.toString(cmd.toArray()) + "\" native error: " + StringUtils.valueOf(line,"<null>"));
	}

	if(line.startsWith(TIMED_OUT))
	{
	    exitVal = -1;
	    timedout = true;
	}
	else
	{
	    // Otherwise the line is the exit code; a non-numeric line throws NumberFormatException.
	    exitVal = Integer.parseInt(line);
	    timedout = false;
	}
	// The helper announces a terminator string for each section before the data it ends.
	line = reader.readLine();
	String outKey = line;
	line = reader.readLine();
	if(!STDOUT_KEY.equals(line))
	{
	    throw new IOException("Unexpected line in native process, got \"" + StringUtils.valueOf(line,"<null>") + "\" expecting \"" + STDOUT_KEY + "\" for: " + Arrays.toString(cmd.toArray()));
	}
	StringBuilder outBuf = new StringBuilder();
	if(null == outKey)
	{
	    throw new IOException("Unexpected line in native process, got <null> out key for:" + Arrays.toString(cmd.toArray()));
	}
	drainString(outKey, outBuf, reader);
	// The first read discards the rest of the line after the stdout terminator; the second is the
	// stderr terminator.
	line = reader.readLine();
	line = reader.readLine();
	String errKey = line;
	line = reader.readLine();
	if(!STDERR_KEY.equals(line))
	{
	    throw new IOException("Unexpected line in native process, got \"" + StringUtils.valueOf(line,"<null>") + "\" expecting \"" + STDERR_KEY + "\" for: " + Arrays.toString(cmd.toArray()));
	}
	StringBuilder errBuf = new StringBuilder();
	if(null == errKey)
	{
	    throw new IOException("Unexpected line in native process, got <null> err key for:" + Arrays.toString(cmd.toArray()));
	}
	drainString(errKey, errBuf, reader);
	//
	// Consume the next newline
	//
	line = reader.readLine();
	
	return new ExecResult(exitVal, outBuf.toString(), errBuf.toString(), timedout);
	}
	finally
	{
	    if (timeoutMillis != FIRE_AND_FORGET)
	    {
		reader.close();
	    }
	}
    }

    @Override
    public File getCurrentWorkingDirectory()
    {
	return workingDirectory;
    }

    /**
     * Returns the live map, so changes made through it reach the next execute call's helper
     * command line.
     */
    @Override
    protected Map<String, String> getEnvironment()
    {
	return environment;
    }

}
