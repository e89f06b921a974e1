package com.bravetec.dharma.commons.discovery;

import com.bravetec.dharma.commons.udp.IContext;
import com.bravetec.dharma.commons.udp.IHandler;
import com.bravetec.dharma.commons.udp.UDPBase;
import com.bravetec.dharma.commons.udp.UDPClient;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * NodeHeartbeatService is responsible for transmitting a message via UDP to registered
 * {@link NodeHeartbeatListeningService}(s) at a configurable interval.
 *  
 */
public class NodeHeartbeatService<T extends NodeInfo>
{
    protected final Log logger = LogFactory.getLog(getClass());
    
    protected List<Pair<String, Integer>> destinations;
    protected int interval;
    protected List<UDPClient> clients;
    protected ScheduledThreadPoolExecutor executor;
    protected T info;
    
    /**
     * Creates a new node heartbeat service with the given destinations, message
     * interval, and NodeInfo object that identifies this particular service.
     * 
     * @param   destinations    a list of pairs of String and Integers that identify
     *                          the target machine names and UDP port numbers.
     * @param   interval        the number of seconds between heartbeat
     *                          messages.
     * @param   info            the NodeInfo object that identifies this
     *                          particular service.
     * @param   logAllMessages  true if all messages should be written to the
     *                          log immediately after sending.
     */
    public NodeHeartbeatService(List<Pair<String, Integer>> destinations,
                                int interval, T info, boolean logAllMessages)
    {
        if (destinations == null || destinations.isEmpty())
            throw new IllegalArgumentException(Dharma.msg("Dharma.discovery.NodeHeartbeatService.NoDestinationError"));
        if (null == info)
            throw new IllegalArgumentException(Dharma.msg("Dharma.discovery.NodeHeartbeatService.NullNodeInfoError"));
        
        // The list is kept by reference. Clients are matched to destinations by position, so the
        // list must not change size after construction.
        this.destinations = destinations;
        this.interval = interval;
        this.info = info;
        
        clients = new ArrayList<UDPClient>(destinations.size());
        
        // Copy to a final local so the anonymous handler can capture it.
        final boolean logMsg = logAllMessages;
        IHandler handler = new IHandler()
        {
            @Override
            public void messageReceived(Object msg, IContext ctx)
            {
            }

            @Override
            public void messageSent(Object msg, IContext ctx)
            {
                if (logMsg)
                    logger.info("sent heartbeat message: " + msg);
            }
        };
        
        // Create one client per destination, in the same order, for start() to pair them by index.
        for (int i = 0; i < destinations.size(); i++)
        {
            UDPClient client = new UDPClient(handler, false);
            client.init(false, UDPBase.CodecType.TEXT_LINE);
            clients.add(client);
        }
        
        // A single thread sends all heartbeats. Rejected tasks, such as a start() after stop(),
        // are only logged.
        executor = new ScheduledThreadPoolExecutor(1, new RejectedExecutionHandler()
        {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
            {
                logger.error("failed to send heartbeat");
            }
        });
    }

    
    /**
     * Starts to transmit the node info object to the provided destinations.
     */
    public void start()
    {
        int count = 0;
        for (Pair<String, Integer> addrInfo : destinations)
        {
            UDPClient client = clients.get(count++);
            // A destination that fails to start is logged and skipped, and the remaining
            // destinations still start.
            try
            {
                client.startClient(addrInfo.getFirst(), addrInfo.getSecond());
            }
            catch (Exception ex)
            {
                logger.error("could not start UDP connection to " + addrInfo.getFirst() + ":" + addrInfo.getSecond(),
                             ex);
            }
        }
        
        // The first heartbeat goes out 20 seconds after start(), then one every interval seconds.
        // For example, interval 30 sends at 20s, 50s, 80s and so on. An interval of zero or less
        // makes scheduleAtFixedRate throw IllegalArgumentException.
        executor.scheduleAtFixedRate(new Runnable()
        {
           @Override
           public void run()
           {
               // Every client is written to, including any whose startClient failed.
               for (UDPClient client : clients)
                   client.writeMessage(info, null);
           } 
        }, 20, interval, TimeUnit.SECONDS);
    }
    
    /**
     * Stops transmission of heartbeat messages.
     */
    public void stop()
    {
        // shutdownNow interrupts a send in progress. The executor cannot be reused, so a later
        // start() is rejected.
        executor.shutdownNow();
        for (UDPClient client : clients)
            client.stopClient();
    }
}
