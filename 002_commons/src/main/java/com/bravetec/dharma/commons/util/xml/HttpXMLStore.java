/*
 * Wraps raw streams in zlib compression: reads inflate, and writes deflate at the fastest level
 * with an 8192-byte buffer.
 */
package com.bravetec.dharma.commons.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The server side of the zlib streams that HttpRepoConnection sends and reads XML documents with.
 */
public class HttpXMLStore {

    public static InputStream getInputStream(InputStream is) {
        return new InflaterInputStream(is);
    }

    public static OutputStream getOutputStream(OutputStream os) {
        return new DeflaterOutputStream(os, new Deflater(Deflater.BEST_SPEED), 8192) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // The Deflater is supplied here, so closing the stream does not end it;
                    // finally frees its native memory even when close throws.
                    def.end();
                }
            }
        };
    }
}
