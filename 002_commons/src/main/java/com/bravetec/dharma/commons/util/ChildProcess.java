/*
 * Runs an external command through ProcessBuilder. The constructors build the argument list,
 * adding a Windows shell prefix where one applies. execute(timeout) closes the child's stdin,
 * drains stdout and stderr on two background threads, waits up to the timeout and returns the exit
 * code and both outputs in an ExecResult. execute() without a timeout only starts the process and
 * returns at once. The working directory and environment are read and set through the shared
 * ProcessBuilder, so they must be changed before execute is called.
 */
package com.bravetec.dharma.commons.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class attempts to shield callers from platform specific issues when creating a sub-process for execution.
 *
 */
public class ChildProcess
   extends AbstractChildProcess {

   /**
    * Built once by each public constructor from _args; working directory, environment and a
    * resolved command path are all applied to it.
    */
   protected ProcessBuilder _builder;

   /**
    * Set by each execute call; waitFor refuses to run while it is still null.
    */
   protected Process _proc;

   /**
    * Created afresh by each timed execute and filled by a drain thread; StringBuffer is
    * synchronized, so its appends are thread-safe.
    */
   protected StringBuffer _stdout = null;

   protected StringBuffer _stderr = null;

   /**
    * Shared by all instances to number drain threads, for example drain-sub-process-stdout-0, then
    * drain-sub-process-stderr-1.
    */
   private static final AtomicInteger threadNumber = new AtomicInteger();

   /**
    * Read once at class load from the system property named here; true adds /U to cmd.exe and
    * reads output as UTF-16LE.
    */
   private static final boolean WINDOWS_CMD_UNICODE = Boolean.getBoolean("dharma.windows.cmd.unicode");

   private static final int BUFSIZE = 8192;

   /**
    * Puts the shell prefix first in _args. Consumer Windows gets "command.exe /C", other Windows
    * gets "cmd.exe /C" or "cmd.exe /U /C", and other systems get no prefix, so there the user's
    * command is _args[0].
    */
   protected ChildProcess() {
      _args = new ArrayList<String>();
      if (ProcessUtils.isConsumerWindows()) {
         _args.add("command.exe");
         _args.add("/C");
      }
      else if (ProcessUtils.isWindows()) {
         _args.add("cmd.exe");
         if (WINDOWS_CMD_UNICODE) {
            _args.add("/U");
            _encoding = Charset.forName("UTF-16LE");
         }
         _args.add("/C");
      }
   }

   /**
    * Constructs a <code>ChildProcess</code> with a command and arguments as separate strings.
    * 
    * @param command the first element in <code>command</code> is the command and the rest are the arguments.
    */
   public ChildProcess(final String... command) {
      // Blank or null elements are dropped, so {"ls", "", "-l"} runs as "ls -l". An array that is
      // not empty but holds only blanks passes the check and leaves only the shell prefix, if any.
      this();
      if (ArrayUtils.isEmpty(command)) {
         throw new IllegalArgumentException(Dharma.msg("Dharma.util.ChildProcess.empty.command.error"));
      }

      for (final String arg : command) {
         if (!StringUtils.isBlank(arg)) {
            _args.add(arg);
         }
      }

      _builder = new ProcessBuilder(_args);
      // Keeping stderr apart from stdout lets the timed execute report them as two strings.
      _builder.redirectErrorStream(false);
   }

   /**
    * Constructs a <code>ChildProcess</code> from a command string and an arguments string, each of which is split
    * into individual arguments.
    * 
    * @param command the command.
    * @param arguments the arguments, may be blank.
    */
   public ChildProcess(final String command, final String arguments) {
      // The command string and the arguments string are each split by ProcessUtils; blank
      // arguments add nothing.
      this();
      if (StringUtils.isBlank(command)) {
         throw new IllegalArgumentException(Dharma.msg("Dharma.util.ChildProcess.bad.command.error"));
      }

      _args.addAll(ProcessUtils.processCommandArguments(command));
      if (!StringUtils.isBlank(arguments)) {
         ProcessUtils.processCommandArguments(_args, arguments);
      }

      _builder = new ProcessBuilder(_args);
      _builder.redirectErrorStream(false);
   }

   /**
    * Constructs a <code>ChildProcess</code> with a command and arguments as separate items in the command list.
    * 
    * @param command the first element in <code>command</code> is the command and the rest are the arguments.
    */
   public ChildProcess(final List<String> command) {
      // Same filtering as the varargs constructor: blank entries are skipped after the non-empty
      // check.
      this();
      if (CollectionUtils.isEmpty(command)) {
         throw new IllegalArgumentException(Dharma.msg("Dharma.util.ChildProcess.empty.command.error"));
      }

      for (final String arg : command) {
         if (!StringUtils.isBlank(arg)) {
            _args.add(arg);
         }
      }

      _builder = new ProcessBuilder(_args);
      _builder.redirectErrorStream(false);
   }

   @Override
   protected void _setCurrentWorkingDirectory(final File directory) {
      _builder.directory(directory);
   }

   @Override
   public File getCurrentWorkingDirectory() {
      return _builder.directory();
   }

   @Override
   protected Map<String, String> getEnvironment() {
      return _builder.environment();
   }

   /**
    * On Unix the command may first be swapped for a resolved absolute path. The output streams are
    * not read here. If the process has already ended, its exit value is returned; otherwise
    * exitValue throws, the code stays 0, and both outputs come back empty.
    */
   @Override
   public ExecResult execute()
      throws IOException {
      if (ProcessUtils.isUnix()) {
         File resolved = resolvePath();
         if (resolved != null) {
            this.setCommand(resolved);
         }
      }
      _proc = _builder.start();
      handleStdin();
      int exitValue = 0;
      try {
         exitValue = _proc.exitValue();
      }
      catch (final IllegalThreadStateException ignore) {
         // process is still running
      }
      return new ExecResult(exitValue, "", "", false);
   }

   /**
    * Drain threads start before the wait, so a child that writes a lot cannot block on a full pipe
    * while this thread waits. On timeout the process is destroyed and the result carries exit code
    * -1 with timeout set to true.
    */
   @Override
   public ExecResult execute(final long timeoutMillis)
      throws IOException {
      if (ProcessUtils.isUnix()) {
         File resolved = resolvePath();
         if (resolved != null) {
            this.setCommand(resolved);
         }
      }
      _proc = _builder.start();
      handleStdin();
      _stdout = new StringBuffer();
      _stderr = new StringBuffer();
      final BufferedReader inputReader =
         new BufferedReader(new InputStreamReader(_proc.getInputStream(), _encoding), BUFSIZE);
      final BufferedReader errorReader =
         new BufferedReader(new InputStreamReader(_proc.getErrorStream(), _encoding), BUFSIZE);
      try {
         Thread stdoutThread = startStdoutDrain(inputReader, "sub-process", _stdout);
         Thread stderrThread = startStderrDrain(errorReader, "sub-process", _stderr);

         int exitCode = -1;
         boolean timeout = false;
         try {
            exitCode = waitFor(timeoutMillis);
         }
         catch (final ProcessTimeoutException ex) {
            // destroy is asked for but not waited on; the joins below still give the drain threads
            // time to see the streams close.
            _proc.destroy(); // stop the process
            exitCode = -1;
            timeout = true;
         }
         finally {
            // need to wait for complete consumption of the
            // input/error streams before we close them.
            // otherwise, the process might not have anything written on the
            // input/error stream
            join(stdoutThread, 3000);
            join(stderrThread, 3000);
         }
         // Each join waits at most 3000 ms, so these strings may miss output that a drain thread
         // had not yet appended.
         final String stdout = _stdout.toString();
         final String stderr = _stderr.toString();
         return new ExecResult(exitCode, stdout, stderr, timeout);
      }
      finally {
         // Closing the readers here ends any drain thread still blocked on a read once the joins
         // have given up.
         Dharma.close(inputReader);
         Dharma.close(errorReader);
      }
   }

   /**
    * Only meaningful on Unix, where _args[0] is the user's command and not a shell prefix; the
    * builder is given the updated list again.
    */
   private void setCommand(final File resolved) {
      if (!_args.isEmpty()) {
         _args.set(0, resolved.getAbsolutePath());
         _builder.command(_args);
      }
   }

   /**
    * Closes the child's stdin at once without writing to it, so a child reading stdin sees end of
    * input and does not wait forever. IOException is ignored.
    */
   protected void handleStdin() {
      try {
         BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(_proc.getOutputStream()));
         bw.flush();
         bw.close();
      }
      catch (final IOException ignore) {
         // nop
      }
   }

   /**
    * Platform specific implementation of the <code>waitFor()</code> method.
    * 
    * @param timeoutMillis the number of milliseconds to await for the sub-process to finish execution.
    * @throws ProcessTimeoutException
    */
   protected int waitFor(final long timeoutMillis)
      throws ProcessTimeoutException {
      // Calling this before execute fails with IllegalStateException. ProcessUtils.waitFor returns
      // the exit code or throws ProcessTimeoutException, which the timed execute handles.
      if (_proc == null) {
         throw new IllegalStateException(Dharma.msg("Dharma.util.ChildProcess.process.not.started"));
      }
      return ProcessUtils.waitFor(_proc, timeoutMillis);
   }

   /**
    * Starts the drain thread at once and returns it so the caller can join it; the stdout variant
    * below differs only in the thread name.
    */
   private Thread startStderrDrain(final Reader stderr, final String name, final StringBuffer err) {
      Thread stderrThread = new Thread(new Runnable() {
         @Override
         public void run() {
            drain(stderr, err);
         }
      }, "drain-" + name + "-stderr-" + threadNumber.getAndIncrement());
      stderrThread.start();
      return stderrThread;
   }

   private Thread startStdoutDrain(final Reader stdout, final String name, final StringBuffer out) {
      Thread stdoutThread = new Thread(new Runnable() {
         @Override
         public void run() {
            drain(stdout, out);
         }
      }, "drain-" + name + "-stdout-" + threadNumber.getAndIncrement());
      stdoutThread.start();
      return stdoutThread;
   }

   /**
    * Reads up to BUFSIZE chars at a time and appends each chunk until read returns -1. Any error
    * is logged, not thrown, so whatever was read so far stays in the sink.
    */
   private void drain(final Reader rdr, final Appendable sink) {
      try {
         char[] buf = new char[BUFSIZE];
         int nread = 0;
         do {
            nread = rdr.read(buf, 0, buf.length);
            if (nread >= 0) {
               sink.append(new String(buf, 0, nread));
            }
         } while (nread >= 0);
         _log.debug("drain stream: reached stream end");
      }
      catch (final Throwable e) {
         _log.error("error draining stream: " + e, e);
      }
   }

   /**
    * true means the wait ended without interruption, not that the thread finished, since join may
    * time out. On interruption the target thread is interrupted and false is returned.
    */
   private boolean join(final Thread thr, final long timeoutMillis) {
      if (thr != null) {
         try {
            thr.join(timeoutMillis);
            return true;
         }
         catch (final InterruptedException e) {
            thr.interrupt();
         }
      }
      return false;
   }

   /**
    * Produces, for example,
    * "com.bravetec.dharma.commons.util.ChildProcess@1234[args=[cmd.exe|/C|dir], cwd=null,
    * env=...]". cwd is null until a directory is set.
    */
   @Override
   public String toString() {
      final StringBuilder buf =
         new StringBuilder(getClass().getName()).append('@').append(System.identityHashCode(this)).append('[');
      buf.append("args=[").append(StringUtils.collectionToString(_args, "|"));
      buf.append("], cwd=").append(getCurrentWorkingDirectory());
      buf.append(", env=").append(StringUtils.mapToString(_builder.environment(), ", "));
      buf.append(']');
      return buf.toString();
   }
}
