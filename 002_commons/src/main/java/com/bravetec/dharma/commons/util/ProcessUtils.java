package com.bravetec.dharma.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SystemUtils;

public class ProcessUtils {

    /**
     * Returns whether the current JVM runs on Windows
     */
    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }
    
    public static boolean isConsumerWindows() {
        return SystemUtils.IS_OS_WINDOWS_95 
               || SystemUtils.IS_OS_WINDOWS_98 
               || SystemUtils.IS_OS_WINDOWS_ME;
    }
    
    public static boolean isUnix() {
        return SystemUtils.IS_OS_UNIX;
    }
    
    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }
    
    private static String convertArch(String arch) {
        // && binds tighter than ||, so "i386" to "i686" and anything starting "amd" (e.g. amd64)
        // all map to x86. 64-bit builds are told apart by the "64" suffix in getLibraryName64, not
        // here.
        if((arch.startsWith("i"))&&(arch.endsWith("86"))||(arch.startsWith("amd")))
            return "x86";
        if (arch.startsWith("pa_risc"))
            return "pa_risc";
        if (arch.startsWith("ia64"))
            return "ia64";
        if (arch.startsWith("spar"))
            return "sparc";
        if (arch.startsWith("ppc")) 
            return "ppc";
        return arch;
    }    
    
    private static String convertOS(String os) {
        // rename z/OS -> zOS
        if (os.equals("z/os"))
            return "zos";
        // rename Solaris -> SunOS
        if (os.equals("solaris")) {
            return "sunos";
        }
        return os;
    }

    /**
     * Example: "Windows XP" gives "windows". A missing property gives "unknown".
     */
    private static String lowerFirstWordOfProperty(String prop) {
        String from = System.getProperty(prop);
        if (from == null)
            return "unknown";
        int space = from.indexOf(' ');
        if (space != -1)
            from = from.substring(0, space);
        return from.toLowerCase();
    }
    
    /**
     * Example: os.arch "amd64" with os.name "Linux" gives "x86-linux".
     */
    public static final String OS_NAME
        = convertArch(lowerFirstWordOfProperty("os.arch"))
        + "-" + convertOS(lowerFirstWordOfProperty("os.name"));
    
    public static String getDefaultExecutableFilename(String executable){
        if(isWindows()) {
            return executable + ".exe";
        }
        return executable;
    }

    /**
     * Example: "foo" on a 64-bit Linux JVM gives "x86-linux64/libfoo.so". On a 32-bit Windows JVM
     * it gives "x86-windows\foo.dll".
     */
    public static String getLibraryName(String baseName){
       if(is64BitProcess())
           return getLibraryName64(baseName);
        return getLibraryName32(baseName);
    }

    public static String getLibraryName32(String baseName) {
        return OS_NAME + File.separator + System.mapLibraryName(baseName);
    }

    public static String getLibraryName64(String baseName) {
         return OS_NAME + "64" + File.separator + System.mapLibraryName(baseName);
    }

    public static String getExecutableName(String name){
        return OS_NAME + File.separator + getDefaultExecutableFilename(name);
    }

    /**
     * Only these two JVM-specific properties are checked. If neither is set, 32-bit is assumed.
     */
    public static boolean is64BitProcess() {
        String bitmode = System.getProperty("sun.arch.data.model");
        if (bitmode != null) {
            return bitmode.equals("64");
        }
        // For ibm jvm
        bitmode = System.getProperty("com.ibm.vm.bitmode");
        if (bitmode != null) {
           return bitmode.equals("64");
        }
        // cannot determine, use default to assume 32 bit.
        return false;
    }
    
    /**
     * Waits until either the process terminates or the timeout expires.
     * Returns the process's exit value if the process terminated, or throws
     * a {@code ProcessTimeoutException} if the timeout expired.  Note the that
     * actual wait since the timeout expiration can in fact be longer than the
     * {@code Thread.sleep}'s minimum error.
     * 
     * @param process
     * @param timeoutMillis
     * @return
     * @throws ProcessTimeoutException
     */
    public static int waitFor(Process process, long timeoutMillis)
    throws ProcessTimeoutException {
        
            if (process == null) {
                throw new IllegalArgumentException(
                        Dharma.msg("utils.ProcessUtils.null.process.error"));
            }
            if (timeoutMillis <= 0) {
                throw new IllegalArgumentException(
                        Dharma.msg("utils.ProcessUtils.bad.timeout.error")
                        + timeoutMillis);
            }

            // Adds up the measured time around each sleep rather than a nominal 100 ms, so early
            // wakeups count only the time that actually passed.
            long timeWasted = 0;
            while (true) {
                try {
                    return process.exitValue();
                }
                catch (IllegalThreadStateException e) {
                    long t = Dharma.intervalTimeMillis();
                    try {   
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex) {
                        // reassert
                        Thread.currentThread().interrupt();
                    }
                    finally {
                        timeWasted += Dharma.intervalTimeMillis() - t;
                    }
                    // The check comes after a sleep, so the total wait can overshoot timeoutMillis
                    // by up to one sleep period.
                    if (timeWasted >= timeoutMillis) {
                        throw new ProcessTimeoutException(process, timeoutMillis);
                    }
                }
            }
    }

    public static String getPathEnvVarName() {
        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().startsWith("windows")) {
            return "Path";
        }
        else {
            return "PATH";
        }
    }
    
    /**
     * Take an entire command line and turn it into a list of more or less
     * "parsed" arguments.  This code splits only on spaces, tabs and unicode 
     * 3000 space and respects and strips double quotes.
     */
    public static List<String> processCommandArguments(String commandLine) {
        List<String> cmdArray = new ArrayList<String>();
        processCommandArguments(cmdArray, commandLine);
        return cmdArray;
    }
    
    /**
     * Take an entire command line and turn it into a list of more or less
     * "parsed" arguments.  This code splits only on spaces, tabs and unicode 
     * 3000 space and respects and strips double quotes.
     */
    public static void processCommandArguments(List<String> cmdArray, String commandLine) {
        // Empty input leaves cmdArray untouched. Otherwise the parsed arguments are appended to
        // what it already holds.
        if(StringUtils.isEmpty(commandLine))
            return;
        final char quoteChar = '"';
        final char escapeChar = '\\';
        final boolean stripQuotes = true;
        // The separators are space, tab and U+3000, the ideographic space. Backslash is passed as
        // the escape character.
        cmdArray.addAll(StringUtils.splitQuoted(commandLine, quoteChar, " \t\u3000",
                    escapeChar, 
                    stripQuotes));
    }
}
