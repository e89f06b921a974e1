/*
 * An HTTP service that exposes the next link it forwards requests to.
 */
package com.bravetec.dharma.commons.http;

public interface IChainedHttpService extends IHttpService {
	
	IChainedHttpService getNext();

}
