package com.bravetec.dharma.commons.io;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads what CompressedBlockOutputStream wrote, one whole frame at a time and never beyond the
 * frame in use, so a reader that stops at the end of its message leaves the next message on the
 * underlying stream. Returns -1 at the end of the underlying stream; only close() closes it.
 */
public class CompressedBlockInputStream extends FilterInputStream {

    private final DataInputStream data;
    private final Inflater inflater = new Inflater();
    private byte[] buf = new byte[0];
    private int pos;
    private int count;

    public CompressedBlockInputStream(InputStream in) {
        super(in);
        data = new DataInputStream(in);
    }

    public int read() throws IOException {
        return fill() ? buf[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (!fill())
            return -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public long skip(long n) throws IOException {
        if (n <= 0 || !fill())
            return 0;
        int k = (int) Math.min(n, count - pos);
        pos += k;
        return k;
    }

    public int available() {
        return count - pos;
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        inflater.end();
        in.close();
    }

    // reads frames until there is data; false at the end of the underlying stream
    private boolean fill() throws IOException {
        while (pos == count) {
            int length;
            try {
                length = data.readInt();
            } catch (EOFException e) {
                return false;
            }
            byte[] deflated = new byte[data.readInt()];
            data.readFully(deflated);
            if (buf.length < length)
                buf = new byte[length];
            inflater.reset();
            inflater.setInput(deflated);
            pos = 0;
            count = 0;
            try {
                while (count < length) {
                    int n = inflater.inflate(buf, count, length - count);
                    if (n == 0 && (inflater.finished() || inflater.needsInput()))
                        throw new IOException(Dharma.msg("Dharma.io.CompressedBlockInputStream.FrameError"));
                    count += n;
                }
            } catch (DataFormatException e) {
                throw new IOException(e);
            }
        }
        return true;
    }
}
