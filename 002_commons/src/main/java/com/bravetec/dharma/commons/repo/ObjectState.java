/*
 * getSummary and getUuid prefer the source summary and fall back to the target one found by uuid;
 * the summary found by path is used by neither. isEqualTo compares two states, matching summaries
 * by uuid, version and deleted flag and checkouts by uuid and owner. The FILTER constants are bit
 * flags to be combined with |.
 */
package com.bravetec.dharma.commons.repo;

/*
 *   the current state of an object: its source and target summaries
 *   and its checkout, if any
 */
public class ObjectState {

	/**
	 * Values 1 and 2 occupy separate bits, so FILTER_HAS_CHECKOUTS | FILTER_INCLUDE_DELETED is 3
	 * and each can be tested with &.
	 */
	public static final int FILTER_HAS_CHECKOUTS = 1;
	public static final int FILTER_INCLUDE_DELETED = 1 << 1;

	private Checkout checkout; 
	private ObjectSummary sourceSummaryByUuid;
	private ObjectSummary targetSummaryByUuid;
	private ObjectSummary targetSummaryByPath;
	private boolean hasConflict;
	private boolean missingParent;
	
	public ObjectState() {
	}
	
	public void setCheckout(Checkout checkout) {
		this.checkout = checkout;
	}
	
	public Checkout getCheckout() {
		return checkout;
	}
	
	public void setSourceSummaryByUuid(ObjectSummary sourceSummary) {
		this.sourceSummaryByUuid = sourceSummary;
	}
	
	public ObjectSummary getSourceSummaryByUuid() {
		return sourceSummaryByUuid;
	}
	
	void setTargetSummaryByUuid(ObjectSummary targetSummary) {
		this.targetSummaryByUuid = targetSummary;
	}
	
	public ObjectSummary getTargetSummaryByUuid() {
		return targetSummaryByUuid;
	}
	
	public ObjectSummary getTargetSummaryByPath() {
		return targetSummaryByPath;
	}

	public void setTargetSummaryByPath(ObjectSummary targetSummaryByPath) {
		this.targetSummaryByPath = targetSummaryByPath;
	}
	
	public ObjectSummary getSummary() {
		// Returns null when both summaries are null, whereas getUuid throws in that case.
		if (sourceSummaryByUuid != null) {
			return sourceSummaryByUuid;
		}
		return targetSummaryByUuid;
	}
	
	void setConflict(boolean hasConflict) {
		this.hasConflict = hasConflict;
	}
	
	public boolean isConflict() {
		return hasConflict;
	}
	
	/**
	 * Get uuid from either source or target summary, whichever is non null
	 * @return uuid
	 * @throws IllegalStateException if both summaries are null
	 */
	public String getUuid() {
		
		if (sourceSummaryByUuid != null) {
			return sourceSummaryByUuid.getObjectUuid();
		} else if (targetSummaryByUuid != null) {
			return targetSummaryByUuid.getObjectUuid();
		}
		throw new IllegalStateException("both sourceSummaryByUuid and targetSummaryByUuid should not be null");
	}
	
	public boolean isEqualTo(ObjectState state) {
		// missingParent takes no part in the comparison; checkouts match when they are the same
		// reference or have equal uuid and owner.
		return  (state != null) && 
				(hasConflict == state.hasConflict) && 
				(isSummaryIdentical(sourceSummaryByUuid, state.sourceSummaryByUuid)) && 
				isSummaryIdentical(targetSummaryByUuid, state.targetSummaryByUuid) &&
				isSummaryIdentical(targetSummaryByPath, state.targetSummaryByPath) &&
				(checkout == state.checkout || isCheckoutIdentical(checkout, state.checkout));		
	}

	private boolean isSummaryIdentical(ObjectSummary summary1, ObjectSummary summary2) {
		// Same reference, including both null, matches; a null first summary against a non-null
		// one does not; when only the second is null, the result rests on identicalVersion(null),
		// evaluated before isObjectDeleted.
		return summary1 == summary2 || (summary1 != null && 
				summary1.identicalVersion(summary2) && 
				(summary1.isObjectDeleted() == summary2.isObjectDeleted()));
	}	

	private boolean isCheckoutIdentical(Checkout checkout1, Checkout checkout2) {
		// Requires non-null uuid and owner on both checkouts.
		return checkout1 == checkout2 || (checkout1 != null && checkout2 != null && 
				checkout1.getObjectUuid().equals(checkout2.getObjectUuid()) &&
				checkout1.getOwner().equals(checkout2.getOwner()));
	}

	void setMissingParent(boolean missingParent) {
		this.missingParent = missingParent;
	}

	public boolean isMissingParent() {
		return missingParent;
	}
}
