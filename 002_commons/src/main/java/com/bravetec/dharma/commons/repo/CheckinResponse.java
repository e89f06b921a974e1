/*
 * Carries the outcome of one checkin pass from the store back to CheckinRequest: diffs, changed
 * objects, result, conflicted uuids and checked-in uuids. The two uuid sets start empty, while
 * diffs and changed start null until set.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.sync.Diff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CheckinResponse {
	
	private List<Diff> diffs;
	private CheckinRequest.Result result;
	private Set<ObjectSummary> changed;
	
	
	private Set<String> conflictedUuids = new HashSet<String>();
	private Set<String> checkedInUuids = new HashSet<String>();

	
	public List<Diff> getDiffs() {
		return diffs;
	}
	void setDiffs(List<Diff> diffs) {
		this.diffs = diffs;
	}
	
	void setChanged(Set<ObjectSummary> changed) {
		this.changed = changed;
	}
	
	/**
	 * The returned view reads the fields at call time rather than when it is created. Its affected
	 * uuids are the conflicted set for ABORTED_FOR_CONFLICT and the checked-in set for every other
	 * result, copied into a new list on each call.
	 */
	public CheckinRequest.Response getResultResponse() {
		return new CheckinRequest.Response() {
			public List<String> getAffectedUuids() {
				if (result == CheckinRequest.Result.ABORTED_FOR_CONFLICT)  {
					return new ArrayList<String>(getConflictedUuids());
				} else {
					ArrayList<String> uuids = new ArrayList<String>(checkedInUuids);
					return uuids;
				}
			}
			public CheckinRequest.Result getResult() {
				return result;
			}
		};
	}
	public void setResult(CheckinRequest.Result result) {
		this.result = result;
	}	

	public Set<ObjectSummary> getChanged() {
		return changed;
	}
	
	public void setConflictedUuids(Set<String> conflictedUuids) {
		this.conflictedUuids = conflictedUuids;
	}
	public Set<String> getConflictedUuids() {
		return conflictedUuids;
	}
	
	public void setCheckedIn(Set<String> checkinUuids) {
		checkedInUuids = checkinUuids;
	}
	public Set<String> getCheckedInUuids() {
		return checkedInUuids;
	}

}
