package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for a publish & update synchronization operation.
 */
public class PublishUpdateOptions extends CustomSyncOptions
{
	/**
	 * Creates a PublishUpdateOptions instance with specified source and target
	 * connections and an empty {@link SyncFilter}.
	 */
    public PublishUpdateOptions(Connection source, Connection target)
    {
        // Flags 3 combine bit 1, used by UpdateOptions, and bit 2, used by PublishOptions. Bit 4
        // is clear, so automatic checkin stays on.
        super(source, target, 3, null, new SyncFilter(), null);
    }
    
	/**
	 * Creates a PublishUpdateOptions instance with specified source and target
	 * connections, progress monitor and an empty {@link SyncFilter}.
	 */
    public PublishUpdateOptions(Connection source, Connection target, IProgressMonitor progressMonitor)
    {
        super(source, target, 3, progressMonitor, new SyncFilter(), null);
    }
    
	/**
	 * Creates a PublishUpdateOptions instance with specified source and target
	 * connections and filter.
	 */
    public PublishUpdateOptions(Connection source, Connection target, SyncFilter filter)
    {
        // The filter is stored as passed, and the progress monitor stays null.
        super(source, target, 3, null, filter, null);
    }
}
