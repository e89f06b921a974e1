/*
 * Reports a check-in or revert of a checkout; the object uuid comes from the Checkout, with path
 * and parent uuid left null.
 */
package com.bravetec.dharma.commons.repo.event;

import com.bravetec.dharma.commons.repo.Checkout;

public class RepoCheckinEvent extends RepoObjectEvent {

    private String user;
    private Checkout checkout;
    private boolean revert;

    public RepoCheckinEvent(String nodeId, String clientId, String connectionId, String user, Checkout checkout, boolean revert) {
        super(nodeId, clientId, connectionId, checkout.getObjectUuid(), null, null);

        this.user = user;
        this.checkout = checkout;
        this.revert = revert;
    }

    public boolean isRevert() {
        return revert;
    }

    public String getUser() {
        return user;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    /**
     * True when another user checked in a checkout that userName owns, e.g. "a" checking in "b"'s
     * checkout, asked with "b".
     */
    public boolean isOverrideForMe(String userName) {
        return !getUser().equals(userName) && userName.equals(getCheckout().getOwner());

    }
}
