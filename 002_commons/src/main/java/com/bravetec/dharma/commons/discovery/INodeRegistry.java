package com.bravetec.dharma.commons.discovery;

import com.bravetec.dharma.commons.http.axis.ProxyInformation;
import com.bravetec.dharma.commons.util.event.EventSink;

import java.net.URL;
import java.util.Collection;

/**
 * INodeRegistry is an interface for types that register network nodes,
 * presumably Dharma services.  It should track changes in the available
 * status of nodes as new nodes register and existing nodes unregister.
 *  
 */
public interface INodeRegistry<T extends NodeInfo>
{
    /**
     * Registers a node.
     * @param   url             the node's URL.
     * @param   scheduleTimeout true if the method should additionally place
     *                          a timeout in a {@link java.util.concurrent.ScheduledExecutorService}
     *                          to ensure removal if heartbeats do not occur
     *                          within the configured period, or false if it
     *                          should not.
     * @return  an object describing the registered node.
     */
    T registerNode(URL url, boolean scheduleTimeout);
    
    /**
     * Registers a node.
     * @param   url             the node's URL.
     * @param   scheduleTimeout true if the method should additionally place
     *                          a timeout in a {@link java.util.concurrent.ScheduledExecutorService}
     *                          to ensure removal if heartbeats do not occur
     *                          within the configured period, or false if it
     *                          should not.
     * @param   messageContext  the message context to register with the Node.
     * @return  an object describing the registered node.
     */
    T registerNode(URL url, boolean scheduleTimeout,
                   ProxyInformation messageContext);
    
    /**
     * Unregisters and reports as unavailable the specified node.
     * @param   node    the node object to unregister.
     * @return  if found node is found to unregister, it is returned.  Otherwise,
     *          null is returned.
     */
    T unregisterNode(T node);
    
    /**
     * Returns all nodes that are currently registered and reported as available
     * in this registry.
     * @return  nodes registered and considered to be available.
     */
    Collection<T> getRegisteredNodes();
    
    /**
     * Returns the node info identified by the provided URL, or null if not
     * found.
     * @param   url the url to lookup in this node registry.
     */
    T getNodeInfo(URL url);
    
    /**
     * Processes a registry's heartbeat.  Hearbeats generally reset the timeout
     * counter.
     * @param node  object containing information about the node that is sending
     *              the heartbeat.
     * @return  the new NodeInfo available after processing the given information.
     */
    T processHeartbeat(Object node);
    
    /**
     * Returns the event sink this registry will use to broadcast node status
     * events.
     * @return  the event sink the node registry uses to broadcast events.
     */
    EventSink getEventSink();
}
