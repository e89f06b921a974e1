package com.bravetec.dharma.commons.repo.sync;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.Checkout;
import com.bravetec.dharma.commons.repo.Checkouts;
import com.bravetec.dharma.commons.repo.CommitContext;
import com.bravetec.dharma.commons.repo.CommitInfo;
import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.GetOptions;
import com.bravetec.dharma.commons.repo.HttpRepoConnection;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.LocalConnection;
import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.RepoSnapshotInfo;
import com.bravetec.dharma.commons.repo.Version;
import com.bravetec.dharma.commons.repo.sync.Change.ChangeType;
import com.bravetec.dharma.commons.repo.sync.Diff.ChangeSelection;
import com.bravetec.dharma.commons.security.AclUtils;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.log4j.Logger;

/**
 * Computes the diffs between a source and a target repository and commits the
 * selected changes to either side.
 */
public class SynchronizationRequest {
  /**
   * Cap on the expansion passes in gatherObjectsToSynch; hitting it only logs a warning and keeps
   * whatever objects the passes added so far.
   */
  private static final int MAX_CIRCULARITY_PASSES = 50;

  private static final Logger _log = Logger.getLogger(SynchronizationRequest.class);

  private static final long serialVersionUID = 4583967545573114481L;

  /**
   * Current diff list; null until the first synchronizeTarget call, and replaced by a freshly
   * computed list whenever that list is not equal to this one.
   */
  private List<Diff> diffs;
  /**
   * Set by synchronizeTarget when its recomputed list differed from the previous one; commit()
   * reads it right after that call to decide on DIFFS_CHANGED.
   */
  private boolean hasNewDiffs;
  private Connection sourceRepo;
  private Connection targetRepo;
  private IProgressMonitor progressMonitor;

  /**
   * Bit flags combined in synchFlags: SYNCH_SOURCE allows changes written into the source
   * repository, SYNCH_TARGET allows changes written into the target, and IMPORT switches addDiff,
   * updateVersion and the checkout checks to their import rules.
   */
  public final static int NONE = 0;
  public final static int SYNCH_SOURCE = 1;
  public final static int SYNCH_TARGET = 2;
  public final static int IMPORT = 4;

  /**
   * Combined masks: SYNCH_ALL is 1|2 = 3 and SYNCH_IMPORT is 2|4 = 6, so an import writes only
   * into the target.
   */
  public final static int SYNCH_ALL = SYNCH_SOURCE | SYNCH_TARGET;
  public final static int SYNCH_IMPORT = SYNCH_TARGET | IMPORT;

  /**
   * Default that the constructor replaces with the flags from SyncOptions.
   */
  private int synchFlags = SYNCH_ALL;

  private SyncOptions syncOptions;

  /**
   * Filtered and expanded object sets per side: the plain maps are keyed by object uuid and hold
   * deleted entries too, the ByPath maps are keyed by comparable path and hold live entries only;
   * lookups into the path maps use upper-cased paths.
   */
  private Map<String, ObjectSummary> sourceObjects;
  private Map<String, ObjectSummary> sourceObjectsByPath;
  private Map<String, ObjectSummary> targetObjects;
  private Map<String, ObjectSummary> targetObjectsByPath;
  /**
   * Unfiltered metadata of each whole repository keyed by uuid, deleted entries included; used to
   * pull in counterparts, walk parent chains and check permissions.
   */
  private Map<String, ObjectSummary> sourceMetaData;
  private Map<String, ObjectSummary> targetMetaData;
  /**
   * Loaded only for connections that use checkouts; a null value makes disableCheckedOut skip that
   * side.
   */
  private Checkouts sourceCheckouts;
  private Checkouts targetCheckouts;

  static final boolean SECURE_SYNCH = true;

  /**
   * Counts applied changes across both commitChanges calls, so target and source progress share
   * one scale; it is divided by getNumChanges, which counts every selected diff of both
   * directions.
   */
  private long changesApplied;
  /**
   * Comment passed to commit(String); when it is empty, getCommitInfo gives each object its own
   * latest commit uuid and comment instead of the shared commit info.
   */
  private String comment;
  /**
   * Shared commit record created by commit(); every change uses it unless getCommitInfo
   * substitutes a per-object one.
   */
  private CommitInfo commitInfo;
  
  /**
   * Outcome of commit(): ABORTED when the sync listener declines, DIFFS_CHANGED when the
   * recomputed diffs differ from the reviewed ones, SUCCESS after both sides were written.
   */
  public enum COMMIT_RESULT {
    SUCCESS, ABORTED, DIFFS_CHANGED
  }

  /**
   * Builds the first diff list during construction, so a new request is ready for selection calls;
   * persistence failures from gathering or diffing surface as DharmaException.
   */
  public SynchronizationRequest(SyncOptions syncOptions) {
    this.syncOptions = syncOptions;

    // The filter gets its back reference before any filtering happens, because adjustDiffs and
    // other filter callbacks run during construction.
    syncOptions.getFilter().setSyncRequest(this);
    if (_log.isDebugEnabled()) {
      _log.debug("Starting synchronization request");
    }

    sourceRepo = syncOptions.getSource();
    targetRepo = syncOptions.getTarget();
    progressMonitor = syncOptions.getProgressMonitor();
    if (progressMonitor != null) {
      progressMonitor.setKeepSpinning(true);
      progressMonitor.setProgressMessage(Dharma.msg(
          "Dharma.repo.sync.SynchronizationRequest.GatheringVersionInformationMessage1", sourceRepo.getLocation()));
    }

    // Only the target cache is cleared here, so the metadata read next comes from the repository;
    // the source cache is cleared after a successful commit.
    if (syncOptions.getClearCaches()) {
      targetRepo.clearCache();
    }
    synchFlags = syncOptions.getSyncFlags();

    try {
      gatherObjectsToSynch();
    } catch (PersistenceException e) {
      throw new DharmaException(e);
    }

    if (progressMonitor != null) {
      progressMonitor.setProgressMessage(Dharma.msg(
          "Dharma.repo.sync.SynchronizationRequest.ExchangingVersionDataMessage", targetRepo.getLocation()));
    }
    try {
      // With no previous list, diffs starts empty, so any non-empty result counts as new; nothing
      // is committed because the argument is false.
      synchronizeTarget(false);
    } catch (PersistenceException e) {
      throw new DharmaException(e);
    }

    if (progressMonitor != null && diffs.size() > 0) {
      progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.sync.SynchronizationRequest.DiffsPrepared"));
    }
    if (_log.isDebugEnabled()) {
      _log.debug("Diffs prepared");
    }
  }

  /**
   * Loads both sides' metadata, keeps the objects passing the filter, optionally adds referenced
   * objects, then runs expansion passes until neither filtered map grows. commit() calls it again,
   * so the commit works from current repository state rather than the state seen at construction.
   */
  protected void gatherObjectsToSynch() throws PersistenceException {
    sourceMetaData = sourceRepo.getMetaDataById(syncOptions.shouldSyncSealed());
    // The path index skips deleted entries, so a deleted object never hides the live object now at
    // the same path.
    Map<String, ObjectSummary> sourceMetaDataByPath = new HashMap<String, ObjectSummary>();
    for (ObjectSummary source : sourceMetaData.values()) {
      if (!source.isObjectDeleted()) {
        sourceMetaDataByPath.put(source.getComparablePath(), source);
      }
    }
    if (sourceRepo.useCheckout()) {
      sourceCheckouts = sourceRepo.getCheckouts(false);
    }
    sourceObjects = filterObjects(sourceMetaData, sourceRepo);
    // References are added on the source side only when publishing (SYNCH_TARGET set) and on the
    // target side only when updating (SYNCH_SOURCE set), and only when the filter asks for them.
    if (isPublish() && syncOptions.getFilter() != null && syncOptions.getFilter().getIncludeReferences()) {
      addReferences(sourceObjects, sourceRepo, sourceMetaData);
    }

    targetMetaData = targetRepo.getMetaDataById(syncOptions.shouldSyncSealed());
    Map<String, ObjectSummary> targetMetaDataByPath = new HashMap<String, ObjectSummary>();
    for (ObjectSummary target : targetMetaData.values()) {
      if (!target.isObjectDeleted()) {
        targetMetaDataByPath.put(target.getComparablePath(), target);
      }
    }
    if (targetRepo.useCheckout()) {
      targetCheckouts = targetRepo.getCheckouts(true);
    }
    
    // The target's filter pass uses unexpanded include paths, because getIncludePaths expands them
    // only for the source connection.
    targetObjects = filterObjects(targetMetaData, targetRepo);
    if (isUpdate() && syncOptions.getFilter() != null && syncOptions.getFilter().getIncludeReferences()) {
      addReferences(targetObjects, targetRepo, targetMetaData);
    }

    sourceObjectsByPath = new HashMap<String, ObjectSummary>();
    targetObjectsByPath = new HashMap<String, ObjectSummary>();

    // Starting both sizes at -1 guarantees at least one pass.
    int lastSourceSize = -1;
    int lastTargetSize = -1;
    int times;
    
    // Run through in a loop until we don't add any new rows
    for (times = 0; (sourceObjects.size() != lastSourceSize || targetObjects.size() != lastTargetSize)
        && times < MAX_CIRCULARITY_PASSES; times++) {
      // Sizes are taken at the start of each pass and the loop stops once a whole pass added
      // nothing to either side; every step only puts into the maps, so the sizes never shrink.
      lastSourceSize = sourceObjects.size();
      lastTargetSize = targetObjects.size();

      // Each side pulls in the other side's entries that share a uuid or a path with objects
      // already selected.
      addByPath(sourceObjects, sourceObjectsByPath, targetObjects, targetObjectsByPath, targetMetaData,
          targetMetaDataByPath);
      addByPath(targetObjects, targetObjectsByPath, sourceObjects, sourceObjectsByPath, sourceMetaData,
          sourceMetaDataByPath);

      // Objects that still have no counterpart get the other side's metadata entry of the same
      // uuid, if there is one.
      addDeltas(sourceObjects, targetObjects, targetObjectsByPath, targetMetaData);
      addDeltas(targetObjects, sourceObjects, sourceObjectsByPath, sourceMetaData);

      // Ancestors are brought in so that adds and moves find their parents; descendants of
      // recursively changed objects are brought in so their changes are diffed too.
      addParentsRecursivelyChanged(sourceObjects, sourceObjectsByPath, sourceMetaData, targetMetaData);
      addParentsRecursivelyChanged(targetObjects, targetObjectsByPath, targetMetaData, sourceMetaData);

      addChildrenForRecursiveChange(sourceObjects, sourceObjectsByPath, sourceMetaData, targetMetaData);
      addChildrenForRecursiveChange(targetObjects, targetObjectsByPath, targetMetaData, sourceMetaData);
    }

    // times equals the cap whenever fifty passes ran, including the case where the fiftieth pass
    // happened to add nothing.
    if (times >= MAX_CIRCULARITY_PASSES) {
      _log.warn("Synchronization reached maximum number of circularity check passes allowed");
    }
  }

  /**
   * For each object on one side, copies into the other side's maps that side's metadata entry with
   * the same uuid and the one at the same comparable path, which can be two different objects;
   * deleted entries go only into the uuid map. Each live object of the first side is also indexed
   * by path. Example: source X at /A/f, target Y at /A/f and target X at /B/f; both target X and
   * target Y are added.
   */
  private void addByPath(Map<String, ObjectSummary> sourceObjects,
      Map<String, ObjectSummary> sourceObjectsByPath, Map<String, ObjectSummary> targetObjects,
      Map<String, ObjectSummary> targetObjectsByPath, Map<String, ObjectSummary> targetMetaData,
      Map<String, ObjectSummary> targetMetaDataByPath) {
    // Add the target objects matching each source object by uuid or by path
    for (ObjectSummary source : sourceObjects.values()) {
      ObjectSummary targetByUuid = targetMetaData.get(source.getObjectUuid());
      if (targetByUuid != null) {
        targetObjects.put(targetByUuid.getObjectUuid(), targetByUuid);
        if (!targetByUuid.isObjectDeleted()) {
          targetObjectsByPath.put(targetByUuid.getComparablePath(), targetByUuid);
        }
      }

      ObjectSummary targetByPath = targetMetaDataByPath.get(source.getComparablePath());
      if (targetByPath != null) {
        targetObjects.put(targetByPath.getObjectUuid(), targetByPath);
        if (!targetByPath.isObjectDeleted()) {
          targetObjectsByPath.put(targetByPath.getComparablePath(), targetByPath);
        }
      }

      if (!source.isObjectDeleted()) {
        sourceObjectsByPath.put(source.getComparablePath(), source);
      }
    }
  }

  /**
   * Asks the repository for the uuids referenced by the given objects and adds those that exist in
   * its metadata, are synchronizable and lie outside the exclude paths. New entries are collected
   * first and merged at the end; if the lookup throws, nothing is added.
   */
  private void addReferences(Map<String, ObjectSummary> objects, Connection repo,
      Map<String, ObjectSummary> metaData) {
    Map<String, ObjectSummary> toAdd = new HashMap<String, ObjectSummary>();
    try {
      List<String> refs = repo.getReferencesOfUuids(new ArrayList<String>(objects.keySet()),
          true);
      for (String ref : refs) {
        ObjectSummary metaInfo = metaData.get(ref);
        if (metaInfo != null && metaInfo.isObjectSynchronizable()) {
          boolean exclude = false;
          // With recurse set, an exclude path covers its whole subtree (prefix match against the
          // upper-cased exclude path); without recurse it covers only the exact path. continue
          // moves on to the next exclude path, break stops at the first match.
          for (String excludePath : syncOptions.getFilter().getExcludePaths()) {
            if (syncOptions.getFilter().getRecurse()) {
              if (StringUtils.pathStartsWith(metaInfo.getComparablePath(), excludePath
                  .toUpperCase())) {
                exclude = true;
              } else {
                continue;
              }
            } else {
              if (metaInfo.getComparablePath().equalsIgnoreCase(excludePath.toUpperCase())) {
                exclude = true;
              } else {
                continue;
              }
            }
            break;
          }
          if (!exclude) {
            // Objects already selected are not replaced.
            if (objects.get(metaInfo.getObjectUuid()) == null) {
              toAdd.put(metaInfo.getObjectUuid(), metaInfo);
            }
          }
        }
      }
    } catch (PersistenceException pe) {
      // references that can't be looked up are left out
    }
    objects.putAll(toAdd);
  }

  /**
   * Collects every ancestor reachable through the parent uuids of the selected objects, then adds
   * an ancestor when the other side lacks it or reports it recursively changed relative to this
   * side. Example: for /A/B/c with A unchanged on the other side and B missing there, B is added
   * and A is not.
   */
  private void addParentsRecursivelyChanged(Map<String, ObjectSummary> objects,
      Map<String, ObjectSummary> objectsByPath, Map<String, ObjectSummary> metaData,
      Map<String, ObjectSummary> otherMetaData) {
    // Add all parents of the objects, unless the other side has the parent and it
    // wasn't recursively changed
    Set<ObjectSummary> parents = new HashSet<ObjectSummary>();
    for (ObjectSummary object : objects.values()) {
      addParent(parents, object, metaData);
    }

    for (ObjectSummary parent : parents) {
      ObjectSummary otherParent = otherMetaData.get(parent.getObjectUuid());
      if (otherParent == null || otherParent.wasRecursivelyChanged(parent)) {
        objects.put(parent.getObjectUuid(), parent);
        if (!parent.isObjectDeleted()) {
          objectsByPath.put(parent.getComparablePath(), parent);
        }
      }
    }
  }

  /**
   * Walks the parent uuid chain through the metadata, recursing once per level; it stops at the
   * root, at a parent missing from the metadata, or at a parent already in the set, which also
   * ends any cycle in the chain.
   */
  private void addParent(Set<ObjectSummary> parents, ObjectSummary object,
      Map<String, ObjectSummary> metaData) {
    ObjectSummary parent = null;
    if (object.getObjectParentUuid() != null) {
      parent = metaData.get(object.getObjectParentUuid());
    }
    if (parent != null && !parents.contains(parent)) {
      parents.add(parent);
      addParent(parents, parent, metaData);
    }
  }

  /**
   * First finds selected objects reported recursively changed against their other-side
   * counterpart, then scans this side's whole metadata for objects lying under one of them, either
   * by this side's paths or by the counterparts' paths on the other side. Only objects that have a
   * counterpart on the other side are added. The scan costs metadata size times the number of
   * changed objects on every pass.
   */
  private void addChildrenForRecursiveChange(Map<String, ObjectSummary> objects,
      Map<String, ObjectSummary> objectsByPath, Map<String, ObjectSummary> metaData,
      Map<String, ObjectSummary> otherMetaData) {
    List<ObjectSummary> recursivelyChanged = new ArrayList<ObjectSummary>();
    for (ObjectSummary object : objects.values()) {
      ObjectSummary otherObject = otherMetaData.get(object.getObjectUuid());
      if (otherObject != null && object.wasRecursivelyChanged(otherObject)) {
        recursivelyChanged.add(object);
      }
    }
    for (ObjectSummary object : metaData.values()) {
      for (ObjectSummary changed : recursivelyChanged) {
        ObjectSummary otherObject = otherMetaData.get(object.getObjectUuid());
        ObjectSummary otherForChanged = otherMetaData.get(changed.getObjectUuid());
        // The second test finds descendants that sit under the changed object on the other side
        // even when the changed folder has a different path on this side.
        if (StringUtils.pathStartsWith(object.getComparablePath(), changed
            .getComparablePath())
            || (otherObject != null
                && otherForChanged != null && StringUtils.pathStartsWith(otherObject
                .getComparablePath(), otherForChanged.getComparablePath()))) {
          if (otherObject != null) {
            objects.put(object.getObjectUuid(), object);
            if (!object.isObjectDeleted()) {
              objectsByPath.put(object.getComparablePath(), object);
            }
          }
        }
      }
    }
  }

  /**
   * For each object in list1 with no entry in list2 by uuid nor by path, adds the metadata entry
   * of the same uuid from list2's side. Unlike addByPath, nothing is added when a path match
   * already exists.
   */
  private void addDeltas(Map<String, ObjectSummary> list1, Map<String, ObjectSummary> list2,
      Map<String, ObjectSummary> list2ByPath, Map<String, ObjectSummary> metaData) {
    for (ObjectSummary info1 : list1.values()) {
      ObjectSummary info2 = list2.get(info1.getObjectUuid());
      if (info2 == null) {
        info2 = list2ByPath.get(info1.getComparablePath());
      }
      if (info2 == null) {
        ObjectSummary info = metaData.get(info1.getObjectUuid());
        if (info != null) {
          list2.put(info.getObjectUuid(), info);
          if (!info.isObjectDeleted()) {
            list2ByPath.put(info.getComparablePath(), info);
          }
        }
      }
    }
  }

  /**
   * Returns a new map by uuid of the objects that pass the filter's include and exclude paths and
   * are synchronizable. On the target in checkin mode, deleted objects are dropped before any
   * test. Without a filter every synchronizable object passes.
   */
  private Map<String, ObjectSummary> filterObjects(Map<String, ObjectSummary> objects, Connection conn) {
    Map<String, ObjectSummary> newList = new HashMap<String, ObjectSummary>();
    
    // Include paths are upper-cased once here to be matched against comparable paths; for the
    // source connection the list also holds the target paths added by getIncludePaths.
    List<String> upperCaseIncludePaths = new ArrayList<String>();
    for (String includePath : getIncludePaths(conn == sourceRepo)) {
      upperCaseIncludePaths.add(includePath.toUpperCase());
    }

    for (ObjectSummary info : objects.values()) {
      if (conn != targetRepo || !isCheckin() || !info.isObjectDeleted()) {
        // do I include this object?
        boolean exclude = false;
        String comparablePath = info.getComparablePath();
        if (syncOptions.getFilter() != null) {
          boolean include = false;
          testIncludes: {
            // An empty include list includes everything.
            if (syncOptions.getFilter().getIncludePaths().size() == 0) {
              include = true;
            } else {
              for (String includePath : upperCaseIncludePaths) {
                // With recurse, an object passes when it lies under an include path or is an
                // ancestor of one, so the folders leading to an include path are kept. Example:
                // include /A/B keeps /A, /A/B and /A/B/C but not /X or /A/D.
                if (syncOptions.getFilter().getRecurse()) {
                  if (StringUtils.pathStartsWith(comparablePath, includePath)
                      || StringUtils.pathStartsWith(includePath, comparablePath)) {
                    include = true;
                  } else {
                    continue;
                  }
                } else {
                  // Without recurse only an exact, case-insensitive match passes.
                  if (comparablePath.equalsIgnoreCase(includePath)) {
                    include = true;
                  }
                }
              }
            }
            if (!include) {
              exclude = true;
              break testIncludes;
            }
          }
        }

        testExcludes: {
          if (!exclude && syncOptions.getFilter() != null) {
            // Exclude paths here always cover their whole subtree, whatever the recurse flag says.
            for (String excludePath : syncOptions.getFilter().getExcludePaths()) {
              if (StringUtils
                  .pathStartsWith(comparablePath, excludePath.toUpperCase())) {
                exclude = true;
                break testExcludes;
              }
            }
          }
        }

        if (!info.isObjectSynchronizable()) {
          exclude = true;
        }
        if (!exclude) {
          newList.put(info.getObjectUuid(), info);
        }
      }
    }
    return newList;
  }

  /**
   * Returns the configured include paths and, when expanding, also the target comparable path of
   * each include path's source object when that object is live on the target under a different
   * path, so moved or renamed objects still match on both sides. A lookup failure for one path is
   * logged and that path stays unexpanded.
   */
  private List<String> getIncludePaths(boolean shouldExpandIncludes) {
    List<String> includePaths = new ArrayList<String>();
    includePaths.addAll(syncOptions.getFilter().getIncludePaths());
    
    if (shouldExpandIncludes) {
      for (String path : syncOptions.getFilter().getIncludePaths()) {
        try {
          ObjectSummary sourceObject = sourceRepo.getMetaDataByPath(path);
          if (sourceObject != null) {
            ObjectSummary targetObject = targetRepo.getMetaDataById(sourceObject.getObjectUuid());
            if (targetObject != null) {
              String targetPath = targetObject.getComparablePath();
              // A target path equal to the upper-cased include path adds nothing.
              if (!targetObject.isObjectDeleted() && !targetPath.equals(path.toUpperCase())) {
                includePaths.add(targetPath);
              }
            }
          }
        } catch (PersistenceException e) {
          _log.warn("Error encountered while getting metadata", e);
        }
      }
    }
    
    return includePaths;
  }

  /**
   * Recomputes the diffs, lets the filter adjust them, and replaces the stored list only when the
   * new one is not equal to it, carrying each old diff's selection over to the new diffs at the
   * same path. Target changes are committed only when commit is requested and nothing changed; the
   * return value is true only in that case.
   */
  public boolean synchronizeTarget(boolean commit) throws PersistenceException {
    try {
      if (diffs == null) {
        diffs = new ArrayList<Diff>();
      }
      List<Diff> oldDiffs = diffs;
      List<Diff> newDiffsList = findDiffs();
      if (syncOptions.getFilter() != null) {
        syncOptions.getFilter().adjustDiffs(this, newDiffsList, commit);
      }
      hasNewDiffs = false;
      
      if (!oldDiffs.equals(newDiffsList)) {
        diffs = newDiffsList;
        for (Diff diff : oldDiffs) {
          // Selections are restored path by path with exact matches only, and conflicted new diffs
          // keep their computed state because changeConflict is false.
          selectChange(diffs, diff.getPath(), diff.getChangeSelection(), false, false);
        }
        hasNewDiffs = true;
      }

      // A changed list is never committed, so the caller can review the new diffs first.
      if (!hasNewDiffs && commit) {
        commitTargetChanges();
        return true;
      }
      
      return false;
    } finally {
    }
  }

  public boolean hasConflicts() {
    for (Diff diff : diffs) {
      if (diff.isConflict()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects, for each conflicted diff, the uuid of the source object that was found by uuid.
   */
  public Set<String> getConflictedUuids() {
    Set<String> conflicts = new HashSet<String>();
    for (Diff diff : diffs) {
      if (diff.isConflict()) {
        conflicts.add(diff.getSourceObjectByUuid().getObjectUuid());
      }
    }
    return conflicts;
  }
  
  public synchronized COMMIT_RESULT commit() throws PersistenceException {
    return commit(null);
  }
  
  /**
   * Runs the whole commit sequence: create the commit info, ask the listener, read metadata again,
   * recompute diffs and write target-bound changes, then write source-bound changes only if the
   * diffs were unchanged. Synchronized on the request so two commits on it cannot interleave.
   */
  public synchronized COMMIT_RESULT commit(String comment) throws PersistenceException {
    this.comment = comment;
    // The default import comment is assigned to the parameter, so it reaches the commit info while
    // the comment field stays null and getCommitInfo still substitutes per-object commit infos.
    if (this.comment == null && isImport()) {
      comment = Dharma.msg("Dharma.repo.sync.SynchronizationRequest.import_comment");
    }
    
    createCommitInfo(comment);
    if (progressMonitor != null) {
      progressMonitor.setKeepSpinning(true);
      progressMonitor.setProgressMessage(Dharma.msg(
          "Dharma.repo.sync.SynchronizationRequest.VerifyObjectsMessage"));
    }
    SyncListener listener = syncOptions.getSyncListener();
    // The listener sees this request after the commit info exists but before either repository is
    // read again.
    if (listener != null && !listener.confirmCommit(this)) {
      return COMMIT_RESULT.ABORTED;
    }
    
    if (_log.isDebugEnabled()) {
      _log.debug("Preparing to commit changes");
    }
    if (progressMonitor != null) {
      progressMonitor.setProgressMessage(Dharma.msg(
          "Dharma.repo.sync.SynchronizationRequest.GatheringVersionInformationMessage", sourceRepo.getLocation()));
    }
    
    // Metadata is read again because the repositories may have changed since the diffs were shown;
    // synchronizeTarget then compares the recomputed list with the reviewed one.
    gatherObjectsToSynch();
    
    if (progressMonitor != null) {
      progressMonitor.setProgressMessage(Dharma.msg(
          "Dharma.repo.sync.SynchronizationRequest.ExchangingDataMessage", targetRepo.getLocation()));
      progressMonitor.setKeepSpinning(false);
      progressMonitor.setProgress(0);
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Committing target repository changes");
    }

    synchronizeTarget(true);

    // When the diffs differ, neither side has been written, because synchronizeTarget commits the
    // target only for an unchanged list.
    if (hasNewDiffs) {
      if (_log.isDebugEnabled()) {
        _log.debug("Found new diffs, commit aborted");
      }
      return COMMIT_RESULT.DIFFS_CHANGED;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("Committing local repository changes");
    }

    // Source-bound changes are written only after the target commit returned without throwing.
    commitSourceChanges();

    if (progressMonitor != null) {
      progressMonitor.setKeepSpinning(true);
      progressMonitor.setProgressMessage(Dharma.msg(
          "Dharma.repo.sync.SynchronizationRequest.FinishedMessage"));
    }
    
    if (_log.isDebugEnabled()) {
      _log.debug("Commit successful");
    }
    if (syncOptions.getClearCaches()) {
      sourceRepo.clearCache();
      targetRepo.clearCache();
    }
    return COMMIT_RESULT.SUCCESS;
  }

  /**
   * Returns the stored list itself; since synchronizeTarget may replace it, a held reference can
   * fall behind the current diffs.
   */
  public List<Diff> getDiffs() {
    return diffs;
  }

  private void createCommitInfo(String comment) {
    commitInfo = new CommitInfo(comment);
  }

  /**
   * Pairs source and target objects by uuid and builds one Diff per pair in three passes, then
   * sorts the diffs, runs dependency checks on all of them, and applies read-only snapshots, the
   * direction flags and publish permission. Objects that are deleted on every side where they
   * exist produce no diff.
   */
  private List<Diff> findDiffs() throws PersistenceException {
    List<Diff> diffs = new ArrayList<Diff>();
    // Objects are ordered by comparable path, with live objects before deleted ones at the same
    // path; the LinkedHashMaps from getSortedMap keep that order so each pass takes objects path
    // by path.
    ComparatorChain comparator = new ComparatorChain();
    comparator.addComparator(new Comparator<ObjectSummary>() {
      public int compare(ObjectSummary o1, ObjectSummary o2) {
        return o1.getComparablePath().compareTo(o2.getComparablePath());
      }
    });
    comparator.addComparator(new Comparator<ObjectSummary>() {
      public int compare(ObjectSummary o1, ObjectSummary o2) {
        return o1.isObjectDeleted() ?
            (o2.isObjectDeleted() ? 0 : 1) :
              (o2.isObjectDeleted() ? -1 : 0);
      }
    });

    Map<String, ObjectSummary> remainingSourceObjects = getSortedMap(comparator, sourceObjects
        .values());
    Map<String, ObjectSummary> remainingTargetObjects = getSortedMap(comparator, targetObjects
        .values());

    Map<String, ObjectSummary> pass1SourceObjects = getSortedMap(comparator, sourceObjects.values());
    // First pass: objects present on both sides whose parent uuid differs, with at least one side
    // live, for example uuid u under parent P1 in the source and P2 in the target. They are
    // removed from the remaining maps so the later passes do not diff them again.
    while (pass1SourceObjects.size() > 0) {
      ObjectSummary sourceObjectByUuid = pass1SourceObjects.values().iterator().next();
      pass1SourceObjects.remove(sourceObjectByUuid.getObjectUuid());
      ObjectSummary targetObjectByUuid = findByUuid(targetObjects, sourceObjectByUuid
          .getObjectUuid());
      if ((!sourceObjectByUuid.isObjectDeleted()  || (targetObjectByUuid != null && !targetObjectByUuid.isObjectDeleted())) &&
          (targetObjectByUuid != null && sourceObjectByUuid.getObjectParentUuid() != null && !sourceObjectByUuid.getObjectParentUuid().equals(
              targetObjectByUuid.getObjectParentUuid()))) {
        remainingSourceObjects.remove(sourceObjectByUuid.getObjectUuid());
        remainingTargetObjects.remove(targetObjectByUuid.getObjectUuid());
        
        ObjectSummary targetObjectByPath = findBySameName(targetObjectsByPath, sourceObjectByUuid);
        // The same-name target object is considered only in checkin and import modes; other modes
        // pair objects by uuid alone.
        if (!isCheckin() && !isImport()) {
          targetObjectByPath = null;
        }
        addDiff(diffs, sourceObjectByUuid, null, targetObjectByUuid, targetObjectByPath);
      }
    }
    
    // Second pass: every other source object together with its target counterpart by uuid,
    // removing that counterpart from the target remainder.
    while (remainingSourceObjects.size() > 0) {
      ObjectSummary sourceObjectByUuid = remainingSourceObjects.values().iterator().next();
      remainingSourceObjects.remove(sourceObjectByUuid.getObjectUuid());
      ObjectSummary targetObjectByUuid = findByUuid(targetObjects, sourceObjectByUuid
          .getObjectUuid());
      if (targetObjectByUuid != null) {
        remainingTargetObjects.remove(targetObjectByUuid.getObjectUuid());
      }
      if (!sourceObjectByUuid.isObjectDeleted() || (targetObjectByUuid != null && !targetObjectByUuid.isObjectDeleted())) {
        ObjectSummary targetObjectByPath = findBySameName(targetObjectsByPath, sourceObjectByUuid);
        if (!isCheckin() && !isImport()) {
          targetObjectByPath = null;
        }
        addDiff(diffs, sourceObjectByUuid, null, targetObjectByUuid, targetObjectByPath);
      }
    }

    // Third pass: target objects not consumed by the earlier passes, diffed against the source
    // object of the same uuid if one exists.
    while (remainingTargetObjects.size() > 0) {
      ObjectSummary targetObjectByUuid = remainingTargetObjects.values().iterator().next();
      remainingTargetObjects.remove(targetObjectByUuid.getObjectUuid());
      ObjectSummary sourceObjectByUuid = findByUuid(sourceObjects, targetObjectByUuid
          .getObjectUuid());
      if (!targetObjectByUuid.isObjectDeleted() || (sourceObjectByUuid != null && !sourceObjectByUuid.isObjectDeleted())) {
        addDiff(diffs, sourceObjectByUuid, null, targetObjectByUuid, null);
      }
    }

    // Final order: by path, conflicted diffs first within a path, then by the source change's
    // object uuid and the source change type.
    comparator = new ComparatorChain();
    comparator.addComparator(new Comparator<Diff>() {
      public int compare(Diff o1, Diff o2) {
        return o1.getComparablePath().compareTo(o2.getComparablePath());
      }
    });
    comparator.addComparator(new Comparator<Diff>() {
      public int compare(Diff o1, Diff o2) {
        return o1.isConflict() ? 
            (o2.isConflict() ? 0 : -1) :
              (o2.isConflict() ? 1 : 0);
      }
    });
    comparator.addComparator(new Comparator<Diff>() {
      public int compare(Diff o1, Diff o2) {
        return o1.getSourceChange().getNewObjectInfo().getObjectUuid().compareTo(
            o2.getSourceChange().getNewObjectInfo().getObjectUuid());
      }
    });
    comparator.addComparator(new Comparator<Diff>() {
      public int compare(Diff o1, Diff o2) {
        return o1.getSourceChangeType().compareTo(o2.getSourceChangeType());
      }
    });
    Collections.sort(diffs, comparator);

    // Each diff is checked against every other diff in the list.
    checkDependencies(diffs, diffs, false);
    
    boolean canPublishToSource = canPublishTo(getSourceRepo());
    boolean canPublishToTarget = canPublishTo(getTargetRepo());

    Iterator<Diff> itr = diffs.iterator();
    while (itr.hasNext()) {
      Diff diff = itr.next();
      // A source repository opened on a snapshot is read-only: every diff is deselected and its
      // source-side change disabled.
      if (!StringUtils.isEmpty(sourceRepo.getCurrentSnapshot())) {
        diff.selectNoChange();
        diff.disableChange(diff.getChange(ChangeSelection.SOURCE), Dharma.msg("Dharma.repo.sync.SynchronizationRequest.read_only"));
      } else if (!StringUtils.isEmpty(targetRepo.getCurrentSnapshot())) {
        if (diff.getChangeSelection() == ChangeSelection.TARGET) {
          diff.selectSourceChange();
          if (diff.getChangeSelection() == ChangeSelection.TARGET) {
            diff.selectNoChange();
          }
        }
        diff.disableChange(diff.getChange(ChangeSelection.TARGET), Dharma.msg("Dharma.repo.sync.SynchronizationRequest.read_only"));
      }
      // Diffs whose selected direction the flags do not allow are removed from the list; a diff
      // holds one selection, so at most one of the two removes runs per diff.
      if (!shouldSynchSource() && diff.getChangeSelection() == ChangeSelection.SOURCE) {
        itr.remove();
      }
      if (!shouldSynchTarget() && diff.getChangeSelection() == ChangeSelection.TARGET) {
        itr.remove();
      }
      // Missing publish rights disable that side's change on every diff.
      if (!canPublishToSource) {
        diff.disableChange(diff.getSourceChange(), Dharma.msg("Dharma.repo.sync.SynchronizationRequest.sourcePublish.denied.message"));
      }
      if (!canPublishToTarget) {
        diff.disableChange(diff.getTargetChange(), Dharma.msg("Dharma.repo.sync.SynchronizationRequest.targetPublish.denied.message"));
      }
    }
    
    return diffs;
  }

  /**
   * Only HTTP connections are asked, and only outside import and checkin modes; every other
   * connection counts as publishable.
   */
  private final boolean canPublishTo(Connection connection) {
    boolean canPublish = true;
    if (!isImport() && !isCheckin() && (connection instanceof HttpRepoConnection)) {
      canPublish =
        ((HttpRepoConnection) connection).canPublish((DharmaAuthentication) connection.getCredentials());
    }
    return canPublish;
  }

  /**
   * Returns a LinkedHashMap keyed by uuid in the comparator's order, so repeatedly removing the
   * first value walks the objects in sorted order.
   */
  private Map<String, ObjectSummary> getSortedMap(ComparatorChain comparator, Collection<ObjectSummary> objects) {
    Map<String, ObjectSummary> remainingSourceObjects = new LinkedHashMap<String, ObjectSummary>();
    List<ObjectSummary> sl = new ArrayList<ObjectSummary>(objects);
    Collections.sort(sl, comparator);
    for (ObjectSummary info : sl) {
      remainingSourceObjects.put(info.getObjectUuid(), info);
    }
    return remainingSourceObjects;
  }

  /**
   * Keeps deletes and their dependents moving the same way. If the other diff selects, in a
   * different direction and not as a replacement, a delete of the object that is this diff's new
   * parent, it is switched to this diff's direction. If this diff's selected change is a delete,
   * an other diff whose opposite change had the deleted object as old parent is switched too, and
   * an other diff whose opposite change adds something under the deleted path gets its change in
   * this direction enabled, described and selected.
   */
  private void checkDeleteDependency(List<Diff> diffs, Diff diff, Diff otherDiff) {
    Change thisChange = diff.getSelectedChange();
    Change otherChange = otherDiff.getSelectedChange();
    if (thisChange != null
        && otherChange != null
        && diff.getChangeSelection() != otherDiff.getChangeSelection()
        && otherChange.getChangeType() == ChangeType.DELETE
        && !otherDiff.isReplacing()
        && otherChange.getNewObjectInfo().getObjectUuid().equals(
            thisChange.getNewObjectInfo().getObjectParentUuid())) {
      selectChange(diffs, otherChange.getNewObjectInfo().getObjectPath(),
          diff.getChangeSelection(), false, true);
    }

    Change change = null;
    Change otherUndoChange = null;
    // change is this diff's selected change; otherChange is the other diff's change in the
    // opposite direction and otherUndoChange its change in this diff's direction.
    if (diff.getChangeSelection() == ChangeSelection.SOURCE) {
      change = diff.getSourceChange();
      otherChange = otherDiff.getTargetChange();
      otherUndoChange = otherDiff.getSourceChange();
    } else if (diff.getChangeSelection() == ChangeSelection.TARGET) {
      change = diff.getTargetChange();
      otherChange = otherDiff.getSourceChange();
      otherUndoChange = otherDiff.getTargetChange();
    }
    if (change != null) {
      if (change.getChangeType() == ChangeType.DELETE) {
        if (otherDiff.getChangeSelection() != diff.getChangeSelection()) {
          if (StringUtils.equals(
              otherUndoChange.getOldObjectInfo().getObjectParentUuid(), change.getOldObjectInfo()
                  .getObjectUuid())) {
            selectChange(diffs, otherDiff.getPath(), diff.getChangeSelection(), false, false);
          }
        }
        // Example: this diff deletes /A from the source and another diff would add /A/x to the
        // target; that diff's source-side change is enabled and selected instead, so /A/x follows
        // /A.
        if (otherChange.getChangeType() == ChangeType.ADD
            && StringUtils.pathStartsWith(otherChange.getNewObjectInfo().getComparablePath(),
                change.getNewObjectInfo().getComparablePath())) {
          otherUndoChange.setEnabled(true);
          otherUndoChange.setChangeDetails(Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.DeleteDetailMessage", otherUndoChange
                  .getNewObjectInfo().getObjectPath(), diff
                  .getSelectionDestinationText(this, diff.getChangeSelection())));
          otherDiff.selectChange(diff.getChangeSelection());
        }
      }
    }
  }

  private ObjectSummary findByUuid(Map<String, ObjectSummary> objects, String uuid) {
    return objects.get(uuid);
  }

  /**
   * Looks up the upper-cased path and returns null when it is absent.
   */
  ObjectSummary findByPath(Map<String, ObjectSummary> objectsByPath, String path) {
    ObjectSummary info = objectsByPath.get(path.toUpperCase());
    if (info != null) {
      return info;
    }
    return null;
  }

  /**
   * Returns the object at the same path, or else the first object with a different uuid, the same
   * parent uuid and a name matching under StringUtils.equals with its flag set; the fallback scans
   * the whole map, so map order decides between several matches.
   */
  ObjectSummary findBySameName(Map<String, ObjectSummary> objectsByPath, ObjectSummary info) {
    ObjectSummary byPath = this.findByPath(objectsByPath, info.getComparablePath());
    if (byPath != null) {
      return byPath;
    }
    for (ObjectSummary object : objectsByPath.values()) {
      if (!StringUtils.equals(object.getObjectUuid(), info.getObjectUuid()) &&
          StringUtils.equals(object.getObjectParentUuid(), info.getObjectParentUuid()) &&
          StringUtils.equals(object.getObjectName(), info.getObjectName(), true)) {
        return object;
      }
    }
    return null;
  }

  /**
   * Creates the Diff for one object pair and picks its direction, or drops it, by the first
   * matching case below. Nothing is recorded when both objects exist with the same deleted state
   * and equal versions, unless in import mode. Every recorded diff still passes the
   * read-permission check in addDiff(List, Diff).
   */
  private void addDiff(List<Diff> diffs, ObjectSummary sourceObjectByUuid, ObjectSummary sourceObjectByPath,
      ObjectSummary targetObjectByUuid, ObjectSummary targetObjectByPath) {
    Diff diff = new Diff(this, sourceObjectByUuid, sourceObjectByPath, targetObjectByUuid,
        targetObjectByPath);

    if (isImport()
        || (sourceObjectByUuid == null || targetObjectByUuid == null)
        || (sourceObjectByUuid.isObjectDeleted() !=
          targetObjectByUuid.isObjectDeleted())
        || !sourceObjectByUuid.getObjectVersion().isEqualTo(targetObjectByUuid.getObjectVersion())) {

      // Only on the source: add it to the target unless the source object is deleted.
      if ((targetObjectByUuid == null && targetObjectByPath == null)
          && (sourceObjectByUuid != null || sourceObjectByPath != null)) {
        if (!sourceObjectByUuid.isObjectDeleted()) {
          diff.selectTargetChange();
          addDiff(diffs, diff);
        }
      } else if ((targetObjectByUuid != null || targetObjectByPath != null)
          && (sourceObjectByUuid == null && sourceObjectByPath == null)) {
        // only present in the target
        if (!targetObjectByUuid.isObjectDeleted() && !isImport()) {
          diff.selectSourceChange();
          addDiff(diffs, diff);
        }
      } else if (targetObjectByUuid != null
          && targetObjectByUuid.isObjectDeleted()
          && sourceObjectByUuid != null
          && sourceObjectByUuid.isObjectDeleted()) {
        // ignore, both are deleted
      } else if (targetObjectByPath != null
          && sourceObjectByUuid != null
          && !sourceObjectByUuid.isObjectDeleted()
          && !targetObjectByPath.isObjectDeleted()
          && !targetObjectByPath.getObjectUuid().equals(sourceObjectByUuid.getObjectUuid())
          && (isImport() || targetObjectByUuid == null
              || sourceObjectByUuid.getObjectVersion().isNewerThan(
                  targetObjectByUuid.getObjectVersion()))) {
        ObjectSummary sourceObjectForTargetByPath = null;
        if (targetObjectByPath != null) {
          sourceObjectForTargetByPath = sourceMetaData.get(targetObjectByPath.getObjectUuid());
          if (sourceObjectForTargetByPath != null
              && !sourceObjectForTargetByPath.isObjectDeleted()
              && StringUtils.equals(sourceObjectForTargetByPath.getObjectName(), sourceObjectByUuid
                  .getObjectName(), true)) {
            sourceObjectForTargetByPath = null;
          }
        }
        if (sourceObjectForTargetByPath == null) {
          diff.selectNoChange();
          diff.setConflict(true, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.SameNameTargetConfictMessage"));
        } else {
          diff.selectTargetChange();
        }
        addDiff(diffs, diff);
      } else if (sourceObjectByPath != null
          && targetObjectByUuid != null
          && !targetObjectByUuid.isObjectDeleted()
          && !sourceObjectByPath.isObjectDeleted()
          && !sourceObjectByPath.getObjectUuid().equals(targetObjectByUuid.getObjectUuid())
          && (sourceObjectByUuid == null || targetObjectByUuid.getObjectVersion().isNewerThan(
              sourceObjectByUuid.getObjectVersion()))) {
        ObjectSummary targetObjectForSourceByPath = null;
        if (sourceObjectByPath != null) {
          targetObjectForSourceByPath = targetMetaData.get(sourceObjectByPath.getObjectUuid());
          if (targetObjectForSourceByPath != null
              && !targetObjectForSourceByPath.isObjectDeleted()
              && StringUtils.equals(targetObjectForSourceByPath.getObjectName(),
                  targetObjectByUuid.getObjectName(), true)) {
            targetObjectForSourceByPath = null;
          }
        }
        if (targetObjectForSourceByPath == null) {
          diff.selectNoChange();
          diff.setConflict(true, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.SameNameSourceConfictMessage"));
        } else {
          diff.selectSourceChange();
        }
        addDiff(diffs, diff);
      } else if (!isImport() || sourceObjectByUuid == null || !sourceObjectByUuid.isObjectDeleted()) {
        // An import over a deleted target object writes to the target.
        if (isImport() && diff.getTargetObject() != null
            && diff.getTargetObject().isObjectDeleted()) {
          diff.selectTargetChange();
          addDiff(diffs, diff);
        } else if (isImport()) {
          if (diff.getSourceObject().getObjectVersion().isNewerThan(
              diff.getTargetObject().getObjectVersion())) {
            diff.selectTargetChange();
          } else if (diff.getSourceObject().getObjectVersion().isOlderThan(
              diff.getTargetObject().getObjectVersion())) {
            diff.selectNoChange(Dharma.msg(
                "Dharma.repo.sync.SynchronizationRequest.OlderVersionMessage",
                ChangeSelection.NONE.name));
          } else if (diff.getSourceObject().getObjectVersion().isEqualTo(diff.getTargetObject().getObjectVersion())) {
            diff.selectNoChange(Dharma.msg(
                "Dharma.repo.sync.SynchronizationRequest.SameVersionMessage",
                ChangeSelection.NONE.name));
          } else {
            diff.setConflict(true, Dharma.msg(
                "Dharma.repo.sync.SynchronizationRequest.NotDerivedMessage", ChangeSelection.NONE.name));
          }
          addDiff(diffs, diff);
        } else if (sourceObjectByUuid != null
            && targetObjectByUuid != null
            && targetObjectByUuid.getObjectVersion().isNewerThan(sourceObjectByUuid.getObjectVersion())) {
          // A newer target version is written back into the source.
          if (!isImport()) {
            diff.selectSourceChange();
            addDiff(diffs, diff);
          }
        } else if (sourceObjectByUuid != null
            && targetObjectByUuid != null
            && sourceObjectByUuid.getObjectVersion().isNewerThan(targetObjectByUuid.getObjectVersion())) {
          // A newer source version goes to the target.
          diff.selectTargetChange();
          addDiff(diffs, diff);
        } else if (sourceObjectByUuid != null && targetObjectByUuid != null
            && sourceObjectByUuid.isObjectDeleted()
            && sourceObjectByUuid.getObjectUuid().equals(targetObjectByUuid.getObjectUuid())
            && isNewer(sourceObjectByUuid, sourceObjects, targetObjects)) {
          // A deleted source object goes to the target when isNewer finds it missing on the target
          // or newer on the source, looking at parents in turn while versions are equal.
          diff.selectTargetChange();
          addDiff(diffs, diff);
        } else if (!isCheckin() && sourceObjectByUuid != null && targetObjectByUuid != null
            && targetObjectByUuid.isObjectDeleted()
            && sourceObjectByUuid.getObjectUuid().equals(targetObjectByUuid.getObjectUuid())
            && isNewer(targetObjectByUuid, targetObjects, sourceObjects)) {
          // Mirror rule for a deleted target object, not used in checkin mode.
          if (!isImport()) {
            diff.selectSourceChange();
            addDiff(diffs, diff);
          }
        } else if (sourceObjectByUuid != null && targetObjectByUuid != null
            && sourceObjectByUuid.isObjectDeleted()
            && !targetObjectByUuid.isObjectDeleted()) {
          // Deleted on the source but live on the target: checkin pushes the delete to the target,
          // other modes bring the target's live object back into the source.
          if (!isImport()) {
            if (isCheckin()) {
              diff.selectTargetChange();
            } else {
              diff.selectSourceChange();
            }
            addDiff(diffs, diff);
          }
        } else if (sourceObjectByUuid != null && targetObjectByPath != null
            && sourceObjectByUuid.isObjectDeleted()
            && !targetObjectByPath.isObjectDeleted()) {
          // Same rule when the live target object was found by path.
          if (!isImport()) {
            if (isCheckin()) {
              diff.selectTargetChange();
            } else {
              diff.selectSourceChange();
            }
            addDiff(diffs, diff);
          }
        } else if (sourceObjectByUuid != null && targetObjectByUuid != null
            && !sourceObjectByUuid.isObjectDeleted()
            && targetObjectByUuid.isObjectDeleted()) {
          // Live on the source but deleted on the target: the target change is selected.
          diff.selectTargetChange();
          addDiff(diffs, diff);
        } else if (sourceObjectByPath != null && targetObjectByUuid != null
            && !sourceObjectByPath.isObjectDeleted()
            && targetObjectByUuid.isObjectDeleted()) {
          diff.selectTargetChange();
          addDiff(diffs, diff);
        } else if (sourceObjectByUuid != null && targetObjectByUuid != null) {
          // Both changed, so the diff must be resolved manually
          diff.selectNoChange();
          diff.setConflict(true, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.NonDerivedObjectsMessage"));
          addDiff(diffs, diff);
        }
      }
    }
  }

  /**
   * Checkin mode is decided by the type of the options object, not by the flags.
   */
  private boolean isCheckin() {
    return syncOptions instanceof CheckinOptions;
  }

  /**
   * Drops the diff without notice when any live source object in it, or an ancestor of it in the
   * source metadata, is unreadable; for diffs aimed at the source the same check also runs on the
   * live target objects.
   */
  private void addDiff(List<Diff> diffs, Diff diff) {
    // check if details can be read
    if ((diff.getSourceObjectByUuid() != null && !diff.getSourceObjectByUuid().isObjectDeleted() &&
        !canRead(sourceMetaData, sourceRepo, diff.getSourceObjectByUuid())) ||
        (diff.getSourceObjectByPath() != null && !diff.getSourceObjectByPath().isObjectDeleted() &&
            !canRead(sourceMetaData, sourceRepo, diff.getSourceObjectByPath()))) {
      return; // information not visible
    }
    if (diff.getChangeSelection() == ChangeSelection.SOURCE &&
            ((diff.getTargetObjectByUuid() != null && !diff.getTargetObjectByUuid().isObjectDeleted() &&
            !canRead(targetMetaData, targetRepo, diff.getTargetObjectByUuid())) ||
            (diff.getTargetObjectByPath() != null && !diff.getTargetObjectByPath().isObjectDeleted() &&
                !canRead(targetMetaData, targetRepo, diff.getTargetObjectByPath())))) {
      return; // information not visible
    }
    diffs.add(diff);
  }

  /**
   * Checks the object, then each ancestor reached through parent uuids in the given metadata; the
   * walk stops at the root or at the first ancestor missing from the metadata, which counts as
   * readable. Example: for /A/B/c with B unreadable the result is false even though c is readable.
   */
  static boolean canRead(Map<String, ObjectSummary> metaData, Connection repo, ObjectSummary info) {
    if (!info.canRead(repo.getCredentials())) { return false; }

    String parentUuid = info.getObjectParentUuid();
    while (parentUuid != null) {
      ObjectSummary parent = metaData.get(parentUuid);
      if (parent == null) { break; }
      if (!parent.canRead(repo.getCredentials())) { return false; }
      parentUuid = parent.getObjectParentUuid();
    }
    
    return true;
  }

  /**
   * Deletion is allowed only when every metadata entry at or under the object's comparable path is
   * both readable and writable; this scans the whole metadata.
   */
  static boolean canDelete(Map<String, ObjectSummary> metaData, Connection repo, ObjectSummary info) {
    String path = info.getComparablePath();
    
    for (ObjectSummary entry : metaData.values()) {
      if (StringUtils.pathStartsWith(entry.getComparablePath(), path)) {
        if (!entry.canRead(repo.getCredentials()) || !entry.canWrite(repo.getCredentials())) {
          return false;
        }
      }
    }
    
    return true;
  }

  /**
   * Looks the object up by uuid in the first map and continues with isNewer(String).
   */
  private boolean isNewer(ObjectSummary objectByPath, Map<String, ObjectSummary> sourceObjects,
      Map<String, ObjectSummary> targetObjects) {
    ObjectSummary source = findByUuid(sourceObjects, objectByPath.getObjectUuid());
    if (source != null && isNewer(source.getObjectUuid(), sourceObjects, targetObjects)) { return true; }
    return false;
  }

  /**
   * Walks up the parent chain: true when the object is missing from the second map or strictly
   * newer in the first; on equal versions the parent decides; false when older, when neither newer
   * nor equal, or when the uuid is missing from the first map, which includes the root's null
   * parent. Example: equal versions whose parent is newer in the first map give true.
   */
  private boolean isNewer(String uuid, Map<String, ObjectSummary> sourceObjects,
      Map<String, ObjectSummary> targetObjects) {
    ObjectSummary source = findByUuid(sourceObjects, uuid);
    if (source != null) {
      ObjectSummary target = findByUuid(targetObjects, source.getObjectUuid());
      if (target == null) { return true; }
      if (source.getObjectVersion().isNewerThan(target.getObjectVersion())) { return true; }
      if (source.getObjectVersion().isEqualTo(target.getObjectVersion())) { return isNewer(source
          .getObjectParentUuid(), sourceObjects, targetObjects); }
    }
    return false;
  }

  /**
   * Same tests as isUpdate and isPublish.
   */
  private boolean shouldSynchSource() {
    return (synchFlags & SYNCH_SOURCE) != 0;
  }

  private boolean shouldSynchTarget() {
    return (synchFlags & SYNCH_TARGET) != 0;
  }

  /**
   * Collects the target-side change of each diff selected for the target, in list order;
   * commitChanges sorts them again.
   */
  public List<Change> getTargetChanges() {
    List<Change> changes = new ArrayList<Change>();
    Iterator<Diff> diffIter = diffs.iterator();
    while (diffIter.hasNext()) {
      Diff diff = diffIter.next();
      if (diff.getChangeSelection() == ChangeSelection.TARGET) {
        changes.add(diff.getTargetChange());
      }
    }
    return changes;
  }

  public List<Change> getSourceChanges() {
    List<Change> changes = new ArrayList<Change>();
    Iterator<Diff> diffIter = diffs.iterator();
    while (diffIter.hasNext()) {
      Diff diff = diffIter.next();
      if (diff.getChangeSelection() == ChangeSelection.SOURCE) {
        changes.add(diff.getSourceChange());
      }
    }
    return changes;
  }

  /**
   * These bulk selections call the diffs directly and skip checkDependencies, unlike the
   * path-based select methods.
   */
  public void selectAllTargetChanges() {
    for (Diff diff : diffs) {
      diff.selectTargetChange();
    }
  }

  public void selectAllSourceChanges() {
    for (Diff diff : diffs) {
      diff.selectSourceChange();
    }
  }

  public void selectNoChanges() {
    for (Diff diff : diffs) {
      diff.selectNoChange();
    }
  }

  /**
   * Does nothing without selected target changes. The pre-snapshot is saved without a commit of
   * its own, the post-snapshot is saved and committed.
   */
  private void commitTargetChanges() {
    List<Change> targetChanges = getTargetChanges();
    if (targetChanges.size() > 0) {
      if (syncOptions.getCreatePreSnapshotOnTarget()) {
        createSnapshot(targetRepo, "Dharma.repo.sync.SynchronizationRequest.pre_snapshot", false);
      }

      commitChanges(SYNCH_TARGET, targetChanges, sourceRepo, targetRepo, targetMetaData);

      if (syncOptions.getCreatePostSnapshotOnTarget()) {
        createSnapshot(targetRepo, "Dharma.repo.sync.SynchronizationRequest.post_snapshot", true);
      }
    }
  }

  /**
   * Mirror of commitTargetChanges: objects are read from the target and written into the source,
   * then the source cache is cleared when requested.
   */
  private void commitSourceChanges() {
    List<Change> sourceChanges = getSourceChanges();
    if (sourceChanges.size() > 0) {
      if (syncOptions.getCreatePreSnapshotOnSource()) {
        createSnapshot(sourceRepo, "Dharma.repo.sync.SynchronizationRequest.pre_snapshot", false);
      }

      commitChanges(SYNCH_SOURCE, sourceChanges, targetRepo, sourceRepo, sourceMetaData);

      if (syncOptions.getCreatePostSnapshotOnSource()) {
        createSnapshot(sourceRepo, "Dharma.repo.sync.SynchronizationRequest.post_snapshot", true);
      }
      if (syncOptions.getClearCaches()) {
        sourceRepo.clearCache();
      }
    }
  }

  /**
   * Builds the tag from the message key, the configured snapshot name and the current time; the
   * description is the commit comment, or the tag when that is empty. A failure only logs a
   * warning, so the synchronization continues without the snapshot.
   */
  private void createSnapshot(Connection repo, String key, boolean commit) {
    long time = System.currentTimeMillis();
    String snapshotName = syncOptions.getSnapshotName();
    String tag = Dharma.msg(key, snapshotName, Dharma.getDateTimeFormat().format(
        new Date(time)));
    String description = comment;
    if (StringUtils.isEmpty(description)) {
      description = tag;
    }
    RepoSnapshotInfo snapshot = new RepoSnapshotInfo(tag, description, time);
    
    try {
      repo.saveSnapshot(snapshot);
      if (commit) {
        repo.commit();
      }
    } catch (PersistenceException e) {
      _log.warn("Unable to create snapshot " + tag);
    }
  }

  /**
   * Writes one side's selected changes into toRepo, reading the objects from fromRepo. Order:
   * decide on secure commits, sort the changes, check out what will be touched, apply each change
   * with listener calls before and after, then check in or commit. On any failure toRepo is rolled
   * back, its auto-checkouts are checked in again, and the failure surfaces as DharmaException.
   */
  private void commitChanges(int syncSide, List<Change> changes, Connection fromRepo, Connection toRepo, Map<String, ObjectSummary> toMetaData) {
    SyncListener listener = syncOptions.getSyncListener();
    boolean secureCommits = false;
    // Secure commits are used only when writing the target outside import mode with credentials
    // that lack promote rights.
    if (syncSide == SYNCH_TARGET && (!isImport() && !AclUtils.canPromote(toRepo.getCredentials()))) {
      secureCommits = true;
    }
        
    Set<String> checkins = new HashSet<String>();
    Set<Checkout> actualCheckouts = new HashSet<Checkout>();
    CommitContext context = CommitContext.create(commitInfo);
    try {
      sortForCommit(changes);
      HashSet<String> deleted = new HashSet<String>();
      // Auto-checkout: adds check out the new object, modifies and moves check out the old object
      // plus any other object already at the new name under the old parent, deletes check out
      // their whole subtree.
      if (toRepo.useCheckout() && syncOptions.shouldAutoCheckout()) {
        List<String> nonRecurseCheckouts = new ArrayList<String>();
        List<String> recurseCheckouts = new ArrayList<String>();

        for (Change change : changes) {
          switch (change.getChangeType()) {
          case ADD:
            nonRecurseCheckouts.add(change.getNewObjectInfo().getObjectUuid());
            break;

          case MOVE:
          case MODIFY:
            nonRecurseCheckouts.add(change.getOldObjectInfo().getObjectUuid());
            String path = change.getOldObjectInfo().getObjectParentPath() + "/" +
              change.getNewObjectInfo().getObjectName();
            IDharmaObject existingObject = toRepo.getByPath(path, GetOptions.NO_SECURE);
            if (existingObject != null &&
                !StringUtils.equals(existingObject.getDharmaUuid(), change.getOldObjectInfo().getObjectUuid())) {
              nonRecurseCheckouts.add(existingObject.getDharmaUuid());
            }
            break;

          case DELETE:
            recurseCheckouts.add(change.getNewObjectInfo().getObjectUuid());
            break;
          }
        }
        
        if (nonRecurseCheckouts.size() > 0) {
          actualCheckouts.addAll(toRepo.checkout(nonRecurseCheckouts, false, syncOptions.shouldOverrideCheckout(), true, false));
        }
        if (recurseCheckouts.size() > 0) {
          actualCheckouts.addAll(toRepo.checkout(recurseCheckouts, true, syncOptions.shouldOverrideCheckout(), true, false));
        }
      }
      
      // Counted from all selected diffs of both sides, not just this call's list.
      int numChanges = getNumChanges();
      for (Change change : changes) {
        IDharmaObject newObject = fromRepo.getById(change.getNewObjectInfo()
            .getObjectUuid(), GetOptions.NO_SECURE);
        
        // The parent is resolved in the destination by uuid first, then by the new parent path
        // through the destination side's path map.
        if (change.getNewObjectInfo().getObjectParentUuid() != null) {
          IDharmaObject parent = toRepo.getById(change.getNewObjectInfo()
              .getObjectParentUuid(), GetOptions.NO_SECURE);
          if (parent == null) {
            String newParentPath = StringUtils.getParentPathComponent(change
                .getNewObjectInfo().getObjectPath(), '/');
            ObjectSummary info = null;
            if (syncSide == SYNCH_TARGET) {
              info = findByPath(targetObjectsByPath, newParentPath
                  .toUpperCase());
            } else {
              info = findByPath(sourceObjectsByPath, newParentPath
                  .toUpperCase());
            }
            if (info != null) {
              parent = toRepo.getById(info.getObjectUuid(),
                  GetOptions.NO_SECURE);
              // A change is skipped only when a parent summary was found by path but its object is
              // missing from toRepo and the parent path is not empty; without any summary the
              // object keeps the parent it came with.
              if (!newParentPath.equals("") && (parent == null)) {
                _log.warn(change.getNewObjectInfo()
                        + " would have no parent and is being skipped");
                continue;
              }
            }
          }
          if (newObject != null && parent != null) {
            newObject.setDharmaParentObject(parent);
          }
        }
        
        // An object missing from fromRepo can only be deleted; other change types are dropped with
        // a warning.
        if (newObject == null && change.getChangeType() != ChangeType.DELETE) {
          _log.warn(change.getNewObjectInfo()
                  + " is unreferenced and being dropped");
          continue;
        } else {
          switch (change.getChangeType()) {
            case ADD:
              if (progressMonitor != null) {
                progressMonitor.setProgressMessage(Dharma.msg(
                    "Dharma.repo.sync.SynchronizationRequest.AddMonitorMessage",
                    change.getNewObjectInfo().getObjectPath()));
              }
              // Each touched uuid is recorded for the later check-in.
              checkins.add(change.getNewObjectInfo().getObjectUuid());
              updateVersion(syncSide, newObject, targetMetaData, toRepo, context);
              if (listener != null) {
                listener.notifyPreAdd(this, syncSide, change, fromRepo, toRepo, newObject);
              }
              toRepo.synchAdd(newObject, secureCommits);
              if (listener != null) {
                listener.notifyAdd(this, syncSide, change, newObject);
              }
              break;
              
            case MODIFY:
              if (progressMonitor != null) {
                progressMonitor.setProgressMessage(Dharma.msg(
                    "Dharma.repo.sync.SynchronizationRequest.ModifyMonitorMessage",
                    newObject.getDharmaPath()));
              }
              checkins.add(change.getOldObjectInfo().getObjectUuid());
              updateVersion(syncSide, newObject, targetMetaData, toRepo, context);
              if (listener != null) {
                listener.notifyPreModify(this, syncSide, change, fromRepo, toRepo, newObject);
              }
              toRepo.synchModify(newObject, secureCommits);
              if (listener != null) {
                listener.notifyModify(this, syncSide, change, newObject);
              }
              break;
              
            case DELETE:
              // Deletes fall back to the destination's own object when fromRepo no longer has it;
              // with neither, the change is dropped.
              IDharmaObject existingObject = toRepo.getById(change.getNewObjectInfo().getObjectUuid(), GetOptions.NO_SECURE);
              
              if (newObject == null && existingObject == null) {
                _log.warn(change.getNewObjectInfo() + " is unreferenced and being dropped");
                continue;
              } else if (newObject == null) {
                newObject = existingObject;
              }
              
              if (progressMonitor != null) {
                progressMonitor.setProgressMessage(Dharma.msg(
                    "Dharma.repo.sync.SynchronizationRequest.DeleteDetailMessage",
                    change.getNewObjectInfo().getObjectPath(), ""));
              }
              // Restore the version, timestamp and modifier of the revision before the delete
              if (change.getOldObjectInfo() != null) {
                newObject.setDharmaVersion(change.getOldObjectInfo().getObjectVersion().copy());  
                newObject.setModifiedTimestamp(change.getOldObjectInfo().getObjectModifiedTimestamp());
                newObject.setLastModifiedBy(change.getOldObjectInfo().getObjectLastModifiedBy());
              }

              // Every destination entry under the deleted path is recorded for check-in, since the
              // delete covers the whole subtree.
              addCheckins(checkins, existingObject.getDharmaPath(), true, toMetaData);
              updateVersion(syncSide, newObject, targetMetaData, toRepo, context);
              if (listener != null) {
                listener.notifyPreDelete(this, syncSide, change, fromRepo, toRepo, newObject, false);
              }
              toRepo.synchDelete(newObject, secureCommits, false);
              if (listener != null) {
                listener.notifyDelete(this, syncSide, change, newObject, false);
              }
              deleted.add(change.getNewObjectInfo().getObjectPath());
              break;
            
            case MOVE:
              if (progressMonitor != null) {
                progressMonitor.setProgressMessage(Dharma.msg(
                    "Dharma.repo.sync.SynchronizationRequest.MoveMonitorMessage",
                    change.getOldObjectInfo().getObjectPath(), newObject.getDharmaPath()));
              }
              checkins.add(newObject.getDharmaUuid());
                updateVersion(syncSide, newObject, targetMetaData, toRepo, context);
                if (listener != null) {
                  listener.notifyPreMove(this, syncSide, change, fromRepo, toRepo, newObject);
                }
                toRepo.synchMove(newObject, secureCommits);
              if (listener != null) {
                listener.notifyMove(this, syncSide, change, newObject);
              }
              break;
          }
        }
        
        if (progressMonitor != null) {
          // Progress uses the shared counter: with three target and two source changes, the target
          // run ends at 3/5 = 0.6 and the source run at 5/5. Skipped changes do not advance it.
          progressMonitor.setRelativeProgress((double) ++changesApplied / numChanges);
        }
      }
      
      if (progressMonitor != null) {
        progressMonitor.setKeepSpinning(true);
        progressMonitor.setProgressMessage(Dharma.msg(
            "Dharma.repo.sync.SynchronizationRequest.CommitMonitorMessage",
            syncSide == SYNCH_SOURCE ?
                Dharma.msg("Dharma.repo.sync.SynchronizationRequest.CommitSource") :
                Dharma.msg("Dharma.repo.sync.SynchronizationRequest.CommitTarget")));
      }
      
      // With checkouts and auto-checkin the recorded uuids are checked in with the commit context,
      // passing true only for a checkin writing into the source; otherwise missing commit details
      // are fetched first and the whole transaction is committed.
      if (toRepo.useCheckout() && syncOptions.shouldAutoCheckin() && checkins.size() > 0) {
        toRepo.checkin(new ArrayList<String>(checkins), isCheckin() && syncSide == SYNCH_SOURCE, false,
            context);
      } else {
        populateCommitInfos(fromRepo, context);
        toRepo.commit(context);
      }
      
      if (progressMonitor != null) {
        progressMonitor.setKeepSpinning(false);
      }
    } catch (final Throwable pe) {
      try {
        toRepo.rollback();
        if (pe instanceof DharmaException) {
          throw (DharmaException) pe;
        } else if (pe instanceof PersistenceException) {
            throw new DharmaException(pe.getMessage(), pe, true);        
        } else {
          throw new DharmaException(pe);
        }
      } catch (PersistenceException e) {
        _log.error("Unable to rollback synchronization", e);
        throw pe instanceof DharmaException ? (DharmaException) pe : pe instanceof PersistenceException
            ? new DharmaException(pe.getMessage(), pe, true) : new DharmaException(pe);
      } finally {
        // Runs only after a failure: the objects this call checked out are checked in again, and
        // if that fails a second rollback is tried, with every further error only logged.
        List<String> coUuids = new ArrayList<String>();
        for (Checkout co : actualCheckouts) {
          coUuids.add(co.getObjectUuid());
        }
        try {
          toRepo.checkin(coUuids, false, false, context);
        } catch (final Throwable t) {
          _log.error("Unable to rollback checkouts", t);
          try {
            toRepo.rollback();
          } catch (Throwable t2) {
            _log.error("Unable to rollback checkouts rollback", t2);
          }
        }
      }
    }
  }

  /**
   * Fetches from fromRepo the full commit records for the per-object commit infos that
   * getCommitInfo added with an empty comment and replaces them in the context; the shared commit
   * info is left alone. A fetch failure is logged and the context keeps the partial entries.
   */
  private void populateCommitInfos(Connection fromRepo, CommitContext context) {
    List<String> uuids = new ArrayList<String>(context.size());
    for (CommitInfo info : context.values()) {
      if (info != commitInfo && StringUtils.isEmpty(info.getComment())) {
        uuids.add(info.getUuid());
      }
    }
    
    try {
      List<CommitInfo> commitInfos = fromRepo.getCommitInfo(uuids);
      for (CommitInfo info : commitInfos) {
        context.put(info.getUuid(), info);
      }
    } catch (PersistenceException e) {
      _log.error("Unable to get commit information from repo", e);
    }
  }

  /**
   * In import mode, or checkin into a checkout repository, the object takes a copy of the version
   * held in the target metadata and is marked changed under the commit uuid, passing true only for
   * an import into a checkout repository of a live object. An import with no target entry is
   * marked changed only when its latest revision has checkout modifications. All other modes only
   * stamp the commit uuid through setComment.
   */
  private void updateVersion(int syncSide, IDharmaObject newObject, Map<String, ObjectSummary> targetMetaData,
      Connection toRepo, CommitContext context) {
    CommitInfo info = getCommitInfo(newObject, context);

    if (isImport() || toRepo.useCheckout() && isCheckin()) {
      ObjectSummary summary = targetMetaData.get(newObject.getDharmaUuid());
      if (summary != null) {
        newObject.getDharmaVersion().getLatestRevision().getRepositoryId();
        newObject.setDharmaVersion(summary.getObjectVersion().copy());
        toRepo.markChanged(newObject, info.getUuid(), toRepo.useCheckout() && isImport()
            && !summary.isObjectDeleted());
      } else if (isImport() &&
          newObject.getDharmaVersion().getLatestRevision().getCheckoutModificationNum() > 0) {
        toRepo.markChanged(newObject, info.getUuid(), false);        
      }
    } else {
      setComment(syncSide, newObject, info);
    }
  }

  /**
   * With a commit comment every object shares commitInfo. Without one, an object whose version has
   * revisions and a latest commit uuid gets its own info from that uuid and latest comment,
   * registered in the context so populateCommitInfos can complete it.
   */
  private CommitInfo getCommitInfo(IDharmaObject newObject, CommitContext context) {
    CommitInfo info = commitInfo;
    if (StringUtils.isEmpty(comment)) {
      Version version = newObject.getDharmaVersion();
      if (version != null && !version.getRevisions().isEmpty() && version.getLatestCommitUuid() != null) {
        info = new CommitInfo(version.getLatestCommitUuid(), version.getLatestComment());
        context.put(info.getUuid(), info);
      }
    }
    return info;
  }

  /**
   * Adds the uuid of each metadata entry whose stored object path starts with the given path;
   * without recurse only the exact path counts. Object paths are used here rather than comparable
   * paths.
   */
  private void addCheckins(Set<String> checkins, String path, boolean recurse,
      Map<String, ObjectSummary> toMetaData) throws PersistenceException {
    for (ObjectSummary summary : toMetaData.values()) {
      if (StringUtils.pathStartsWith(summary.getObjectPath(), path)) {
        if (recurse || summary.getObjectPath().equals(path)) {
          checkins.add(summary.getObjectUuid());
        }
      }
    }
  }

  /**
   * Stamps the commit uuid on the latest revision only when the info has a non-null comment, and
   * not when writing into the source while the source is a LocalConnection.
   */
  private void setComment(int syncSide, IDharmaObject newObject, CommitInfo info) {
    if (info.getComment() != null) {
      if (syncSide != SYNCH_SOURCE || !(sourceRepo instanceof LocalConnection)) {
        newObject.getDharmaVersion().getLatestRevision().setCommitUuid(info.getUuid());
      }
    }
  }

  /**
   * Counts diffs with any selection, both directions together.
   */
  private int getNumChanges() {
    int numChanges = 0;
    Iterator<Diff> diffIter = diffs.iterator();
    while (diffIter.hasNext()) {
      Diff diff = diffIter.next();
      if (diff.getChangeSelection() != ChangeSelection.NONE) {
        numChanges++;
      }
    }
    return numChanges;
  }

  /**
   * Commit order: non-deletes before deletes, then shallower paths first, folders before other
   * objects at the same depth, then change type order; the sort is stable, so remaining ties keep
   * list order. Example: ADD /A, ADD /A/b and DELETE /C run in that order.
   */
  private void sortForCommit(List<Change> changes) {
    ComparatorChain comparator = new ComparatorChain();
    comparator.addComparator(new Comparator<Change>() {
        public int compare(Change o1, Change o2) {
          int ret = o1.getChangeType() == ChangeType.DELETE ?
              (o2.getChangeType() == ChangeType.DELETE ? 0 : 1) :
                (o2.getChangeType() == ChangeType.DELETE ? -1 : 0);
          return ret;
        }
    });
    comparator.addComparator(CHANGE_PATH_COMPARATOR);
    comparator.addComparator(new Comparator<Change>() {
      public int compare(Change o1, Change o2) {
        return o1.getNewObjectInfo().isObjectFolder() ? 
            (o2.getNewObjectInfo().isObjectFolder() ? 0 : -1) :
              (o2.getNewObjectInfo().isObjectFolder() ? 1 : 0);
      }
    });
    comparator.addComparator(new Comparator<Change>() {
      public int compare(Change o1, Change o2) {
        return o1.getChangeType().compareTo(o2.getChangeType());
      }
    });
    Collections.sort(changes, comparator);
  }

  public int getSynchFlags() {
    return synchFlags;
  }

  /**
   * isUpdate means changes may be written into the source, isPublish into the target.
   */
  public boolean isUpdate() {
    return (synchFlags & SYNCH_SOURCE) != 0;
  }

  public boolean isPublish() {
    return (synchFlags & SYNCH_TARGET) != 0;
  }

  public boolean isImport() {
    return (synchFlags & IMPORT) != 0;
  }

  /**
   * Replaces the monitor used by all later progress updates, including those during commit.
   */
  public void setProgressMonitor(IProgressMonitor progressMonitor) {
    this.progressMonitor = progressMonitor;
  }

  public Connection getSourceRepo() {
    return sourceRepo;
  }

  public Connection getTargetRepo() {
    return targetRepo;
  }

  public Map<String, ObjectSummary> getSourceMetaData() {
    return sourceMetaData;
  }

  public Map<String, ObjectSummary> getTargetMetaData() {
    return targetMetaData;
  }

  /**
   * Path selections act on the path and everything under it, include conflicted diffs, and rerun
   * the dependency checks on each diff whose selection changed.
   */
  public void selectNoChange(String path) {
    selectChange(diffs, path, ChangeSelection.NONE, true, true);
  }

  public void selectSourceChange(String path) {
    selectChange(diffs, path, ChangeSelection.SOURCE, true, true);
  }

  public void selectTargetChange(String path) {
    selectChange(diffs, path, ChangeSelection.TARGET, true, true);
  }

  /**
   * Matches diffs by upper-cased path prefix when recursing, or by exact case-insensitive path
   * otherwise; conflicted diffs are skipped unless changeConflict is set. Only diffs whose
   * selection actually changed are rechecked, against the whole list. Example:
   * selectTargetChange("/a") also retargets /a/b.
   */
  private void selectChange(List<Diff> diffs, String path, ChangeSelection selection,
      boolean recurse, boolean changeConflict) {
    List<Diff> selected = new ArrayList<Diff>();
    for (Diff diff : diffs) {
      if (diff.isConflict() && !changeConflict) {
        continue;
      }

      if (recurse ? StringUtils.pathStartsWith(diff.getPath().toUpperCase(), path.toUpperCase())
          : diff.getPath().equalsIgnoreCase(path)) {
        if (diff.getChangeSelection() != selection) {
          switch (selection) {
            case SOURCE:
              diff.selectSourceChange();
              break;
            case TARGET:
              diff.selectTargetChange();
              break;
            case NONE:
              diff.selectNoChange();
              break;
          }
          selected.add(diff);
        }
      }
    }
    checkDependencies(selected, diffs, changeConflict);
  }

  /**
   * For each diff in the first list: disables changes blocked by checkouts outside checkin mode,
   * compares it with every diff of the second list that has a different selection, then checks its
   * parent, its permissions and sealed deletes. Two differently selected diffs at the same path
   * both become conflicts with no change.
   */
  private void checkDependencies(List<Diff> diffs, List<Diff> otherDiffs, boolean changeConflict) {
    for (Diff diff : diffs) {
      String diffPath = diff.getPath();
      
      if (!isCheckin()) {
        disableCheckedOut(diff);
      }
      
      for (Diff otherDiff : otherDiffs) {
        if (diff != otherDiff) {
          if (otherDiff.getChangeSelection() != diff.getChangeSelection()) {
            if ((diff.getPath().equalsIgnoreCase(otherDiff.getPath()))) {
              diff.setConflict(true, Dharma.msg(
                  "Dharma.repo.sync.SynchronizationRequest.SameNameConfictMessage"));
              diff.selectNoChange();
              otherDiff.setConflict(true, Dharma.msg(
                  "Dharma.repo.sync.SynchronizationRequest.SameNameConfictMessage"));
              otherDiff.selectNoChange();
            }

            Change change;
            Change otherChange;
            if (diff.getChangeSelection() == ChangeSelection.SOURCE) {
              change = diff.getSourceChange();
              otherChange = otherDiff.getSourceChange();
            } else {
              change = diff.getTargetChange();
              otherChange = otherDiff.getTargetChange();
            }

            ObjectSummary fromObject = change.getOldObjectInfo();
            if (fromObject == null) {
              fromObject = change.getNewObjectInfo();
            }
            ObjectSummary fromOtherObject = otherChange.getOldObjectInfo();
            if (fromOtherObject == null) {
              fromOtherObject = otherChange.getNewObjectInfo();
            }

            String otherDiffPath = otherDiff.getPath();
            // May reselect otherDiff or its dependents before the conflict propagation below reads
            // their state.
            checkDeleteDependency(otherDiffs, diff, otherDiff);

            // A conflict on one diff at a path marks an unconflicted diff at the same path as
            // conflicted with the same reason and no change.
            if (diffPath.equalsIgnoreCase(otherDiffPath)) {
              if (diff.isConflict() && !otherDiff.isConflict()) {
                otherDiff.selectNoChange();
                otherDiff.setConflict(true, diff.getConflictReason());
              }
            }
          }
        }
      }

      checkParentDependency(otherDiffs, diff);
      diff.checkPermissions(this);

      // Deleting a sealed object on the target is disabled.
      Change change = diff.getTargetChange();
      if (change != null && change.getChangeType() == ChangeType.DELETE) {
        ObjectSummary newInfo = change.getNewObjectInfo();
        if (newInfo.isObjectSealed()) {
          diff.disableChange(change, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.PublishDeleteSealedObjectError"));
        }
      }
    }
  }

  /**
   * Source-side changes are checked against source checkouts and target-side changes against
   * target checkouts; a side without loaded checkouts is skipped.
   */
  private void disableCheckedOut(Diff diff) {
    if (getSourceCheckouts() != null) {
      Change change = diff.getSourceChange();
      disableChangeForCheckedOut(diff, change, getSourceRepo(), getSourceCheckouts(), sourceMetaData, sourceObjectsByPath);
    }
    if (getTargetCheckouts() != null) {
      Change change = diff.getTargetChange();
      disableChangeForCheckedOut(diff, change, getTargetRepo(), getTargetCheckouts(), targetMetaData, targetObjectsByPath);
    }
  }

  /**
   * Disables the change when something it touches is checked out, stopping at the first hit: by
   * another user always, by the current user except in import mode. Checks run in order on the new
   * uuid, the old uuid, the object at the new path or name, the one matching the old object, the
   * parent for adds, and the subtree for moves and deletes.
   */
  private void disableChangeForCheckedOut(Diff diff, Change change, Connection repo,
      Checkouts checkouts, Map<String, ObjectSummary> toMetaData, Map<String, ObjectSummary> toObjectsByPath) {
    Checkout co = null;
    
    /////////// UUIDs /////////////
    
    co = checkouts.getCheckout(change.getNewObjectInfo().getObjectUuid());
    if (co != null) {
      if (!co.isCheckedOutBy(repo.getCredentials().getQName())) {
        diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_user",
            change.getLowerCaseChangeString(), co.getOwner(), change.getChangeType() == ChangeType.DELETE || change.getOldObjectInfo() == null ? change
            .getNewObjectInfo().getObjectPath() : change.getOldObjectInfo().getObjectPath()));
        return;
      } else if (!isImport()) {
        // In import mode, we can add to a checked out item if already checked out
        diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_me",
            change.getLowerCaseChangeString(), change.getChangeType() == ChangeType.DELETE || change.getOldObjectInfo() == null ? change
            .getNewObjectInfo().getObjectPath() : change.getOldObjectInfo().getObjectPath()));
        return;
      }
    }
    
    if (change.getOldObjectInfo() != null) {
      co = checkouts.getCheckout(change.getOldObjectInfo().getObjectUuid());
      if (co != null) {
        if (!co.isCheckedOutBy(repo.getCredentials().getQName())) {
          diff.disableChange(change, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.checked_out_by_user",
              change.getLowerCaseChangeString(), co.getOwner(), change.getOldObjectInfo().getObjectPath()));
          return;
        } else if (!isImport()) {
            // In import mode, we can add to a checked out item if already checked out
          diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_me",
                  change.getLowerCaseChangeString(), change.getOldObjectInfo().getObjectPath()));
          return;
        }
      }
    }
    
    /////// Paths ////////

    ObjectSummary byPath = findBySameName(toObjectsByPath, change.getNewObjectInfo());
    // Without a same-name match the checkout list is searched by path when it supports that.
    if (byPath != null) {
      co = checkouts.getCheckout(byPath.getObjectUuid());
    } else if (checkouts.canCheckByPath()) {
      co = checkouts.getCheckoutByPath(change.getNewObjectInfo().getObjectPath());
    }
    // A checkout found by path or name blocks an import too, unless it belongs to the current user
    // and is for the same object.
    if (co != null) {
      if (!co.isCheckedOutBy(repo.getCredentials().getQName())) {
        diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_user",
            change.getLowerCaseChangeString(), co.getOwner(), change.getNewObjectInfo().getObjectPath()));
        return;
      } else if (!isImport() || !co.getObjectUuid().equals(change.getNewObjectInfo().getObjectUuid())) {
          // In import mode, we can add to a checked out item if already checked out
        diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_me",
            change.getLowerCaseChangeString(), change.getNewObjectInfo().getObjectPath()));
        return;
      }
    }

    byPath = change.getOldObjectInfo() == null ? null : findBySameName(toObjectsByPath, change.getOldObjectInfo());
    if (byPath != null) {
      co = checkouts.getCheckout(byPath.getObjectUuid());
      if (co != null) {
        if (!co.isCheckedOutBy(repo.getCredentials().getQName())) {
          diff.disableChange(change, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.checked_out_by_user",
              change.getLowerCaseChangeString(), co.getOwner(), change.getOldObjectInfo().getObjectPath()));
          return;
        } else if (!isImport()) {
            // In import mode, we can add to a checked out item if already checked out
          diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_me",
                  change.getLowerCaseChangeString(), change.getOldObjectInfo().getObjectPath()));
          return;
        }
      }
    }

    // A modify of an object absent from this side's metadata is treated like an add, so its
    // parent's checkout is checked; the parent is found by uuid, or else by its upper-cased path.
    if (change.getChangeType() == ChangeType.ADD || 
        (change.getChangeType() == ChangeType.MODIFY && toMetaData.get(change.getNewObjectInfo().getObjectUuid()) == null)) {
      if (!StringUtils.isEmpty(change.getNewObjectInfo().getObjectParentUuid())) {
        co = checkouts.getCheckout(change.getNewObjectInfo().getObjectParentUuid());
        if (co == null) {
          ObjectSummary parentByPath = findByPath(toObjectsByPath, change.getNewObjectInfo()
              .getObjectParentPath().toUpperCase());
          if (parentByPath != null) {
            co = checkouts.getCheckout(parentByPath.getObjectUuid());
          }
        }
        if (co != null) {
          if (!co.isCheckedOutBy(repo.getCredentials().getQName())) {
            diff.disableChange(change, Dharma.msg(
              "Dharma.repo.sync.SynchronizationRequest.parent_checked_out_by_user",
                  Dharma.msg("Dharma.repo.sync.SynchronizationRequest.add"),
                  co.getOwner(), change.getNewObjectInfo().getObjectParentPath()));
            return;
          } else if (!isImport()) {
            diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.parent_checked_out_by_me",
                Dharma.msg("Dharma.repo.sync.SynchronizationRequest.add"),
                change.getNewObjectInfo().getObjectParentPath()));
            return;
          }
        }
      }
    } else if (change.getChangeType() == ChangeType.MOVE || change.getChangeType() == ChangeType.DELETE) {
      // Every metadata entry under the old or new path is checked, so a checkout anywhere inside a
      // moved or deleted folder blocks the change.
      for (ObjectSummary entry : toMetaData.values()) {
        if (StringUtils.pathStartsWith(entry.getComparablePath(), change.getOldObjectInfo().getComparablePath()) ||
            StringUtils.pathStartsWith(entry.getComparablePath(), change.getNewObjectInfo().getComparablePath())) {
          co = checkouts.getCheckout(entry.getObjectUuid());
          if (co != null) {
            if (co.isCheckedOutBy(repo.getCredentials().getQName())) {
              if (!isImport()) {
                diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_me",
                    change.getLowerCaseChangeString(), entry.getObjectPath()));
                return;
              }
            } else {
              diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.checked_out_by_user",
                  change.getLowerCaseChangeString(), co.getOwner(), entry.getObjectPath()));
              return;
            }
          }
        }
      }

      // A move into a different parent also needs that parent free.
      if (change.getChangeType() == ChangeType.MOVE &&
          !StringUtils.isEmpty(change.getNewObjectInfo().getObjectParentUuid()) &&
          !StringUtils.equals(change.getOldObjectInfo().getObjectParentUuid(), change.getNewObjectInfo().getObjectParentUuid())) {
        co = checkouts.getCheckout(change.getNewObjectInfo().getObjectParentUuid());
        if (co != null) {
          if (!co.isCheckedOutBy(repo.getCredentials().getQName())) {
            diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.parent_checked_out_by_user",
                change.getLowerCaseChangeString(), co.getOwner(), change.getNewObjectInfo().getObjectParentPath()));
            return;
          } else if (!isImport()) {
              // In import mode, we can add to a checked out item if already checked out
            diff.disableChange(change, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.parent_checked_out_by_me",
                change.getLowerCaseChangeString(), change.getNewObjectInfo().getObjectParentPath()));
            return;
          }
        }
      }
    }
  }

  /**
   * For selected adds and moves, requires the new parent at the destination: in the destination's
   * path map, as the new path of another diff's selected change in either direction, or by parent
   * uuid as a live entry of the destination metadata. Without one the change is disabled, the diff
   * marked conflicted and deselected. Objects with an empty parent path are not checked.
   */
  private void checkParentDependency(List<Diff> diffs, Diff diff) {
    ChangeType changeType = diff.getSelectedChangeType();
    if (changeType == ChangeType.ADD || changeType == ChangeType.MOVE) {
      Change selectedChange = diff.getSelectedChange();
      if (selectedChange == null) { return; }

      ObjectSummary info = selectedChange.getNewObjectInfo();
      String parentPath = info.getObjectParentPath();
      if (StringUtils.isEmpty(parentPath)) { return; }

      ChangeSelection changeSelection = diff.getChangeSelection();

      ObjectSummary newParent;

      if (changeSelection == ChangeSelection.TARGET) {
        newParent = targetObjectsByPath.get(parentPath.toUpperCase());
      } else {
        newParent = sourceObjectsByPath.get(parentPath.toUpperCase());
      }

      boolean parentFound = false;
      if (newParent == null) {
        for (Diff otherDiff : diffs) {
          if (diff == otherDiff) {
            continue;
          }
          Change otherChange = otherDiff.getSelectedChange();
          if (otherChange != null) {
            if (otherChange.getNewObjectInfo().getObjectPath().equalsIgnoreCase(
                info.getObjectParentPath())) {
              parentFound = true;
              break;
            }
          }
        }
      } else {
        parentFound = true;
      }
      if (!parentFound) {
        if (changeSelection == ChangeSelection.TARGET) {
          newParent = targetMetaData.get(info.getObjectParentUuid());
        } else {
          newParent = sourceMetaData.get(info.getObjectParentUuid());
        }
        if (newParent != null && !newParent.isObjectDeleted()) {
          parentFound = true;
        }
      }
      if (!parentFound) {
        selectedChange.setEnabled(false);
        diff.setConflict(true, Dharma.msg("Dharma.repo.sync.SynchronizationRequest.CantMakeChangeNoParent",
          changeType.name.toLowerCase(), changeSelection.name().toLowerCase(),
          info.getObjectPath()));
        diff.selectNoChange();
      }
    }
  }

  public String getSourceChangeString(String path) {
    return getChangeString(path, ChangeSelection.SOURCE);
  }

  public String getTargetChangeString(String path) {
    return getChangeString(path, ChangeSelection.TARGET);
  }

  public String getNoChangeString(String path) {
    return getChangeString(path, ChangeSelection.NONE);
  }

  public String getSelectedChangeString(String path) {
    return getChangeString(path, null);
  }

  /**
   * Joins the change strings of all diffs at the path, case-insensitively, using the given
   * selection or, when null, each diff's own. A string already contained in the result is skipped
   * and delete strings go to the front. Example: a modify string M followed by a delete string D
   * gives "D, M".
   */
  private String getChangeString(String path, ChangeSelection selection) {
    StringBuffer changes = new StringBuffer();
    for (Diff diff : diffs) {
      if (diff.getPath().equalsIgnoreCase(path)) {
        String change;
        if (selection == null) {
          change = diff.getChangeString(diff.getChangeSelection());
        } else {
          change = diff.getChangeString(selection);
        }
        if (changes.indexOf(change) == -1) {
          if (change.startsWith(ChangeType.DELETE.name + " ")) {
            if (changes.length() > 0) {
              change = change + ", ";
            }
            changes.insert(0, change);
          } else {
            if (changes.length() > 0) {
              changes.append(", ");
            }
            changes.append(change);
          }
        }
      }
    }
    return changes.toString();
  }

  public SyncOptions getSyncOptions() {
    return syncOptions;
  }

  /**
   * Package-level access to the path maps, for code working with this request.
   */
  Map<String, ObjectSummary> getSourceObjectsByPath() {
    return sourceObjectsByPath;
  }

  Map<String, ObjectSummary> getTargetObjectsByPath() {
    return targetObjectsByPath;
  }

  /**
   * Orders changes by number of path segments, shallower first: "/a" splits into two parts and
   * "/a/b" into three, and a trailing slash adds nothing because split drops trailing empty parts.
   */
  private final static Comparator<Change> CHANGE_PATH_COMPARATOR = new Comparator<Change>() {
    public int compare(Change o1, Change o2) {
      String o1Path = o1.getNewObjectInfo().getObjectPath();
      String o2Path = o2.getNewObjectInfo().getObjectPath();

      String[] o1Split = o1Path.split("/");
      String[] o2Split = o2Path.split("/");

      // Shallower paths first
      return o1Split.length < o2Split.length ? -1 :
        (o1Split.length == o2Split.length ? 0 : 1);
    }
  };

  public Checkouts getSourceCheckouts() {
    return sourceCheckouts;
  }

  public Checkouts getTargetCheckouts() {
    return targetCheckouts;
  }

  /**
   * Debug dump of every diff to standard output.
   */
  public void print() {
    System.out.println("**************** Diff Dump ******************");
    for (Diff d : diffs) {
      System.out.println(d);
      System.out.println("  conflict: " + d.isConflict());
      System.out.println("  sourceByUuid: " + d.getSourceObjectByUuid());
      System.out.println("  sourceByPath: " + d.getSourceObjectByPath());
      System.out.println("  targetByUuid: " + d.getTargetObjectByUuid());
      System.out.println("  targetByPath: " + d.getTargetObjectByPath());
      System.out.println("  selected: " + d.getChangeSelection().name);
    }
    System.out.println("*********************************************");
  }
  
  /**
   * Returns the source object at the path; failing that, the source metadata entry for the uuid of
   * the target object at that path, which may sit at another source path or be deleted.
   */
  public ObjectSummary getSourceInfoByPath(String path) {
    ObjectSummary info = sourceObjectsByPath.get(path.toUpperCase());
    if (info == null) {
      ObjectSummary otherInfo = targetObjectsByPath.get(path.toUpperCase());
      if (otherInfo != null) {
        info = sourceMetaData.get(otherInfo.getObjectUuid());
      }
    }
    return info;
  }
  
  /**
   * Mirror of getSourceInfoByPath with the sides swapped.
   */
  public ObjectSummary getTargetInfoByPath(String path) {
    ObjectSummary info = targetObjectsByPath.get(path.toUpperCase());
    if (info == null) {
      ObjectSummary otherInfo = sourceObjectsByPath.get(path.toUpperCase());
      if (otherInfo != null) {
        info = targetMetaData.get(otherInfo.getObjectUuid());
      }
    }
    return info;
  }
}
