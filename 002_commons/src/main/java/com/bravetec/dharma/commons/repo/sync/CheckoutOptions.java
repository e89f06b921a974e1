package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * Specifies configuration options for a checkout synchronization operation.
 */
public class CheckoutOptions extends UpdateOptions 
{
	/**
	 * Creates checkout options.
	 * 
	 * @param source the source connection for the checkout synchronization request.
	 * @param target the target connection for the checkout synchronization request.
	 */
    public CheckoutOptions(Connection source, Connection target) 
    {
        // Flags 1 and a null listener come from UpdateOptions in every constructor here.
        super(source, target);
    }
    
	/**
	 * Creates checkout options.
	 * 
	 * @param source the source connection for the checkout synchronization
	 *            request.
	 * @param target the target connection for the checkout synchronization
	 *            request.
	 * @param filter specifies filter conditions on the types which can be
	 *            synchronized.
	 * @param progressMonitor the progress monitor for the checkout
	 *            synchronization request.
	 */
    public CheckoutOptions(Connection source, Connection target, SyncFilter filter, IProgressMonitor progressMonitor)
    {
        // The two four-argument constructors take the monitor and filter in opposite orders. Both
        // reach the same state.
        super(source, target, filter, progressMonitor);
    }
    
	/**
	 * Creates checkout options.
	 * 
	 * @param source the source connection for the checkout synchronization
	 *            request.
	 * @param target the target connection for the checkout synchronization
	 *            request.
	 * @param progressMonitor the progress monitor for the checkout
	 *            synchronization request.
	 */
    public CheckoutOptions(Connection source, Connection target, IProgressMonitor progressMonitor)
    {
        // The filter is a new, empty SyncFilter.
        super(source, target, progressMonitor);
    }
    
   /**
    * Creates checkout options.
    * 
    * @param source the source connection for the checkout synchronization
    *            request.
    * @param target the target connection for the checkout synchronization
    *            request.
    * @param progressMonitor the progress monitor for the checkout
    *            synchronization request.
    * @param filter specifies filter conditions on the types which can be
    *            synchronized.
    */
    public CheckoutOptions(Connection source, Connection target, IProgressMonitor progressMonitor, SyncFilter filter)
    {
        super(source, target, progressMonitor, filter);
    }
    
    /**
     * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#getClearCaches()
     */
	@Override
	protected boolean getClearCaches()
    {
        // Unlike SyncOptions, caches are not cleared and the target is not locked on commit.
        // Automatic checkout and checkin keep the base defaults.
        return false;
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
