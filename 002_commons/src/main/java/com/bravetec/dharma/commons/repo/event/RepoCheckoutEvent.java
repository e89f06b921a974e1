/*
 * Reports a checkout, taking the object uuid and user from the Checkout; path and parent uuid stay
 * null.
 */
package com.bravetec.dharma.commons.repo.event;

import com.bravetec.dharma.commons.repo.Checkout;

public class RepoCheckoutEvent extends RepoObjectEvent {

    private Checkout checkOut;

    public RepoCheckoutEvent(String nodeId, String clientId, String connectionId, Checkout checkOut) {
        super(nodeId, clientId, connectionId, checkOut.getObjectUuid(), null, null);
        this.checkOut = checkOut;
    }

    public Checkout getCheckOut() {
        return checkOut;
    }

    /**
     * True when userName held the checkout before and someone else owns it now.
     */
    public boolean isOverrideForMe(String userName) {
        return !getCheckOut().getOwner().equals(userName) && userName.equals(getCheckOut().getPreviousOwner());

    }

    public String getUser() {
        return getCheckOut().getOwner();
    }
}
