package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.PersistenceException;

/**
 * A listener interface for synchronization operations.
 */
public interface SyncListener
{
    /**
     * Notification that a synchronization is occurring.
     * 
     * @param sync the sync whose synchronization is being confirmed
     * @return <code>true</code> if the synchronization should continue, <code>false</code> otherwise
     */
    boolean confirmCommit(SynchronizationRequest sync);
    
    /**
     * Notification that a change is about to be deleted from the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param source the source connection
     * @param target the target connection
     * @param object the object that should be deleted
     * @param temp whether or not this is part of a temporary deletion from the target
     * @throws PersistenceException
     */
    void notifyPreDelete(SynchronizationRequest sync, int index, Change change, Connection source, Connection target, IDharmaObject object, boolean temp) throws PersistenceException;
    
    /**
     * Notification that a change has been deleted from the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param object the object that has been deleted
     * @param temp whether or not this is part of a temporary deletion from the target
     */
    void notifyDelete(SynchronizationRequest sync, int index, Change change, IDharmaObject object, boolean temp);
    
    /**
     * Notification that a change is about to be added to the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param source the source connection
     * @param target the target connection
     * @param object the object that should added
     * @throws PersistenceException
     */
    void notifyPreAdd(SynchronizationRequest sync, int index, Change change, Connection source, Connection target, IDharmaObject object) throws PersistenceException;
    
    /**
     * Notification that a change has been added to the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param object the object that has been added
     */
    void notifyAdd(SynchronizationRequest sync, int index, Change change, IDharmaObject object);
    
    /**
     * Notification that a change is about to be updated on the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param source the source connection
     * @param target the target connection
     * @param object the object in the source that should be used to update the same object on the target
     * @throws PersistenceException
     */
    void notifyPreModify(SynchronizationRequest sync, int index, Change change, Connection source, Connection target, IDharmaObject object) throws PersistenceException;
    
    /**
     * Notification that a change has been updated on the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param object the object that has been modified
     */
    void notifyModify(SynchronizationRequest sync, int index, Change change, IDharmaObject object);
    
    /**
     * Notification that a change is about to be moved on the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param source the source connection
     * @param target the target connection
     * @param object the object in the source that should be used to update the same object on the target
     * @throws PersistenceException
     */
    void notifyPreMove(SynchronizationRequest sync, int index, Change change, Connection source, Connection target, IDharmaObject object) throws PersistenceException;
    
    /**
     * Notification that a change has been moved on the target.
     * 
     * @param sync the sync that made the change
     * @param index an index indicating the relative position of the change in the list of changes
     * @param change the change
     * @param object the object that has been moved
     */
    void notifyMove(SynchronizationRequest sync, int index, Change change, IDharmaObject object);
    
    /**
     * Asks for confirmation of the given message.
     * 
     * @param message the message to confirm
     * @return <code>true</code> if confirmed, <code>false</code> otherwise
     */
	boolean showConfirmDialog(StringBuffer message);
}
