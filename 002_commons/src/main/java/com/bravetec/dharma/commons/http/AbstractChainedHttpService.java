/*
 * Base for a singly linked chain of HTTP services: each link runs its own doService and, unless
 * that claims the request, hands the request to the next link. The init and destroy lifecycle
 * calls pass down the chain, and a helper writes a Java-serialized object as the response body.
 */
package com.bravetec.dharma.commons.http;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractChainedHttpService implements IChainedHttpService {

	private IChainedHttpService nextServ = null;
	
	public IChainedHttpService getNext() {
		return nextServ;
	}

	public void setNext(IChainedHttpService next) {
		nextServ=next;
	}

	public void init() throws ServletException {
		if(null != nextServ) {
			nextServ.init();
		}
	}

	public void destroy() {
		if(null != nextServ) {
			nextServ.destroy();
		}
	}

	protected abstract boolean doService(
			HttpServletRequest request, 
			HttpServletResponse response,
			final ServletContext servletContext)
	throws ServletException, IOException;
	
	
	public boolean service(
			HttpServletRequest request, 
			HttpServletResponse response,
			final ServletContext servletContext)
		throws ServletException, IOException {
		
		// A true result from doService stops the chain; the end of the chain also reports true, so
		// the request counts as handled.
		if(doService(request, response, servletContext)) {
			return true;
		}
		IChainedHttpService next = getNext();
		if(null == next) {
			return true;
		}
		return next.service(request, response, servletContext);
	}

	protected void writeResponseObject(HttpServletResponse response, Object obj, int code)
			throws IOException {
		response.setStatus(code);
		response.setContentType("application/java-serialization");
		ServletOutputStream stream = response.getOutputStream();
		ObjectOutputStream oos = null;
		try {
		    // The wrapper stops the object stream's close from closing the servlet output stream,
		    // which is only flushed.
		    oos = new ObjectOutputStream(new NoCloseOutputStreamWrapper(stream));
		    oos.writeObject(obj);
		    // reset clears the stream's table of already written objects once the object has been
		    // sent.
		    oos.reset();
		} finally {
			Dharma.close(oos);
		}
	}

	
	/**
	 * Override to avoid close() cascades in e.g. <code>ObjectOutputStream</code>
	 */
	private static final class NoCloseOutputStreamWrapper extends FilterOutputStream {
		public NoCloseOutputStreamWrapper(OutputStream out) {
			super(out);
		}
		@Override
		public void close() throws IOException {
			flush();
		}
		
	}		
	

}
