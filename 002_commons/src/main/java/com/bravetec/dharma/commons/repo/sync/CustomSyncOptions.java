package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.Connection;

/**
 * A class that specifies all possible configuration options for a
 * synchronization operation.
 * 
 */
public class CustomSyncOptions extends SyncOptions {
	private Connection source;
	private Connection target;

	private int syncFlags;

	private IProgressMonitor progressMonitor;

	/**
	 * Returned by getFilter even though the field has a different name.
	 */
	private SyncFilter profile;

	private SyncListener syncListener;

	/**
	 * Creates a CustomSyncOptions instance.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param syncFlags the synchronization flags.
	 */
	public CustomSyncOptions(Connection source, Connection target, int syncFlags) {
		// This form creates an empty filter and leaves the progress monitor and listener null.
		this.source = source;
		this.target = target;
		this.syncFlags = syncFlags;
		this.profile = new SyncFilter();
	}

	/**
	 * Creates a CustomSyncOptions instance.
	 * 
	 * @param source the source connection for the synchronization request.
	 * @param target the target connection for the synchronization request.
	 * @param syncFlags the synchronization flags.
	 * @param progressMonitor the progress monitor for the synchronization
	 *            request.
	 * @param profile specifies filter conditions on the types which can be
	 *            synchronized.
	 * @param syncListener the listener.
	 */
	public CustomSyncOptions(Connection source, Connection target, int syncFlags,
			IProgressMonitor progressMonitor, SyncFilter profile,
			SyncListener syncListener) {
		this.source = source;
		this.target = target;
		this.syncFlags = syncFlags;
		this.progressMonitor = progressMonitor;
		// Stored by reference with no null check. getFilter can return null, and later changes to
		// the caller's filter show up here.
		this.profile = profile;
		this.syncListener = syncListener;
	}

	@Override
	protected IProgressMonitor getProgressMonitor() {
		// May be null. The three-argument constructor and several subclasses never set it.
		return progressMonitor;
	}

	@Override
	protected Connection getSource() {
		return source;
	}

	@Override
	protected int getSyncFlags() {
		return syncFlags;
	}

	@Override
	protected Connection getTarget() {
		return target;
	}

	/**
	 * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#getFilter()
	 */
	@Override
	public SyncFilter getFilter() {
		return profile;
	}

	/**
	 * @see com.bravetec.dharma.commons.repo.sync.SyncOptions#getSyncListener()
	 */
	@Override
	protected SyncListener getSyncListener() {
		// Null for every subclass here except CheckinOptions and AbandonOptions.
		return syncListener;
	}
}
