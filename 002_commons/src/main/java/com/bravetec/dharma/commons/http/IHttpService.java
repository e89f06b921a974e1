package com.bravetec.dharma.commons.http;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An http service processes servlet requests. Services may be chained together,
 * each doing some processing on a request before turning it over to the
 * subsequent link in the chain.
 * 
 *
 */
public interface IHttpService {
	
	/**
	 * Initialize the service.
	 * 
	 * @throws ServletException
	 */
	void init() throws ServletException;
	
	/**
	 * Destroy the service.
	 * 
	 */
	void destroy();
	
	/**
	 * Process a request.
	 * 
	 * @param servletRequest servlet request
	 * @param servletResponse servlet response
	 * @param servletContext servlet context
	 * @return <code>true</code> if the service indicates that further processing of
	 *         the request shall not be done; <code>false</code> otherwise to indicate
	 *         that this request shall be passed on down the chain 
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	boolean service(HttpServletRequest servletRequest, 
			        HttpServletResponse servletResponse,
			        final ServletContext servletContext) 
	throws ServletException, IOException;

}
