// Stand-in for the content helpers' ShellSimulator: runs a script of expect/send lines against a shell's streams.
package com.opsware.pas.content.commons.shell.simulator;

import com.opsware.pas.content.commons.shell.simulator.visualization.IShellVisualizer;
import com.opsware.pas.content.commons.util.StringUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The script has one command per line; blank lines are skipped.
 * <ul>
 * <li>{@code expect REGEX}: reads the shell's output until REGEX is found in the output that no
 * earlier expect consumed. The pattern is tried once no output came for matchTimeout ms; the line
 * fails when readTimeout ms pass without output and without a match.</li>
 * <li>{@code send TEXT} (or {@code send}): writes TEXT and the newline characters, waiting
 * characterDelay ms after each character.</li>
 * </ul>
 * run(timeout) bounds the whole script. The first failure ends the script and is kept as the
 * exception text; the output holds all that the shell wrote meanwhile.
 */
public class ShellSimulator {

    private static final Pattern LINE = Pattern.compile("\\s*(expect|send)(?: (.*))?");

    private final String script;
    private final long matchTimeout;
    private final long readTimeout;
    private final long sleepTime;
    private final long characterDelay;
    private final String newline;
    private final Charset charSet;
    private final boolean closeStreams;
    private final StringBuilder output = new StringBuilder();
    private int matched;
    private String exception;
    private Recorder visualizer;
    private Reader in;
    private Writer out;

    public ShellSimulator(String script, long matchTimeout, long readTimeout, long sleepTime,
            long characterDelay, char[] newline, String charSet) {
        this(script, matchTimeout, readTimeout, sleepTime, characterDelay, newline, charSet, true);
    }

    /**
     * @param closeStreams whether run closes the streams at its end (false keeps a cached shell usable)
     */
    public ShellSimulator(String script, long matchTimeout, long readTimeout, long sleepTime,
            long characterDelay, char[] newline, String charSet, boolean closeStreams) {
        this.script = script;
        this.matchTimeout = matchTimeout;
        this.readTimeout = readTimeout;
        this.sleepTime = sleepTime;
        this.characterDelay = characterDelay;
        this.newline = new String(newline);
        this.charSet = Charset.forName(charSet);
        this.closeStreams = closeStreams;
    }

    /** Any visualizer name records the session's sends and matched output as XML; none gives null. */
    public IShellVisualizer addVisualizer(String name) {
        visualizer = StringUtils.isNull(name) ? null : new Recorder();
        return visualizer;
    }

    /** @param in what the shell writes; @param out what the shell reads */
    public void setStreams(InputStream in, OutputStream out) {
        this.in = new InputStreamReader(in, charSet);
        this.out = new OutputStreamWriter(out, charSet);
    }

    public void run(long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        int lineNo = 0;
        try {
            for (String line : script.split("\r?\n")) {
                lineNo++;
                if (line.trim().length() == 0) {
                    continue;
                }
                Matcher m = LINE.matcher(line);
                if (!m.matches()) {
                    throw new IllegalArgumentException("neither expect nor send: " + line);
                }
                String arg = m.group(2) == null ? "" : m.group(2);
                if (m.group(1).equals("expect")) {
                    expect(arg, deadline);
                } else {
                    send(arg);
                }
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            exception = "script line " + lineNo + ": " + e;
        } finally {
            if (closeStreams) {
                close(in);
                close(out);
            }
        }
    }

    private void expect(String regex, long deadline) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        char[] buf = new char[4096];
        long lastData = System.currentTimeMillis();
        while (true) {
            int n = in.ready() ? in.read(buf) : 0;
            long now = System.currentTimeMillis();
            if (n > 0) {
                output.append(buf, 0, n);
                lastData = now;
            }
            boolean expired = now - lastData >= readTimeout || now >= deadline;
            if (n < 0 || expired || now - lastData >= matchTimeout) {
                Matcher m = pattern.matcher(output).region(matched, output.length());
                if (m.find()) {
                    record("receive", output.substring(matched, m.end()));
                    matched = m.end();
                    return;
                }
            }
            if (n < 0) {
                throw new EOFException("shell output ended without a match of " + regex);
            }
            if (expired) {
                throw new TimeoutException("no match of " + regex + (now >= deadline ? " before the timeout"
                        : " within " + readTimeout + " ms of silence"));
            }
            if (n == 0) {
                Thread.sleep(Math.max(1, sleepTime));
            }
        }
    }

    private void send(String text) throws IOException, InterruptedException {
        record("send", text);
        String line = text + newline;
        for (int i = 0; i < line.length(); i++) {
            out.write(line.charAt(i));
            if (characterDelay > 0) {
                out.flush();
                Thread.sleep(characterDelay);
            }
        }
        out.flush();
    }

    private void record(String tag, String text) {
        if (visualizer != null) {
            visualizer.xml.append('<').append(tag).append('>').append(text.replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", ""))
                    .append("</").append(tag).append('>');
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignore) {
            // the shell may already be gone
        }
    }

    public String getOutput() {
        return output.toString();
    }

    /** The failure that ended the script, or null. */
    public String getException() {
        return exception;
    }

    private static final class Recorder implements IShellVisualizer {
        private final StringBuilder xml = new StringBuilder();

        public String getXMLSummary() {
            return "<shell>" + xml + "</shell>";
        }
    }
}
