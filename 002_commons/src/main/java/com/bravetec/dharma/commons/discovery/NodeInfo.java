package com.bravetec.dharma.commons.discovery;

import com.bravetec.dharma.commons.http.axis.ProxyInformation;
import com.bravetec.dharma.commons.util.Dharma;

import java.net.URL;

/**
 * NodeInfo describes a node on the network. In some cases, it may provide
 * additional data on that node, such as proxy information.
 *  
 */
public abstract class NodeInfo
{  
    /**
     * Never null and fixed after construction, as the constructor enforces.
     */
    protected final URL url;
    /**
     * Null means the node has no protocol-specific context.
     */
    protected ProxyInformation messageContext = null;
    
    /**
     * Creates a new NodeInfo object identifying an node at the given URL.
     * @param url   the node's url
     *
     * @throws  IllegalArgumentException if url is null.
     */
    public NodeInfo(URL url)
    {
        if (null == url)
            throw new IllegalArgumentException(Dharma.msg("Dharma.discovery.NodeInfo.NullURLError"));
        
        this.url = url;
    }
    
    /**
     * The context may be null. The null-url check still applies through this(url).
     */
    public NodeInfo(URL url, ProxyInformation context)
    {
        this(url);
        messageContext = context;
    }
    
    /**
     * Returns the human-readable name of this node.
     * 
     * @return the human-readable name of this node.
     */
    abstract public String getName();
    
    /**
     * Returns the node's endpoint.
     * @return  the url identifying the network endpoint of the service.
     */
    public URL getUrl()
    {
        return url;
    }
    
    /**
     * Returns the node's protocol-specific message context, or null if
     * not applicable.
     * @return  the message context of type {@link ProxyInformation},
     *          if applicable.
     */
    public ProxyInformation getMessageContext()
    {
        return messageContext;
    }
    
    /**
     * Sets the message context.  This will replace any previous context
     * data that may have existed.
     * @param messageContext the context to assign to this service.
     */
    public void setMessageContext(ProxyInformation messageContext)
    {
        // Passing null clears the context.
        this.messageContext = messageContext;
    }
}
