package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for an import synchronization operation.
 */
public class ImportOptions extends CustomSyncOptions
{
	/**
	 * Creates import options with specified source and target connections and an empty {@link SyncFilter}.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 */
    public ImportOptions(Connection source, Connection target)
    {
        // Flags 6 include bit 4 (6 & 4 = 4), so shouldAutoCheckin returns false for imports. The
        // listener is always null.
        super(source, target, 6, null, new SyncFilter(), null);
    }
    
	/**
	 * Creates import options with specified source and target connections and
	 * an empty {@link SyncFilter}.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param progressMonitor the progress monitor for the synchronization
	 *            request.
	 */
    public ImportOptions(Connection source, Connection target, IProgressMonitor progressMonitor)
    {
        // Same flags and a fresh empty filter. Only the monitor is added.
        super(source, target, 6, progressMonitor, new SyncFilter(), null);
    }
}
