package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

/**
 * An individual change within synchronization.
 */
public class Change 
{
    /**
     * Each constant holds a display name and a past-tense verb. Both are looked up through
     * Dharma.msg when the enum class is initialized.
     */
    public static enum ChangeType 
    {
        DELETE(Dharma.msg("Dharma.repo.sync.Change.delete"), Dharma.msg("Dharma.repo.sync.deleted.verb")), 
        ADD(Dharma.msg("Dharma.repo.sync.Change.add"), Dharma.msg("Dharma.repo.sync.added.verb")), 
        MOVE(Dharma.msg("Dharma.repo.sync.Change.move"), Dharma.msg("Dharma.repo.sync.moved.verb")), 
        MODIFY(Dharma.msg("Dharma.repo.sync.Change.modify"), Dharma.msg("Dharma.repo.sync.modified.verb")), 
        NONE(Dharma.msg("Dharma.repo.sync.Change.nochange"), Dharma.msg("Dharma.repo.sync.not_changed.verb"));
        
        String name;
        String verb;
        
        ChangeType(String name, String verb)
        {
            this.name = name;
            this.verb = verb;
        }
        
        @Override
		public String toString()
        {
            return name;
        }
        
        /**
         * Returns the verb for the enumeration
         * 
         * @return the verb for the enumeration
         */
        public String getVerb()
        {
            return verb;
        }
        
        /**
         * Matches the localized display name, not the constant name, and ignores case. A null or
         * unknown string matches nothing and throws IllegalArgumentException.
         */
        public static ChangeType getType(String type)
        {    
            for (ChangeType changeType : ChangeType.values())
            {
                if (changeType.toString().equalsIgnoreCase(type))
                    return changeType;
            }
            
            throw new IllegalArgumentException(Dharma.msg("Dharma.repo.sync.Change.MissingChangeTypeError", type));
        }
    }
    
    /**
     * A Change from the no-arg constructor is NONE, has enabled false, and has null old and new
     * summaries.
     */
    private ChangeType changeType = ChangeType.NONE;
    
    private String changeDetails;
    
    private ObjectSummary newObjectInfo;
    private ObjectSummary oldObjectInfo;
    
    private boolean enabled;

    public Change()
    {
    }
    
    public Change(ChangeType changeType, ObjectSummary oldObjectInfo, ObjectSummary newObjectInfo)
    {
        setChangeType(changeType);
        this.oldObjectInfo = oldObjectInfo;
        this.newObjectInfo = newObjectInfo;
        // Changes built with this constructor start enabled. The no-arg constructor leaves enabled
        // false.
        this.enabled = true;
    }
    
    @Override
	public String toString()
    {
    	// Uses the constant name rather than the localized display name, so this text does not
    	// change with the locale.
    	return "changeType=" + getChangeType().name() + ",objectInfo=" + getNewObjectInfo(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Sets the string details of the change.
     * 
     * @param changeDetails the string details of the change.
     */
    public void setChangeDetails(String changeDetails)
    {
        this.changeDetails = changeDetails;
    }
    
    /**
     * Returns the string details of the change
     * 
     * @return the string details of the change
     */
    public String getChangeDetails()
    {
        return changeDetails;
    }
    
    /**
     * Sets the change type.
     * 
     * @param changeType the change type.
     */
    public void setChangeType(ChangeType changeType)
    {
        this.changeType = changeType;
    }
        
    /**
     * Returns the change type
     * 
     * @return the change type
     */
    public ChangeType getChangeType()
    {
        return changeType;
    }
    
    /**
     * Returns the old object's metadata.
     * 
     * @return the old object's metadata.
     */
    public ObjectSummary getOldObjectInfo()
    {
    	return oldObjectInfo;
    }
    
    /**
     * Returns the new object's metadata.
     * 
     * @return the new object's metadata.
     */
    public ObjectSummary getNewObjectInfo()
    {
    	return newObjectInfo;
    }
    
    /**
     * Whether or not this change is enabled.
     * 
     * @return <code>true</code> if this change is enabled, <code>false</code> otherwise.
     */
    public boolean isEnabled()
    {
    	return enabled;
    }
    
    /**
     * Sets whether or not this change is enabled.
     * 
     * @param enabled <code>true</code> if this change is enabled, <code>false</code> otherwise.
     */
    public void setEnabled(boolean enabled)
    {
    	this.enabled = enabled;
    }
    
    public String getLowerCaseChangeString()
    {
    	// Any non-rename uses the localized display name, lowercased with the default locale.
    	return isRename() ? Dharma.msg("Dharma.repo.sync.SynchronizationRequest.rename") : getChangeType().name.toLowerCase();
    }
    
    private boolean isRename()
    {
    	// Reports no rename unless both summaries are non-null. Any change type reports a rename when the old and
    	// new objects share a parent but have different names.
    	return getOldObjectInfo() != null && getNewObjectInfo() != null && StringUtils.equals(getOldObjectInfo().getObjectParentUuid(), getNewObjectInfo().getObjectParentUuid()) && !StringUtils.equals(getOldObjectInfo().getObjectName(), getNewObjectInfo().getObjectName());
    }
}
