package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.util.Dharma;

/**
 * Specifies configuration options for a synchronization operation.
 */
public abstract class SyncOptions
{
    /**
     * Returns the sync flags.
     * 
	 * @return the sync flags
     */
    protected abstract int getSyncFlags();
    
    
    /**
     * Returns the source connection for the synchronization request.
     * 
     * @return the source connection for the synchronization request
     */
    protected abstract Connection getSource();
    
    
    /**
     * Returns the target connection for the synchronization request.
     * 
     * @return the target connection for the synchronization request
     */
    protected abstract Connection getTarget();
    
    /**
     * Returns the progress monitor for the synchronization request.
     * 
     * @return the progress monitor for the synchronization request
     */
    protected abstract IProgressMonitor getProgressMonitor();
    
    /**
     * Returns the SyncFilter used by the sync request.
     * 
     * @return the SyncFilter used by the sync request
     */
    public abstract SyncFilter getFilter();
    
    /**
     * Returns the sync listener for this request.
     * 
     * @return the sync listener
     */
    protected abstract SyncListener getSyncListener();
    
    
    /**
     * Returns whether local caches are cleared before the sync is performed.
     * 
     * @return a boolean that specifies whether local caches are cleared before the sync is performed.
     */
    protected boolean getClearCaches() 
    {
    	// Defaults to true. CheckinOptions, AbandonOptions and CheckoutOptions override it to
    	// return false.
    	return true;
    }
    
    /**
     * Returns whether the target should be locked on commit.
     * 
     * @return a boolean indicating whether the target should be locked on commit.
     */
    boolean getLockTargetOnCommit()
    {
    	// Package-private, so only classes in this package can override it. Defaults to locking;
    	// the checkin, abandon and checkout options turn it off.
    	return true;
    }
    
    /**
     * Returns whether objects in the source should be automatically checked out.
     * 
     * @return a boolean indicating whether objects in the source should be automatically checked out.
     */
    public boolean shouldAutoCheckout()
    {
        // AbandonOptions is the only subclass here that returns false.
        return true;
    }
    
    /**
     * Returns whether objects in the target should be automatically checked in.
     * 
     * @return a boolean indicating whether objects in the source should be automatically checked in.
     */
    public boolean shouldAutoCheckin() 
    {
        // flag bit 4 disables automatic checkin
        if ((getSyncFlags() & 4) != 0)
            return false;
        
        // For example, flags 6 give 6 & 4 = 4 and return false above. Flags 1, 2 or 3 give 0 and
        // reach this line. AbandonOptions overrides the method and skips this check.
        return true;
    }
    
    /**
     * Returns whether objects in the target should override previous checkouts.
     * 
     * @return a boolean indicating whether objects in the target should override previous checkouts.
     */
    public boolean shouldOverrideCheckout()
    {
        // Fixed at false, and none of the option classes here override it.
        return false;
    }
    
    /**
     * Returns whether objects in the target should override seal status.
     * 
     * @return a boolean indicating whether objects in the target should override seal status.
     */
    public boolean shouldSyncSealed()
    {
    	return syncSealed;
    }
    
    /**
     * Sets whether objects in the target should override seal status.
     * 
     * @param syncSealed a boolean indicating whether objects in the target should override seal status.
     */
    public void setSyncSealed(boolean syncSealed)
    {
    	this.syncSealed = syncSealed;
    	
    }
    /**
     * Defaults to true. CheckinOptions and AbandonOptions clear it in their constructors, and
     * setSyncSealed can still change it afterwards.
     */
    private boolean syncSealed = true;
    
	/**
	 * All four snapshot switches stay false until a setter turns them on.
	 */
	private boolean createPreSnapshotOnSource;
	
	private boolean createPostSnapshotOnSource;
	
	private boolean createPreSnapshotOnTarget;
	
	private boolean createPostSnapshotOnTarget;
	
	/**
	 * Resolved through Dharma.msg when the options object is created. setSnapshotName replaces it
	 * without a null check.
	 */
	private String snapshotName = Dharma.msg("Dharma.repo.sync.SynchronizationRequest.default_snapshot_name");
	
	public boolean getCreatePreSnapshotOnSource()
	{
		return createPreSnapshotOnSource;
	}

	public void setCreatePreSnapshotOnSource(boolean createPreSnapshotOnSource)
	{
		this.createPreSnapshotOnSource = createPreSnapshotOnSource;
	}

	public boolean getCreatePostSnapshotOnSource()
	{
		return createPostSnapshotOnSource;
	}

	public void setCreatePostSnapshotOnSource(boolean createPostSnapshotOnSource)
	{
		this.createPostSnapshotOnSource = createPostSnapshotOnSource;
	}

	public boolean getCreatePreSnapshotOnTarget()
	{
		return createPreSnapshotOnTarget;
	}

	public void setCreatePreSnapshotOnTarget(boolean createPreSnapshotOnTarget)
	{
		this.createPreSnapshotOnTarget = createPreSnapshotOnTarget;
	}

	public boolean getCreatePostSnapshotOnTarget()
	{
		return createPostSnapshotOnTarget;
	}

	public void setCreatePostSnapshotOnTarget(boolean createPostSnapshotOnTarget)
	{
		this.createPostSnapshotOnTarget = createPostSnapshotOnTarget;
	}
	
	public void setSnapshotName(String snapshotName)
	{
		this.snapshotName = snapshotName;
	}
	
	public String getSnapshotName()
	{
		return snapshotName;
	}
}
