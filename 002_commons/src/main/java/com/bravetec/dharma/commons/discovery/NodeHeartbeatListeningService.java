package com.bravetec.dharma.commons.discovery;

import com.bravetec.dharma.commons.udp.IContext;
import com.bravetec.dharma.commons.udp.IHandler;
import com.bravetec.dharma.commons.udp.UDPBase;
import com.bravetec.dharma.commons.udp.UDPServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * NodeHeartbeatListeningService is a UDP server that is notified when heartbeat
 * messages are received. The messages are fed to all registered
 * {@link INodeRegistry} objects until one registry confirms that the message
 * was relevant to it.
 *  
 */
public class NodeHeartbeatListeningService
{
    private static final Logger _log = Logger.getLogger(NodeHeartbeatListeningService.class);
    
    private List<INodeRegistry<? extends NodeInfo>> registries = new ArrayList<INodeRegistry<? extends NodeInfo>>();
    private UDPServer heartbeatServ;
    private int port;
    
    /**
     * Creates an empty heartbeat listener.
     * 
     * @see #addNodeRegistry(INodeRegistry)
     */
    public NodeHeartbeatListeningService()
    {
    }
    
    /**
     * Adds the given list of NodeRegistry objects to the list of objects to
     * be notified when heartbeats are received.
     * @param   registries a list of registries to notify of heartbeats.
     */
    public NodeHeartbeatListeningService(List<INodeRegistry<? extends NodeInfo>> registries)
    {
        // A null list leaves the service empty. The entries are copied, so later changes to the
        // caller's list have no effect here.
        if (registries != null)
            this.registries.addAll(registries);
    }
    
    public void addNodeRegistry(INodeRegistry<? extends NodeInfo> registry)
    {
        // Null registries are ignored rather than stored, so the handler loop never meets a null.
        if (null != registry)
            registries.add(registry);
    }
    
    /**
     * Initializes the heartbeat service.   This will allocate any necessary
     * resources, however it does not start listening for UDP messages.
     */
    public void init(int port, boolean multithreaded)
    {
        IHandler handler = new IHandler()
        {
            @Override
            public void messageReceived(Object msg, IContext ctx)
            {
                // Registries are tried in insertion order. The first one to return non-null claims
                // the message, and later registries never see it. An exception from one registry
                // is logged, and the message then goes to the next.
                for (INodeRegistry<? extends NodeInfo> reg : registries)
                {
                    try
                    {
                        if (null != reg.processHeartbeat(msg))
                            break;
                    }
                    catch (Exception ex)
                    {
                        _log.error("a node registry threw an exception while processing a heartbeat", ex);
                    }
                }
            }

            @Override
            public void messageSent(Object msg, IContext ctx)
            {
            }
        };
        
        // init() must run before start() or stop(), because both use heartbeatServ. The text-line
        // codec treats each heartbeat as one line of text.
        heartbeatServ = new UDPServer(handler, false);
        heartbeatServ.init(multithreaded, UDPBase.CodecType.TEXT_LINE);
        heartbeatServ.setReceiveBufferSize(2048);
        // The port is only kept here. Nothing binds to it until start().
        this.port = port;
    }
    
    /**
     * Starts listening for UDP messages containing service identification and
     * status updates.
     */
    public void start() throws IOException
    {
        heartbeatServ.startServer(null, port);
    }
    
    /**
     * Stops the heartbeat service.
     */
    public void stop()
    {
        heartbeatServ.stopServer();
    }
}
