/*
 * Turns text printed to a PrintStream into log calls. Bytes collect in a buffer until a newline,
 * then the buffered line goes to the commons-logging Log through a method chosen by the
 * java.util.logging level. Carriage returns are dropped, so CRLF and LF endings give the same
 * line.
 */
package com.bravetec.dharma.commons.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.apache.commons.logging.Log;

/**
 * A PrintStream that logs each printed line at the given level.
 */
public class LogPrintStream extends PrintStream {

    public LogPrintStream(Log log, Level level) {
        super(new LineOutputStream(log, level), true);
    }

    private static class LineOutputStream extends OutputStream {
        private final Log log;
        private final Level level;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineOutputStream(Log log, Level level) {
            this.log = log;
            this.level = level;
        }

        public synchronized void write(int b) {
            if (b == '\n') {
                String s = line.toString();
                line.reset();
                int l = level.intValue();
                // Levels map by threshold: SEVERE and above go to error, WARNING to warn, INFO to
                // info, and anything lower, such as FINE, to debug.
                if (l >= Level.SEVERE.intValue())
                    log.error(s);
                else if (l >= Level.WARNING.intValue())
                    log.warn(s);
                else if (l >= Level.INFO.intValue())
                    log.info(s);
                else
                    log.debug(s);
            } else if (b != '\r') {
                line.write(b);
            }
        }
    }
}
