/*
 * Runs a checkin in two passes against the source connection and returns a Response. The first
 * pass sets stopIfDiffsDetected. It aborts on unresolved conflicts, unless conflicts are ignored
 * or changes are being reverted. It also aborts when any diff's target change is disabled.
 * Otherwise the diffs go to the UIHandler, and the user can cancel or supply a comment. A second
 * pass with stopIfDiffsDetected cleared then performs the checkin and notifies the listener. The
 * caller's CheckinParameters object is changed along the way.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.repo.sync.Diff;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CheckinRequest {
    private CheckinListener listener;
    private Connection source;
    private Connection target;
    private CheckinParameters parms;

	public static class CheckinParameters {
		
		public List<String> uuids; 
		/**
		 * This flag controls the behavior of a checkin operation if one of the selected objects
		 * is a folder.
		 */
		public boolean recurse;
		
        /**
         * The default handler never cancels and returns "checkin" as the comment. Without a custom
         * handler, any checkin that finds diffs goes on to the second pass.
         */
        public transient UIHandler commentPrompter = new UIHandler.Default("checkin");
		
		public transient IProgressMonitor progressMonitor = new IProgressMonitor.StdOut();
		
		public boolean revertChanges;
		
		public boolean force;
		
		public String forUser;
		
		public boolean ignoreConflicts;
		
		public boolean stopIfDiffsDetected;
		
		public String comment;
	}
	
	public interface UIHandler {

		public void showErrors(List<String> msgs);
		
		public void showUI();
		
		public void setDiffs(List<Diff> diffs);
		
		public String getComment();
		
		public boolean wasCancelled();
		
		class Default implements UIHandler {
			private String comment;
			
			private static Logger _log = Logger.getLogger(Default.class);
			
			/**
			 * The constructor argument is the comment that getComment returns later, not a label.
			 */
			public Default(String comment) {
				this.comment = comment;
			}
			
			public String getComment() {
				return comment;
			}
			
			public boolean wasCancelled() {
				return false;
			}
			
			public void showErrors(List<String> msgs) {
				for (String msg : msgs) {
					_log.error(msg);
				}
			}
			
			public void showUI() {
				
			}
			
			public void setDiffs(List<Diff> diffs) { }
		}
	}

    private Logger _log = Logger.getLogger(CheckinRequest.class);

    Set<String> changedUuids = new HashSet();

    public CheckinRequest(CheckinParameters parms, Connection source, Connection target, CheckinListener listener) {
		this.source = source;
        this.target = target;
        this.parms = parms;
        this.listener = listener;
	}

 	public CheckinRequest(CheckinParameters parms, Connection workspace, CheckinListener listener) {
 		this.source = workspace;
 		this.parms = parms;
 		this.listener = listener;
 	}

	
	public Response execute() throws PersistenceException {
        return executeRemote();
	}
	
	private Response executeRemote() throws PersistenceException {
		// Forcing the first pass to stop at diffs means nothing is written before conflicts and
		// diff errors have been checked.
		parms.stopIfDiffsDetected = true;
		CheckinResponse response = source.workspaceCheckin(parms);
		if (!parms.ignoreConflicts && !parms.revertChanges && response.getResultResponse().getResult() == Result.ABORTED_FOR_CONFLICT) {
			
			if (parms.commentPrompter != null) {
				if (parms.force) {
                    parms.commentPrompter.showErrors(CollectionUtils.toList(new String[]{Dharma.msg("Dharma.repo.CheckinRequest.force_unresolved_conflicts_error", parms.forUser)}));
				} else {
                    parms.commentPrompter.showErrors(CollectionUtils.toList(new String[]{Dharma.msg("Dharma.repo.CheckinRequest.unresolved_conflicts_error")}));
				}
			}
			if (parms.progressMonitor != null) {
				parms.progressMonitor.setKeepSpinning(true);
				parms.progressMonitor.setProgressMessage("");
			}
			return makeResponse(CheckinRequest.Result.ABORTED_FOR_CONFLICT, response.getConflictedUuids());
		} 
		
		//pass any diffs to the UI; if there are errors, show them and bail.
		if (response.getDiffs().size() > 0)
			parms.commentPrompter.setDiffs(response.getDiffs());
		
		List<String> errorMessages = new ArrayList<String>();
		if (!parms.revertChanges) {
			for (Diff diff : response.getDiffs()) {
				// A disabled target change is reported as "path - \"details\"". One such diff
				// aborts the whole checkin, but only when changes are not being reverted.
				if (!diff.getTargetChange().isEnabled()) {
					errorMessages.add(
						diff.getTargetChange().getNewObjectInfo().getObjectPath() + 
							" - \"" + diff.getTargetChange().getChangeDetails() + "\"");
				}
			}
		}
		
		//we have errors, tell the UI to display them and we bail.
		if (errorMessages.size() > 0) {
			parms.commentPrompter.showErrors(errorMessages);
			Set<String> empty = Collections.emptySet();
			return makeResponse(Result.ABORTED_FOR_DIFF_ERRORS, empty);
		} 
		
		// With no diffs, the first pass's response is final, and no prompt or second pass happens.
		if (response.getDiffs().size() > 0) {
			parms.commentPrompter.showUI();
			if (parms.commentPrompter.wasCancelled()) {
				if (parms.progressMonitor != null) {
					parms.progressMonitor.setKeepSpinning(true);
					parms.progressMonitor.setProgressMessage("");
				}
				Set<String> empty = Collections.emptySet();
				return makeResponse(Result.CANCELED, empty);
			} else {
				// The comment and the cleared flag are written back into parms, so they are still
				// set after this call returns.
				parms.comment = parms.commentPrompter.getComment();
				parms.stopIfDiffsDetected = false;
				CheckinResponse response2 = source.workspaceCheckin(parms);
				if (listener != null) {
					listener.notifyRefresh(response2.getChanged(), response2.getCheckedInUuids(), parms.revertChanges);
				}
				return response2.getResultResponse();
			}
			
		} else {
			if (listener != null) {
				listener.notifyRefresh(response.getChanged(), response.getCheckedInUuids(), parms.revertChanges);
			}
			return response.getResultResponse();
		}
	}


	/**
	 * Each call to getAffectedUuids copies the given uuids into a new list, so callers can modify
	 * the result.
	 */
	private Response makeResponse(final Result result, final Collection<String> uuids) {
        	return new Response() {
    		public List<String> getAffectedUuids() { 
    			return new ArrayList(uuids);
    		}
    		public Result getResult() {
    			return result;
    		}
    	};
    }
	
	public static enum Result {
		SUCCEEDED,
		ABORTED_FOR_CONFLICT,
		ABORTED_FOR_DIFF_ERRORS,
		CANCELED
	}
	
	public interface Response {	
		public Result getResult();
		
		public List<String> getAffectedUuids();		
	}
	
	public interface CheckinListener {
		
		public void notifyRefresh(Set<ObjectSummary> changed, Set<String> checkedInUuids, boolean revert);
						
	}
	
}
