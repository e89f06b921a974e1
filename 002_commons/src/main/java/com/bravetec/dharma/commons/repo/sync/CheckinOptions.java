/*
 * Configures a checkin sync: passes source, target, filter, monitor and listener to
 * CustomSyncOptions with flags fixed at 2, turns off sealed syncing, and overrides the base
 * defaults so caches are kept and the target is not locked on commit.
 */
package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for a checkin synchronization operation.
 */
public class CheckinOptions extends CustomSyncOptions 
{
    /**
     * Creates checkin options.
     */
    public CheckinOptions(Connection source, Connection target, SyncFilter filter, IProgressMonitor progressMonitor, SyncListener syncListener) 
    {
        // Bit 4 is clear in 2 (2 & 4 = 0), so the inherited shouldAutoCheckin returns true.
        super(source, target, 2, progressMonitor, filter, syncListener);
        setSyncSealed(false);
    }
    
    /**
     * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#getClearCaches()
     */
    @Override
	protected boolean getClearCaches() 
    {
        return false;
    }
    
    /**
     * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#shouldAutoCheckout()
     */
    @Override
	public boolean shouldAutoCheckout() 
    {
        return true;
    }

    /**
     * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#getLockTargetOnCommit()
     */
    @Override
	boolean getLockTargetOnCommit() 
    {
        return false;
    }
}
