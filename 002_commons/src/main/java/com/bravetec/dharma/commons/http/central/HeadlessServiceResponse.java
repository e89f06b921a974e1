package com.bravetec.dharma.commons.http.central;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Base for responses sent as plain text, where each subclass defines the text through toString.
 */
public abstract class HeadlessServiceResponse {

	/**
	 * Writes the string form of this response to the given stream.
	 * 
	 * @param os
	 * @throws IOException
	 */
	public void write(final OutputStream os) throws IOException {
		
		if (os == null) {
			throw new IllegalArgumentException(Dharma.msg("Dharma.http.central.HeadlessServiceResponse.NullOutputStreamError"));
		}
		
		// This uses the platform default charset. It flushes but never closes, so the caller keeps
		// ownership of the stream.
		OutputStreamWriter osw = new OutputStreamWriter(os);
		osw.write(toString());
		osw.flush();
		
	}

}
