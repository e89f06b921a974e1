package com.bravetec.dharma.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Writes the data as deflated frames of at most blockSize bytes: a header (length, deflated
 * length) and the deflated bytes. flush() sends the pending bytes as a frame, so a message ends
 * on a frame boundary and the next one may follow on the same stream.
 */
public class CompressedBlockOutputStream extends FilterOutputStream {

    private final DataOutputStream data;
    private final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
    private final byte[] buf;
    private int count;

    public CompressedBlockOutputStream(OutputStream out, int blockSize) {
        super(out);
        data = new DataOutputStream(out);
        buf = new byte[blockSize];
    }

    public void write(int b) throws IOException {
        if (count == buf.length)
            writeFrame();
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (count == buf.length)
                writeFrame();
            int n = Math.min(len, buf.length - count);
            System.arraycopy(b, off, buf, count, n);
            count += n;
            off += n;
            len -= n;
        }
    }

    public void flush() throws IOException {
        if (count > 0)
            writeFrame();
        out.flush();
    }

    public void close() throws IOException {
        try {
            flush();
        } finally {
            deflater.end();
            out.close();
        }
    }

    private void writeFrame() throws IOException {
        deflater.reset();
        deflater.setInput(buf, 0, count);
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream(count / 2 + 64);
        byte[] chunk = new byte[4096];
        while (!deflater.finished())
            deflated.write(chunk, 0, deflater.deflate(chunk));
        data.writeInt(count);
        data.writeInt(deflated.size());
        deflated.writeTo(out);
        count = 0;
    }
}
