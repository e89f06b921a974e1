package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.repo.PersistenceException;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that filters objects during {@link SynchronizationRequest} processing.
 */
public class SyncFilter
{
    /**
     * The lists are final but mutable, and the getters return them directly. Callers change the
     * filter by editing these lists.
     */
    private final List<String> excludePaths;
	private final List<String> includePaths;
    private final List<String> excludeClasses;
	/**
	 * References are excluded by default, while recursion is on until a setter changes either one.
	 */
	private boolean includeReferences;
	private boolean recurse = true;
	/**
	 * Null until setSyncRequest is called from within this package.
	 */
	private SynchronizationRequest syncRequest;
	
	/**
	 * Creates a SyncFilter instance with empty lists of included paths, excluded paths and excluded classes.
	 */
    public SyncFilter()
    {
        this.excludePaths = new ArrayList<String>();
        this.includePaths = new ArrayList<String>();
        this.excludeClasses = new ArrayList<String>();
    }
    
	/**
	 * Creates a SyncFilter instance with specified paths and classes to include and exclude.
	 * 
	 * @param includePaths the list of paths which should included in synchronizations.
	 * @param excludePaths the list of paths which should be excluded from synchronizations.
	 * @param excludeClasses the list of classes which should be excluded from synchronizations.
	 */
    public SyncFilter(List<String> includePaths, List<String> excludePaths, List<String> excludeClasses)
    {
        // Copies the given lists into fresh ones, so later changes to the arguments do not affect
        // this filter. A null list makes addAll throw NullPointerException.
        this();
        this.excludePaths.addAll(excludePaths);
        this.includePaths.addAll(includePaths);
        this.excludeClasses.addAll(excludeClasses);
    }
    
	/**
	 * Returns the full paths of excluded objects in synchronization.
	 * 
	 * @return the full paths of excluded objects in synchronization.
	 */
    public List<String> getExcludePaths()
    {
    	return excludePaths;
    }
    
    /**
     * Returns the full paths of included objects in synchronization.
     * 
     * @return the full paths of included objects in synchronization.
     */
    public List<String> getIncludePaths()
    {
    	return includePaths;
    }
    
	/**
	 * Returns the names of excluded classes in synchronization.
	 * 
	 * @return the names of excluded classes in synchronization.
	 */
    public List<String> getExcludeClasses()
    {
    	return excludeClasses;
    }
    
	/**
	 * Sets whether references should be synchronized.
	 * 
	 * @param includeReferences a boolean indicating whether references should
	 *            be synchronized.
	 */
	public void setIncludeReferences(boolean includeReferences)
	{
		this.includeReferences = includeReferences;
	}
	
	/**
	 * Whether - or not - references should be synchronized.
	 * 
	 * @return true if references should be synchronized, false otherwise.
	 */
	public boolean getIncludeReferences()
	{
		return includeReferences;
	}
	/**
	 * Sets whether descendants should be recursed.
	 * 
	 * @param recurse a boolean indicating whether descendants should be recursed.
	 */
	public void setRecurse(boolean recurse)
	{
		this.recurse = recurse;
	}
	
	/**
	 * Whether - or not - descendants should be recursed.
	 * 
	 * @return true if descendants should be recursed, false otherwise.
	 */
	public boolean getRecurse()
	{
		return recurse;
	}
	
	/**
	 * <b>EXPERT:</b> Adjust diffs after processing normal filters.
	 * 
	 * @param syncRequest the sync request
	 * @param diffs the diffs to process
	 * @param committing whether or not the diffs are being committed
	 * @throws PersistenceException
	 */
	protected void adjustDiffs(SynchronizationRequest syncRequest, List<Diff> diffs, boolean committing) throws PersistenceException
	{
	}
	
	/**
	 * <b>EXPERT:</b> Returns the SynchronizationRequest.
	 * 
	 * @return the synchronization request
	 */
	protected SynchronizationRequest getSyncRequest()
	{
		return syncRequest;
	}
	
	/**
	 * <b>EXPERT:</b> Sets the SynchronizationRequest.
	 * 
	 * @param syncRequest the synchronization request.		
	 */
	void setSyncRequest(SynchronizationRequest syncRequest)
	{
		// Package-private, so only code in this package can attach the request.
		this.syncRequest = syncRequest;		
	}
}
