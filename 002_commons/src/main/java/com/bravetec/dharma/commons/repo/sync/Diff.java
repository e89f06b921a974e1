/*
 * Models one entry of a repository synchronization: the summaries of one object as found on the
 * source and target sides, each looked up by uuid and by path, plus two candidate changes derived
 * from them. The constructor runs getChange twice with the sides swapped, so sourceChange
 * describes what would be done to the source side to match the target, and targetChange the
 * reverse. checkPermissions then disables candidates the request's credentials do not allow. The
 * select methods pick one candidate or none, keeping the conflict flags in step. Path, comparable
 * path, equality and hashing are all derived from the same four summaries.
 */
package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.repo.sync.Change.ChangeType;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.Map;

public class Diff
  {
    /**
     * Any of the four may be null; getChange, getPath, getComparablePath and equals each handle
     * every null combination explicitly.
     */
    private ObjectSummary
            sourceObjectByUuid,
            sourceObjectByPath,
            targetObjectByUuid,
            targetObjectByPath;

    /**
     * Which candidate is chosen. Each constant carries a localized label from Dharma.msg, which
     * toString returns. The label lives in the field name, which is separate from Enum.name();
     * checkPermissions uses Enum.name(), so its messages get the lower-cased constant names
     * "source" or "target", not the label.
     */
    public enum ChangeSelection
      {
        SOURCE  (Dharma.msg("Dharma.repo.sync.Diff.selection.incoming")),
        TARGET  (Dharma.msg("Dharma.repo.sync.Diff.selection.outgoing")),
        NONE    (Dharma.msg("Dharma.repo.sync.Diff.selection.nochange"));

        String name;

        private ChangeSelection()
          {}

        private ChangeSelection(String string)
          {
			name = string;
          }

		@Override
		public String toString()
		  {
			return name;
		  }
      }
    /**
     * Starts unselected. noChangeString is the text shown for NONE and is replaced by
     * selectNoChange(reason), or by disableChange with the reason a selected change was blocked.
     */
    private ChangeSelection selectedChange = ChangeSelection.NONE;
    private String noChangeString = ChangeSelection.NONE.name;


    private Change
            sourceChange,
            targetChange;

    /**
     * conflict is the live flag. wasConflict remembers that a conflict was cleared by choosing a
     * side, so selectNoChange can restore it.
     */
    private boolean conflict = false;
    private boolean wasConflict = false;
    private String conflictReason;

    /**
     * Lazily filled caches for getPath and getComparablePath. Being transient, they are null again
     * after Java deserialization and get recomputed on first use.
     */
    private transient String path, comparablePath;

    public Diff()
      {
      }

    public Diff(SynchronizationRequest request,
    		ObjectSummary sourceObjectByUuid,
    		ObjectSummary sourceObjectByPath,
    		ObjectSummary targetObjectByUuid,
    		ObjectSummary targetObjectByPath)
      {
        this.sourceObjectByUuid = sourceObjectByUuid;
        this.sourceObjectByPath = sourceObjectByPath;
        this.targetObjectByUuid = targetObjectByUuid;
        this.targetObjectByPath = targetObjectByPath;

        // The argument order is swapped between the two calls: for sourceChange the target objects
        // play the originating role, for targetChange the source objects do. Example: a live
        // object present only on the source gives ADD for targetChange and DELETE for
        // sourceChange.
        sourceChange = getChange(request, sourceChange, ChangeSelection.SOURCE, getTargetObjectByUuid(),
        		getTargetObjectByPath(), getSourceObjectByUuid(), getSourceObjectByPath());
        targetChange = getChange(request, targetChange, ChangeSelection.TARGET, getSourceObjectByUuid(),
                getSourceObjectByPath(),
                getTargetObjectByUuid(), getTargetObjectByPath());
      }

	/**
	 * Carries the decided candidates, the selection and the four summaries of an earlier diff into
	 * this one. This instance keeps its own conflict flags, conflict reason, noChangeString and
	 * cached paths.
	 */
	public void copyChange(Diff oldDiff)
      {
        sourceChange = oldDiff.sourceChange;
        targetChange = oldDiff.targetChange;
        selectedChange = oldDiff.getChangeSelection();

        this.sourceObjectByUuid = oldDiff.getSourceObjectByUuid();
        this.sourceObjectByPath = oldDiff.getSourceObjectByPath();
        this.targetObjectByUuid = oldDiff.getTargetObjectByUuid();
        this.targetObjectByPath = oldDiff.getTargetObjectByPath();
      }

    /**
     * Disabled candidates cannot be selected, and the call then changes nothing. Selecting an
     * enabled one clears conflict and records it in wasConflict. If that candidate's type is NONE,
     * the conflict is still cleared but the previous selection stays.
     */
    public void selectTargetChange()
      {
        if (targetChange.isEnabled())
          {
            wasConflict = wasConflict || conflict;
            conflict = false;
            if (targetChange.getChangeType() != ChangeType.NONE)
              {
                setSelectedChange(ChangeSelection.TARGET);
              }
          }
      }

    /**
     * Classifies one direction. Parameters named source are the side the change comes from, and
     * those named target the side it would be applied to. Branches are tested in order, so
     * deletion states are settled before rename or move are considered, and anything left over
     * becomes a MODIFY.
     */
    private Change getChange(SynchronizationRequest request, Change defaultChange, ChangeSelection selection,
                             ObjectSummary sourceObjectByUuid, ObjectSummary sourceObjectByPath,
                             ObjectSummary targetObjectByUuid, ObjectSummary targetObjectByPath)
      {
        Change change = defaultChange;

        // Only the originating side has the object, matched by neither uuid nor path at the
        // destination: a deleted original is propagated as DELETE, a live one is added.
        if (sourceObjectByUuid != null && targetObjectByUuid == null && targetObjectByPath == null)
          {
            if (sourceObjectByUuid.isObjectDeleted())
              {
                change = new Change(ChangeType.DELETE, sourceObjectByUuid, sourceObjectByUuid);
                change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailDelete",
                		getSelectionDestinationText(request, selection)));
              }
            else
              {
                change = new Change(ChangeType.ADD, sourceObjectByUuid, sourceObjectByUuid);
                change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailAdd",
                		getSelectionDestinationText(request, selection)));
              }
          }
        else if (sourceObjectByUuid == null && sourceObjectByPath == null && targetObjectByUuid != null)
          {
            // Only the destination has the object, with no uuid or path match on the originating
            // side: a deleted destination copy is restored as an ADD with the undelete text, while
            // a live one is deleted.
            if (targetObjectByUuid.isObjectDeleted())
              {
                // The first argument is null here, because this branch requires that no
                // originating object exists.
                change = new Change(ChangeType.ADD, sourceObjectByUuid, targetObjectByUuid);
                change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailUndelete",
                		getSelectionDestinationText(request, selection)));
              }
            else
              {
                change = new Change(ChangeType.DELETE, targetObjectByUuid, targetObjectByUuid);
                change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailDelete",
                		getSelectionDestinationText(request, selection)));
              }
          }
        else if (sourceObjectByUuid != null && sourceObjectByUuid.isObjectDeleted() && targetObjectByUuid != null
                 && !targetObjectByUuid.isObjectDeleted())
          {
            // The originating copy is deleted while its uuid match at the destination is live, so
            // that match is deleted.
            change = new Change(ChangeType.DELETE, sourceObjectByUuid, targetObjectByUuid);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailDelete",
            		getSelectionDestinationText(request, selection)));
          }
        else if (sourceObjectByUuid != null && sourceObjectByUuid.isObjectDeleted() && targetObjectByPath != null
                 && !targetObjectByPath.isObjectDeleted())
          {
            // Reached when the destination's uuid match is absent or itself deleted; the live
            // object found by path at the destination is deleted instead.
            change = new Change(ChangeType.DELETE, targetObjectByPath, targetObjectByPath);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailDelete",
            		getSelectionDestinationText(request, selection)));
          }
        else if (sourceObjectByUuid != null && !sourceObjectByUuid.isObjectDeleted() && targetObjectByUuid != null
                 && targetObjectByUuid.isObjectDeleted() && targetObjectByPath != null
                 && !targetObjectByPath.isObjectDeleted())
          {
            // A live original whose uuid twin at the destination is deleted, while another live
            // object occupies the same path there: that occupant is modified into the original.
            change = new Change(ChangeType.MODIFY, targetObjectByPath, sourceObjectByUuid);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailModify",
            		getSelectionDestinationText(request, selection)));
          }
        else if (sourceObjectByUuid != null && !sourceObjectByUuid.isObjectDeleted() && targetObjectByUuid != null
                 && targetObjectByUuid.isObjectDeleted())
          {
            // As above, but with no live object at that path, so the deleted twin is brought back
            // as an ADD.
            change = new Change(ChangeType.ADD, targetObjectByUuid, sourceObjectByUuid);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailAdd",
            		getSelectionDestinationText(request, selection)));
          }
        else if (sourceObjectByUuid != null && targetObjectByUuid != null && objectRenamed(sourceObjectByUuid,
                                                                                           targetObjectByUuid))
          {
            // Same parent but different name. The message carries the destination's current path
            // so the rename is visible.
            change = new Change(ChangeType.MODIFY, targetObjectByUuid, sourceObjectByUuid);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailRename",
            		targetObjectByUuid.getObjectPath(), getSelectionDestinationText(request, selection)));
          }
        else if (sourceObjectByUuid != null && targetObjectByUuid != null && objectMoved(sourceObjectByUuid,
                                                                                         targetObjectByUuid))
          {
            // The parent uuid differs, so the object was moved; the message carries the current
            // destination path.
            change = new Change(ChangeType.MOVE, targetObjectByUuid, sourceObjectByUuid);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailMove",
            		targetObjectByUuid.getObjectPath(),
            		getSelectionDestinationText(request, selection)));
          }
        else
          {
            // The remaining cases, such as both sides live with the same name and parent, become
            // MODIFY. On each side the uuid match is used, falling back to the path match when
            // there is none.
            change =
                    new Change(ChangeType.MODIFY, targetObjectByUuid != null ? targetObjectByUuid : targetObjectByPath,
                               sourceObjectByUuid != null ? sourceObjectByUuid : sourceObjectByPath);
            change.setChangeDetails(Dharma.msg("Dharma.repo.sync.Diff.ChangeDetailModify",
            		getSelectionDestinationText(request, selection)));
          }
        return change;
      }

    /**
     * Builds the suffix naming where a change lands, which is inserted into every change message.
     * When the sync options are CheckinOptions there is never a suffix. Otherwise SOURCE means the
     * local side, and TARGET means the repository on an import and the target otherwise.
     */
    String getSelectionDestinationText(SynchronizationRequest synchRequest, ChangeSelection selection)
      {
        if (synchRequest.getSyncOptions() instanceof CheckinOptions)
          {
            return "";
          }
        switch (selection)
          {
            case NONE:
            	return "";
            case SOURCE:
                return Dharma.msg("Dharma.repo.sync.Diff.InLocal");
                
            case TARGET:
                if (synchRequest.isImport())
                  {
                    return Dharma.msg("Dharma.repo.sync.Diff.InRepo");
                  }
                else
                  {
                    return Dharma.msg("Dharma.repo.sync.Diff.InTarget");
                  }
          }
        // Required by the compiler, since Java does not treat a switch over an enum as exhaustive.
        return "";
      }

		public Change getTargetChange()
      {
        return targetChange;
      }

    /**
     * This and the other string and type accessors below read the candidates directly. They rely
     * on the candidates having been set by the full constructor or copyChange; after the no-arg
     * constructor alone they throw NullPointerException.
     */
    String getTargetChangeString()
      {
        return targetChange.getChangeDetails();
      }

    /**
     * Same rules as selectTargetChange, applied to the source candidate.
     */
    public void selectSourceChange()
      {
        if (sourceChange.isEnabled())
          {
            wasConflict = wasConflict || conflict;
            conflict = false;
            if (sourceChange.getChangeType() != ChangeType.NONE)
              {
                setSelectedChange(ChangeSelection.SOURCE);
              }
          }
      }

    public Change getSourceChange()
      {
        return sourceChange;
      }

    /**
     * A rename requires that the object was not moved and that the names differ by a
     * case-sensitive comparison. A move that also changes the name therefore counts only as a
     * move.
     */
    private static boolean objectRenamed(ObjectSummary localObject, ObjectSummary targetObject)
      {
        return !objectMoved(localObject, targetObject) && !localObject.getObjectName().equals(targetObject.getObjectName());
      }

    /**
     * Two objects with null parents (both at root) are not moved, and exactly one null parent
     * counts as moved. Otherwise the parent uuids are compared ignoring case, so "ab12" and "AB12"
     * count as the same parent.
     */
    private static boolean objectMoved(ObjectSummary localObject, ObjectSummary targetObject)
      {
        if (localObject.getObjectParentUuid() == null)
          {
            if (targetObject.getObjectParentUuid() == null)
              {
                return false;
              }
            else
              {
                return true;
              }
          }
        else if (targetObject.getObjectParentUuid() == null)
          {
            return true;
          }
        return !localObject.getObjectParentUuid().equalsIgnoreCase(targetObject.getObjectParentUuid());
      }

    String getSourceChangeString()
      {
        return sourceChange.getChangeDetails();
      }

    /**
     * For NONE this returns noChangeString, which may hold a reason from selectNoChange(reason) or
     * disableChange rather than the default label.
     */
    String getChangeString(ChangeSelection selection)
      {
        switch (selection)
          {
            case SOURCE:
              return getSourceChangeString();
            case TARGET:
              return getTargetChangeString();
            case NONE:
              return noChangeString;
          }
        return noChangeString;
      }

    public String getSelectedChangeString()
      {
        return getChangeString(getChangeSelection());
      }

    /**
     * Maps the current selection to the chosen candidate's type. NONE always yields
     * ChangeType.NONE, whatever the candidates contain.
     */
    public ChangeType getSelectedChangeType()
      {
        switch (getChangeSelection())
          {
            case NONE: return ChangeType.NONE;
            case SOURCE: return sourceChange.getChangeType();
            case TARGET: return targetChange.getChangeType();
          }
        return ChangeType.NONE;
      }

    public ChangeType getTargetChangeType()
  	  {
  		return targetChange.getChangeType();
  	  }
	public ChangeType getSourceChangeType()
	  {
		return sourceChange.getChangeType();
	  }
    /**
     * Passes the NONE label as the reason, which puts back the default no-change text.
     */
    public void selectNoChange()
      {
        selectNoChange(ChangeSelection.NONE.name);
      }

    /**
     * Ignored when both candidates are disabled. Otherwise a conflict cleared earlier restores
     * itself: with conflict true, selectSourceChange sets wasConflict and clears conflict, and
     * this call then sets conflict back to true.
     */
    public void selectNoChange(String reason)
  	  {
  		if (sourceChange.isEnabled() || targetChange.isEnabled())
          {
  			noChangeString = reason;
  			setSelectedChange(ChangeSelection.NONE);
            if (wasConflict) { conflict = true; }
          }
  	  }

    /**
     * Two diffs are equal when each of the four summaries is null in both or identicalVersion in
     * both, and each candidate has the same enabled state in both. Selection, conflict state and
     * change types are not compared.
     */
    @Override
    public boolean equals(Object obj)
      {
        if (obj == this) { return true; }
        if (!(obj instanceof Diff)) { return false; }

        Diff other = (Diff) obj;

        // In each clause, if this diff's summary is set but the other's is null, the middle branch
        // evaluates to false.
        return  (getTargetObjectByUuid() == null ? other.getTargetObjectByUuid() == null :
        		other.getTargetObjectByUuid() == null ? getTargetObjectByUuid() == null :
        		getTargetObjectByUuid().identicalVersion(other.getTargetObjectByUuid()))
        	&&  (getTargetObjectByPath() == null ? other.getTargetObjectByPath() == null :
        		other.getTargetObjectByPath() == null ? getTargetObjectByPath() == null :
        		getTargetObjectByPath().identicalVersion(other.getTargetObjectByPath()))
        	&& (getSourceObjectByUuid() == null ? other.getSourceObjectByUuid() == null :
        		other.getSourceObjectByUuid() == null ? getSourceObjectByUuid() == null :
        		getSourceObjectByUuid().identicalVersion(other.getSourceObjectByUuid()))
        	&& (getSourceObjectByPath() == null ? other.getSourceObjectByPath() == null :
        		other.getSourceObjectByPath() == null ? getSourceObjectByPath() == null :
        		getSourceObjectByPath().identicalVersion(other.getSourceObjectByPath()))

            && (getSourceChange().isEnabled() == other.getSourceChange().isEnabled())
            && (getTargetChange().isEnabled() == other.getTargetChange().isEnabled());
      }

    /**
     * Hashes only the uuid of the source object, or of the target object (path match preferred)
     * when the source has none. It requires that at least one side is present with a non-null
     * uuid.
     */
    @Override
    public int hashCode()
      {
        String uuid;
        if (getSourceObject() != null)
          {
            uuid = getSourceObject().getObjectUuid();
          }
        else
          {
            uuid = getTargetObject().getObjectUuid();
          }
        return uuid.hashCode();
      }

    @Override
    public String toString()
      {
        // Calling this fills the path cache as a side effect through getPath.
        return "Diff: " + getPath() + " - " + getSourceChangeString() + " <-> " + getTargetChangeString() + " = " +
               getSelectedChangeString();
      }

    public String getPath()
      {
        return getPath(false);
      }

    /**
     * Prefers a source object (uuid match before path match), then any target object even if
     * deleted, then a localized placeholder. Deleted source objects are skipped unless
     * includeDeleted is true. The first call caches the result, so a later call with a different
     * includeDeleted gets the earlier value.
     */
    public String getPath(boolean includeDeleted)
      {
        if (path == null)
          {
            if (getSourceObjectByUuid() != null && (! getSourceObjectByUuid().isObjectDeleted() || includeDeleted))
              {
                path = getSourceObjectByUuid().getObjectPath();
              }
            else if (getSourceObjectByPath() != null && (! getSourceObjectByPath().isObjectDeleted() || includeDeleted))
              {
                path = getSourceObjectByPath().getObjectPath();
              }
            else if (getTargetObjectByUuid() != null)
              {
                path = getTargetObjectByUuid().getObjectPath();
              }
            else if (getTargetObjectByPath() != null)
              {
                path = getTargetObjectByPath().getObjectPath();
              }
            else
          	  {
          		path = Dharma.msg("Dharma.repo.sync.Diff.UnknownPath");
          	  }
          }

        return path;
      }

    /**
     * Uses the same precedence as getPath(false), always skipping deleted source objects, and
     * keeps its own cache. The fallback is the same localized placeholder.
     */
    public String getComparablePath()
      {
        if (comparablePath == null)
          {
        	if (getSourceObjectByUuid() != null && ! getSourceObjectByUuid().isObjectDeleted())
              {
                comparablePath = getSourceObjectByUuid().getComparablePath();
              }
        	else if (getSourceObjectByPath() != null && ! getSourceObjectByPath().isObjectDeleted())
              {
                comparablePath = getSourceObjectByPath().getComparablePath();
              }
        	else if (getTargetObjectByUuid() != null)
              {
                comparablePath = getTargetObjectByUuid().getComparablePath();
              }
            else if (getTargetObjectByPath() != null)
              {
                comparablePath = getTargetObjectByPath().getComparablePath();
              }
            else
              {
                comparablePath = Dharma.msg("Dharma.repo.sync.Diff.UnknownPath");
              }
          }

        return comparablePath;
      }

	public boolean isConflict()
      {
        return conflict;
      }

    /**
     * Sets the live flag directly; wasConflict is not touched.
     */
    public void setConflict(boolean conflict, String conflictReason)
      {
        this.conflict = conflict;
        this.conflictReason = conflictReason;
      }

    public String getConflictReason()
      {
        return conflictReason;
      }

    /**
     * Skipped entirely when the credentials for the target repository allow promotion and the
     * request is not an import. Otherwise each candidate is checked against the repository it
     * reads from and the one it writes to.
     */
    public void checkPermissions(SynchronizationRequest synchRequest)
      {
        if (AclUtils.canPromote(synchRequest.getTargetRepo().getCredentials()) && !synchRequest.isImport())
          { return; }

        // The source-side candidate reads from the target repository and writes to the source, so
        // the target arguments come first here and the source arguments first in the next call.
        checkPermissions(synchRequest, ChangeSelection.SOURCE,
                         sourceChange,
                         synchRequest.getTargetRepo(), synchRequest.getTargetMetaData(), synchRequest.getTargetObjectsByPath(),
                         synchRequest.getSourceRepo(), synchRequest.getSourceMetaData(), synchRequest.getSourceObjectsByPath());
        checkPermissions(synchRequest, ChangeSelection.TARGET,
                         targetChange,
                         synchRequest.getSourceRepo(), synchRequest.getSourceMetaData(), synchRequest.getSourceObjectsByPath(),
                         synchRequest.getTargetRepo(), synchRequest.getTargetMetaData(), synchRequest.getTargetObjectsByPath());
      }

    /**
     * Runs the checks for the change's type and skips a null change. Each failing check calls
     * disableChange, which overwrites the details, so when several checks fail the last failing
     * one's message remains. For the SOURCE side only the read checks and the delete checks run;
     * the write checks run only for TARGET.
     */
    private void checkPermissions(SynchronizationRequest synchRequest,
                                  ChangeSelection side,
                                  Change change,
                                  Connection fromRepo, Map<String, ObjectSummary> fromMetaData, Map<String, ObjectSummary> fromMetaDataByPath,
                                  Connection toRepo, Map<String, ObjectSummary> toMetaData, Map<String, ObjectSummary> toMetaDataByPath)
      {
        if (change != null)
          {
            ObjectSummary newObject = change.getNewObjectInfo();
            ObjectSummary oldObject = change.getOldObjectInfo();

            switch (change.getChangeType())
            {
            case ADD:
                // The object being added must be readable in the repository it comes from.
                if (! newObject.canRead(fromRepo.getCredentials()))
                {
                	disableChange(change,
                			Dharma.msg("Dharma.repo.sync.Diff.CantAddNotReadableChange",
                					side.name().toLowerCase(),newObject.getObjectPath()));
                }
                if (side != ChangeSelection.SOURCE)
                {
                  if (! newObject.canWrite(toRepo.getCredentials()))
                  {
                  	disableChange(change,
                  			Dharma.msg("Dharma.repo.sync.Diff.CantAddNotWritableChange",
                  					side.name().toLowerCase(),newObject.getObjectPath()));
                  }

                  // The parent is looked up by uuid in the originating metadata; with a null
                  // parent uuid both parent lookups are skipped and parentInfo stays null.
                  ObjectSummary parentInfo = null;

                  if (newObject.getObjectParentUuid() != null)
                  {
                      parentInfo = fromMetaData.get(newObject.getObjectParentUuid());
                  }

                  if (parentInfo != null && ! parentInfo.canWrite(fromRepo.getCredentials()))
                  {
                  	disableChange(change,
                  			Dharma.msg("Dharma.repo.sync.Diff.CantAddNotWritableParentChange",
                  					side.name().toLowerCase(),parentInfo.getObjectPath()));
                  }

                  // Reassigned from the destination metadata, so a parent missing there yields
                  // null and the earlier value is not checked again.
                  if (newObject.getObjectParentUuid() != null)
                  {
                      parentInfo = toMetaData.get(newObject.getObjectParentUuid());
                  }

                  if (parentInfo != null && ! parentInfo.canWrite(toRepo.getCredentials()))
                  {
                  	disableChange(change,
                  			Dharma.msg("Dharma.repo.sync.Diff.CantAddNotWritableParentChange",
                  					side.name().toLowerCase(),parentInfo.getObjectPath()));
                  }

                  // Any object already at the same comparable path in the destination must also be
                  // writable.
                  parentInfo = toMetaDataByPath.get(newObject.getComparablePath());

                  if (parentInfo != null && ! parentInfo.canWrite(toRepo.getCredentials()))
                  {
                  	disableChange(change,
                  			Dharma.msg("Dharma.repo.sync.Diff.CantAddNotWritableChange",
                  					side.name().toLowerCase(),parentInfo.getObjectPath()));
                  }
                  // The parent path is upper-cased before the lookup, so this only finds entries
                  // whose keys in the by-path map are upper case. An empty parent path skips the
                  // check.
                  String parentPath = newObject.getObjectParentPath();
                  if (! StringUtils.isEmpty(parentPath))
                  {
					  parentInfo = toMetaDataByPath.get(parentPath.toUpperCase());

					if (parentInfo != null && ! parentInfo.canWrite(toRepo.getCredentials()))
                    {
						disableChange(change,
								Dharma.msg("Dharma.repo.sync.Diff.CantAddNotWritableChange",
										side.name().toLowerCase(),parentInfo.getObjectPath()));
                    }
                  }
                }
                break;
            case MODIFY:
                // Both versions must be readable, each in its own repository. Both messages name
                // the new object's path.
                if (! newObject.canRead(fromRepo.getCredentials()))
                {
                	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantModifyNotReadableChange",
                			side.name().toLowerCase(),newObject.getObjectPath()));
                }
                if (! oldObject.canRead(toRepo.getCredentials()))
                {
                	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantModifyNotReadableChange",
                			side.name().toLowerCase(),newObject.getObjectPath()));
                }
                // For TARGET, both versions must be writable, and so must any object at the new
                // comparable path in the destination.
                if (side != ChangeSelection.SOURCE)
                {
                  if (! newObject.canWrite(fromRepo.getCredentials()))
                  {
                  	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantModifyNotWritableChange",
                  			side.name().toLowerCase(),newObject.getObjectPath()));
                  }
                  if (! oldObject.canWrite(toRepo.getCredentials()))
                  {
                    disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantModifyNotWritableChange",
                    		side.name().toLowerCase(),newObject.getObjectPath()));
                  }

                  ObjectSummary parentInfo = toMetaDataByPath.get(newObject.getComparablePath());

                  if (parentInfo != null && ! parentInfo.canWrite(toRepo.getCredentials()))
                  {
                    disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantModifyNotWritableChange",
                    		side.name().toLowerCase(),newObject.getObjectPath()));
                  }
                }
                break;
            case DELETE:
            	// Delete checks apply to either side, but only outside imports.
            	// SynchronizationRequest.canDelete is consulted against both repositories, and
            	// folders get the CantDeleteChildNotEditable message key instead of the plain one.
            	if (!synchRequest.isImport())
            	{
                    if (! SynchronizationRequest.canDelete(fromMetaData, fromRepo, newObject))
                    {
                        if (newObject.isObjectFolder())
                        {
                            disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantDeleteChildNotEditable",
                            		side.name().toLowerCase(),newObject.getObjectPath()));
                        }
                        else
                        {
                            disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantDeleteNotEditable",
                            		side.name().toLowerCase(),newObject.getObjectPath()));
                        }
                    }
                    if (! SynchronizationRequest.canDelete(toMetaData, toRepo, newObject))
                    {
                        if (newObject.isObjectFolder())
                        {
                            disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantDeleteChildNotEditable",
                            		side.name().toLowerCase(),newObject.getObjectPath()));
                        }
                        else
                        {
                            disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantDeleteNotEditable",
                            		side.name().toLowerCase(),newObject.getObjectPath()));
                        }
                    }
            	}
                break;
            case MOVE:
                // The same read checks as MODIFY.
                if (! newObject.canRead(fromRepo.getCredentials()))
                {
                	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantMoveNotReadable",
                			side.name().toLowerCase(),newObject.getObjectPath()));
                }
                if (! oldObject.canRead(toRepo.getCredentials()))
                {
                	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantMoveNotReadable",
                			side.name().toLowerCase(),newObject.getObjectPath()));
                }

                if (side != ChangeSelection.SOURCE)
                {

                  if (! newObject.canWrite(fromRepo.getCredentials()))
                  {
                  	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantMoveNotWritable",
                  			side.name().toLowerCase(),newObject.getObjectPath()));
                  }

                  // Both parent lookups use the new object's parent uuid: the one from the
                  // originating metadata is reported with the current-parent key, the one from the
                  // destination metadata with the new-parent key.
                  ObjectSummary parentInfo = null;
                  if (newObject.getObjectParentUuid() != null)
                  {
                      parentInfo = fromMetaData.get(newObject.getObjectParentUuid());
                  }

                  if (parentInfo != null && ! parentInfo.canWrite(fromRepo.getCredentials()))
                  {
                  	disableChange(change,
                  			Dharma.msg("Dharma.repo.sync.Diff.CantMoveCurrentParentNotWritable",
                  					side.name().toLowerCase(),parentInfo.getObjectPath()));
                  }

                  if (! oldObject.canWrite(toRepo.getCredentials()))
                  {
                  	disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantMoveNotWritable",
                  			side.name().toLowerCase(),newObject.getObjectPath()));
                  }

                  if (newObject.getObjectParentUuid() != null)
                  {
                      parentInfo = toMetaData.get(newObject.getObjectParentUuid());
                  }

                  if (parentInfo != null && ! parentInfo.canWrite(toRepo.getCredentials()))
                  {
                  	disableChange(change,
                  			Dharma.msg("Dharma.repo.sync.Diff.CantMoveNewParentNotWritable",
                  					side.name().toLowerCase(),parentInfo.getObjectPath()));
                  }

                  // Then any object at the new comparable path and the parent found by upper-cased
                  // parent path in the destination must be writable.
                  ObjectSummary byPath = toMetaDataByPath.get(newObject.getComparablePath());

                  if (byPath != null && !byPath.canWrite(toRepo.getCredentials()))
                  {
					  disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantMoveNotWritable",
							  side.name().toLowerCase(), byPath.getObjectPath()));
                  }

				  String parentPath = newObject.getObjectParentPath();
                  if (! StringUtils.isEmpty(parentPath))
				  {
					  ObjectSummary parentByPath = toMetaDataByPath.get(parentPath.toUpperCase());

					  if (parentByPath != null && !parentByPath.canWrite(toRepo.getCredentials()))
					  {
						  disableChange(change, Dharma.msg("Dharma.repo.sync.Diff.CantMoveNotWritable",
								  side.name().toLowerCase(), parentByPath.getObjectPath()));
					  }
				  }
                }
                break;
            // NONE and any other type need no checks.
            case NONE:
                break;
            default:
                break;
            }
        }
      }

    /**
     * The comparison is by reference: if the blocked change is the one selected, the selection
     * falls back to NONE and the message becomes the no-change text. An unselected change is only
     * disabled and relabelled.
     */
    public void disableChange(Change change, String message)
      {
        change.setEnabled(false);
        change.setChangeDetails(message);
        if (getSelectedChange() == change)
          {
            noChangeString = message;
            setSelectedChange(ChangeSelection.NONE);
          }
      }

    public ObjectSummary getSourceObjectByUuid()
      {
        return sourceObjectByUuid;
      }

    public ObjectSummary getSourceObjectByPath()
      {
        return sourceObjectByPath;
      }

    /**
     * Prefers the uuid match and falls back to the path match; the result is null when both are
     * null.
     */
    public ObjectSummary getSourceObject()
      {
        if (sourceObjectByUuid != null)
          {
            return sourceObjectByUuid;
          }
        return sourceObjectByPath;
      }

    /**
     * Sets the selection without the enabled check and conflict bookkeeping that the select
     * methods apply.
     */
    void setSelectedChange(ChangeSelection selectedChange)
      {
        this.selectedChange = selectedChange;
      }

    public ChangeSelection getChangeSelection()
      {
        return selectedChange;
      }

    /**
     * Returns null for NONE, so callers must allow for no change being selected.
     */
    public Change getSelectedChange()
      {
        switch (getChangeSelection())
          {
            case SOURCE:
              return getSourceChange();
            case TARGET:
              return getTargetChange();
            case NONE:
              return null;
          }
        return null;
      }

    public ObjectSummary getTargetObjectByUuid()
      {
        return targetObjectByUuid;
      }

    public ObjectSummary getTargetObjectByPath()
  	  {
  		return targetObjectByPath;
  	  }

	public ObjectSummary getTargetObject()
      {
        return getTargetObject(true);
      }

    /**
     * The parameter shadows the conflict field. When it is true, the path match wins whenever it
     * exists; otherwise the uuid match wins, falling back to the path match. The no-argument form
     * passes true.
     */
    public ObjectSummary getTargetObject(boolean conflict)
      {
        if (conflict && targetObjectByPath != null) { return targetObjectByPath; }
        if (targetObjectByUuid == null) { return targetObjectByPath; }
        return targetObjectByUuid;
      }

    /**
     * Dispatches to the matching select method, so the enabled checks and conflict bookkeeping
     * apply; NONE also resets the no-change text to the default label.
     */
    public void selectChange(ChangeSelection selection)
      {
    switch (selection)
      {
        case SOURCE:
          selectSourceChange();
          break;
        case TARGET:
          selectTargetChange();
          break;
        case NONE:
          selectNoChange();
          break;
      }
      }

    /**
     * Looks up by the given selection rather than the current one; NONE yields null.
     */
    public Change getChange(ChangeSelection changeSelection)
      {
        switch (changeSelection)
          {
            case SOURCE:
              return sourceChange;
            case TARGET:
              return targetChange;
            default:
              return null;
          }
      }

    /**
     * True when a path match was found on either side, whether or not it is the same object as the
     * uuid match.
     */
    public boolean isReplacing() {
      return  ((sourceObjectByPath != null) || (targetObjectByPath != null));
    }

  }
