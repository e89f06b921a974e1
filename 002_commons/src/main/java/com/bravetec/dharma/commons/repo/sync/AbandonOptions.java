/*
 * Configures an abandon sync by reusing the checkin setup (flags 2, sealed sync off, the given
 * filter, monitor and listener) and overriding its answers: source objects are not checked out
 * automatically, checkin is always automatic, caches are kept and the target is not locked on
 * commit.
 */
package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for an abandon synchronization operation.
 */
public class AbandonOptions extends CheckinOptions 
{
    public AbandonOptions(Connection source, Connection target, SyncFilter filter, IProgressMonitor progressMonitor, SyncListener syncListener)
    {
        super(source, target, filter, progressMonitor, syncListener);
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
        // CheckinOptions returns true here, so this is the one answer that changes.
        return false;
    }
    
    /**
     * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#shouldAutoCheckin()
     */
    @Override
	public boolean shouldAutoCheckin()
    {
        // Ignores the flags, so bit 4 can never turn checkin off here.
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
