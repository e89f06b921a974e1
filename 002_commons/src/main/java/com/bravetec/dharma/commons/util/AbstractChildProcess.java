package com.bravetec.dharma.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * A helper class for running OS child processes<br>
 * </p>
 *
 */
public abstract class AbstractChildProcess {

	protected final Log _log = LogFactory.getLog(getClass());

	protected List<String> _args;

	protected static final String PATH_NAME = ProcessUtils.getPathEnvVarName();
	protected static final String PATH_SEP = System.getProperty("path.separator");
	protected static final String FILE_SEP = System.getProperty("file.separator");

	protected Charset _encoding = Charset.defaultCharset();

	/**
	 * Result of execution via {@link #execute()}
	 */
	public static class ExecResult
	{
		private final int exitCode;
		private final String stdout;
		private final String stderr;
		private final boolean timeout;
		public ExecResult (int exit, String out, String err) {
			this (exit,out,err,false);
		}
		public ExecResult (int exit, String out, String err, boolean timedout) {
			exitCode = exit;
			stdout = out;
			stderr = err;
			timeout = timedout;
		}
		/** The exit code for the process */
		public int getExitCode() { return exitCode; }

		/** Returns the contents of the Standard Error stream */
		public String getStderr() { return stderr; }

		/** Returns the contents of the Standard Output stream */
		public String getStdout() { return stdout; }

		/** Whether or not the execution timed-out */
		public boolean isTimeout() { return timeout; }

		@Override
		public String toString()
		{
			return new StringBuilder()
				.append("ExitCode=").append(exitCode).append('\n')
				.append("Stdout:\n").append(stdout).append('\n')
				.append("Stderr:\n").append(stderr).append('\n')
				.append("Timeout=").append(timeout)
				.toString();
		}
	} // end of inner class ExecResult

	/**
	 * Sets the working directory for the child process to the one given
	 * @param directoryPath The path to the directory
	 */
	public void setCurrentWorkingDirectory(String directoryPath)
	{
		setCurrentWorkingDirectory(StringUtils.isBlank(directoryPath) ? null : new File(directoryPath));
	}

	/**
	 * Sets the working directory for the child process to the one given
	 * @param directory The absolute path to the directory
	 */
	public void setCurrentWorkingDirectory(File directory)
	{
		// if no directory specified, leave the working directory unchanged
		if (directory == null) {
			return;
		}
		if (!directory.exists()) {
			throw new IllegalArgumentException("directory " + directory + " does not exist");
		}
		if (!directory.isDirectory()) {
			throw new IllegalArgumentException(directory + ": not a directory");
		}

		_setCurrentWorkingDirectory(directory);
	}

	/**
	 * Called by {@link #setCurrentWorkingDirectory(File)} once the directory has been validated
	 * @param directory The validated working directory
	 */
	protected abstract void _setCurrentWorkingDirectory(File directory);

	/** Returns the current working directory for the child process */
	public abstract File getCurrentWorkingDirectory();

	/**
	 * Adds the given environment variable/value pairs to the child process
	 * @param env The map of environment variables
	 */
	public void putEnv (Map<String,String> env) {
		if ( !CollectionUtils.isEmpty(env) ) {
			Map<String, String> existingEnv = getEnvironment();
			existingEnv.putAll(env);
		}
	}

	/**
	 * Adds the given environment variable/value pairs to the child process
	 * @param envp The array of environment variables as name=value pairs
	 */
	public void putEnv (String[] envp) {
		if ( ArrayUtils.isEmpty(envp)) {
			return;
		}
		putEnv(parseEnv(envp));
	}

	/**
	 * Sets the environment for the child process
	 * @param env The new environment to use
	 */
	public void setEnv (Map<String,String> env) {
		Map<String, String> existingEnv = getEnvironment();
		existingEnv.clear();
		if ( !CollectionUtils.isEmpty(env)) {
			existingEnv.putAll(env);
		}
	}

	/**
	 * Sets the environment for the child process
	 * @param envp The array of environment variables as name=value pairs
	 */
	public void setEnv (String[] envp) {
		if ( ArrayUtils.isEmpty(envp)) {
			return;
		}
		setEnv(parseEnv(envp));
	}

	// parses name=value pairs into a map; blank entries and blank names are skipped
	protected Map<String,String> parseEnv(String[] envp) {
		Map<String,String> newEnv = new HashMap<String, String>(envp.length);
		for (String val : envp) {
			if ( StringUtils.isBlank(val)) {
				continue;
			}
			String[] pair = val.split("=", 2);
			if ( StringUtils.isBlank(pair[0])) {
				continue;
			}
			String value = StringUtils.valueOf(pair.length > 1 ? pair[1] : null, "");
			newEnv.put(pair[0], value);
		}
		return newEnv;
	}

	/**
	 * Adds the given directories to the front of the process' execution path
	 * @param dirPath The absolute path to the directory
	 */
	public void prependPath(String dirPath) {
		addPath(dirPath,false);
	}

	/**
	 * Adds the given directories to the front of the process' execution path
	 * @param dirPaths A list of absolute paths to the directories
	 */
	public void prependPath(List<String> dirPaths) {
		addPath(dirPaths,false);
	}

	/**
	 * Adds the given directories to the end of the process' execution path
	 * @param dirPath The absolute path to the directory
	 */
	public void appendPath(String dirPath) {
		addPath(dirPath,true);
	}

	/**
	 * Adds the given directories to the end of the process' execution path
	 * @param dirPaths A list of absolute paths to the directories
	 */
	public void appendPath(List<String> dirPaths) {
		addPath(dirPaths,true);
	}

	// handles simple path resolution; a path string can be a token-delimited
	// set of paths that will be resolved into a List and then prepended
	// or appended to the current path.  This is a convenience for users
	protected void addPath(String dirPath, boolean append) {
		if ( StringUtils.isBlank(dirPath)) {
			return;
		}
		if ( dirPath.contains(PATH_SEP) ) {
			// parse according to platform-specific path separator
			StringTokenizer tok = new StringTokenizer(dirPath, PATH_SEP);
			List<String> result = new ArrayList<String>();
			while (tok.hasMoreTokens()) {
				result.add(tok.nextToken());
			}
			addPath(result,append);
		} else {
			addPath(CollectionUtils.toList(new String[] { dirPath }),append);
		}
	}

	/**
	 * Returns the current environment for the child process
	 */
	protected abstract Map<String,String> getEnvironment();

	// handles path resolution based on append or prepend choice
	protected void addPath(List<String> dirPaths, boolean append) {
		if ( CollectionUtils.isEmpty(dirPaths)) {
			return;
		}
		Map<String, String> env = getEnvironment();
		String globalPath = env.get(PATH_NAME);
		StringBuilder newPath = new StringBuilder();
		if ( append && !StringUtils.isEmpty(globalPath)) {
			newPath.append(globalPath);
		}

		for (Iterator<String> it = dirPaths.iterator(); it.hasNext(); )
		{
			String pathElem = it.next();
			if ( StringUtils.isBlank(pathElem)) {
				continue;
			}
			if ( newPath.length() > 0) {
				newPath.append(PATH_SEP);
			}
			newPath.append(new File(pathElem).getAbsolutePath());
		}

		if ( !append && !StringUtils.isEmpty(globalPath)) {
			if ( newPath.length() > 0) {
				newPath.append(PATH_SEP);
			}
			newPath.append(globalPath);
		}

		env.put(PATH_NAME, newPath.toString());
	}

	/**
	 * Replaces the existing path
	 * @param dirPath The path (or a token-delimited set of paths) to set as the new path
	 */
	public void setPath(String dirPath) {
		Map<String, String> env = getEnvironment();
		env.remove(PATH_NAME);
		addPath(dirPath, false);
	}
	/**
	 * Replaces the existing path
	 * @param dirPaths The list of paths to set as the new path
	 */
	public void setPath(List<String> dirPaths) {
		Map<String, String> env = getEnvironment();
		env.remove(PATH_NAME);
		addPath(dirPaths, false);
	}

	/**
	 * Returns the current path
	 */
	public String getPath() { return getEnvironment().get(PATH_NAME); }

	/**
	 * <p>
	 * Resolves the path of the stored "command" with an absolute path (if it exists)
	 * </p>
	 * @return A {@code File} object that points to the executable, or {@code null} if none found
	 */
	protected File resolvePath() {
		String command = CollectionUtils.get(_args, 0);
		if (StringUtils.isBlank(command)) {
			return null;
		}
		File resolved = new File(command);
		if (resolved.isAbsolute()) {
			return resolved;
		}
		String path = getPath();
		if (StringUtils.isBlank(path)) {
			return null;
		}
		StringTokenizer tok = new StringTokenizer(path, PATH_SEP);
		while (tok.hasMoreElements()) {
			String token = tok.nextToken();
			if (StringUtils.isBlank(token)) {
				continue;
			}
			for (String ext : allowableExtensions)
			{
				File fcmd = new File(token + FILE_SEP + command + ext);
				if (fcmd.exists() && fcmd.canRead()) {
					return fcmd;
				}
			}
		}
		return null;
	}

	/**
	 * Returns an unmodifiable list of the command arguments used to launch the process
	 * @return The command arguments as an unmodifiable list
	 */
	public List<String> getArgs() { return Collections.unmodifiableList(_args); }

	/**
	 * Attempts to execute the process
	 * @return The {@link ExecResult} on success
	 * @throws IOException
	 * @see #execute(long)
	 */
	public abstract ExecResult execute () throws IOException;

	/**
	 * Attempts to execute the process
	 * @return The {@link ExecResult} on success
	 * @throws IOException
	 */
	public abstract ExecResult execute (long timeout) throws IOException;

	// extensions to try when resolving a path
	private static String[] allowableExtensions;

	static {
		if (ProcessUtils.isWindows()) {
			allowableExtensions = new String[] { "", ".exe", ".bat", ".cmd" };
		} else {
			allowableExtensions = new String[] { "" };
		}
	}

}
