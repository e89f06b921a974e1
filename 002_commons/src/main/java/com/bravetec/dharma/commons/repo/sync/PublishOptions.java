package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for a publish synchronization operation.
 */
public class PublishOptions extends CustomSyncOptions
{
	/**
	 * Creates publish options with specified source and target connections and
	 * an empty {@link SyncFilter}.
	 */
    public PublishOptions(Connection source, Connection target)
    {
        // Same flags as CheckinOptions, but the base defaults still apply: sealed objects are
        // synced, caches are cleared and the target is locked on commit. No listener is ever set.
        super(source, target, 2, null, new SyncFilter(), null);
    }
    
	/**
	 * Creates publish options with specified source, target connections and
	 * filter.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param filter specifies filter conditions on the types which can be
	 *            synchronized.
	 */
    public PublishOptions(Connection source, Connection target, SyncFilter filter)
    {
        // The filter is stored as passed, even if it is null.
        super(source, target, 2, null, filter, null);
    }
    
	/**
	 * Creates publish options with specified source, target connections and
	 * filter.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param filter specifies filter conditions on the types which can be
	 *            synchronized.
	 */
    public PublishOptions(Connection source, Connection target, SyncFilter filter, IProgressMonitor progressMonitor)
    {
        // This constructor takes filter then monitor. The superclass takes monitor then filter.
        super(source, target, 2, progressMonitor, filter, null);
    }
    
	
	/**
	 * Creates publish options with specified source and target connections and
	 * an empty {@link SyncFilter}.
	 */
    public PublishOptions(Connection source, Connection target, IProgressMonitor progressMonitor)
    {
        super(source, target, 2, progressMonitor, new SyncFilter(), null);
    }
}
