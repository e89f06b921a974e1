/*
 * Runs shell commands through ChildProcess and, when the exec_process helper is installed, through
 * NativeChildProcess. It checks the exit code, the captured output streams and the timeout result.
 * It also checks the rejection of an empty command and how ProcessUtils splits an argument string.
 */
package com.bravetec.dharma.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.util.AbstractChildProcess.ExecResult;

import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;

public class ChildProcessTest {

    /**
     * The script writes one line to stdout and one to stderr and exits with 3, which is exactly
     * what check expects.
     */
    private static final String SCRIPT = "echo out; echo err >&2; exit 3";

    private static void check(ExecResult r) {
        assertEquals(3, r.getExitCode());
        assertEquals("out\n", r.getStdout());
        assertEquals("err\n", r.getStderr());
        assertFalse(r.isTimeout());
    }

    @Test
    public void runsWaitsAndTimesOut() throws Exception {
        check(new ChildProcess("/bin/sh", "-c", SCRIPT).execute(10000));
        // A 300 ms limit against a 5-second sleep must time out and report an exit code of -1.
        ExecResult slow = new ChildProcess("sleep", "5").execute(300);
        assertTrue(slow.isTimeout());
        assertEquals(-1, slow.getExitCode());
        try {
            new ChildProcess(new String[0]);
            fail();
        } catch (IllegalArgumentException expected) {
            // the code rejects an empty command
        }
        // Spaces and tabs separate arguments, and double quotes keep "b c" together as one
        // argument.
        assertEquals(Arrays.asList("a", "b c", "d"), ProcessUtils.processCommandArguments("a \"b c\"\td"));

        // Assume marks the rest of the test as skipped, not failed, when the helper is missing;
        // the checks above have already run.
        Assume.assumeTrue("exec_process helper not installed (.ci/run puts it in place)",
                NativeChildProcess.isAvailable());
        // The whole script is put in quotes so that it reaches sh as a single -c argument.
        check(new NativeChildProcess("sh", "-c \"" + SCRIPT + "\"").execute(10000));
        assertTrue(new NativeChildProcess("sleep", "5").execute(300).isTimeout());
    }
}
