/*
 * Content held at a store path, readable and writable as byte streams.
 */
package com.bravetec.dharma.commons.repo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StoreObject {

	String getPath();
	
	InputStream getInputStream() throws IOException;
	
	OutputStream getOutputStream() throws IOException;

}
