package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for an update synchronization operation.
 */
public class UpdateOptions extends CustomSyncOptions 
{
	/**
	 * Creates UpdateOptions instance with specified source and target
	 * connections and an empty {@link SyncFilter}.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 */
    public UpdateOptions(Connection source, Connection target)
    {
        // Every constructor passes flags 1 and a null listener. Bit 4 is clear, so automatic
        // checkin stays on.
        super(source, target, 1, null, new SyncFilter(), null);
    }
    
	/**
	 * Creates UpdateOptions instance.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param profile specifies filter conditions on the types which can be
	 *            synchronized.
	 * @param progressMonitor the progress monitor for the synchronization
	 *            request.
	 */
    public UpdateOptions(Connection source, Connection target, SyncFilter profile, IProgressMonitor progressMonitor)
    {
        // Takes filter then monitor, the reverse of the overload that takes monitor then filter.
        // The filter is stored as passed, even if it is null.
        super(source, target, 1, progressMonitor, profile, null);
    }
    
	/**
	 * Creates UpdateOptions instance.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param progressMonitor the progress monitor for the synchronization
	 *            request.
	 */
    public UpdateOptions(Connection source, Connection target, IProgressMonitor progressMonitor)
    {
        // Each instance gets a fresh empty filter, so options built this way never share a filter.
        super(source, target, 1, progressMonitor, new SyncFilter(), null);
    }
    
	/**
	 * Creates UpdateOptions instance.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param progressMonitor the progress monitor for the synchronization
	 *            request.
	 * @param filter specifies filter conditions on the types which can be
	 *            synchronized.
	 */
    public UpdateOptions(Connection source, Connection target, IProgressMonitor progressMonitor, SyncFilter filter)
    {
        // Gives the same result as the profile-first overload with the arguments swapped.
        super(source, target, 1, progressMonitor, filter, null);
    }
}
