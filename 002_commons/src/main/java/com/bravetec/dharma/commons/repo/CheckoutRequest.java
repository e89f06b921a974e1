package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.concurrent.IProgressMonitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Carries the arguments of one workspace checkout. execute() runs it through the connection, then
 * reports each resulting Checkout to the listener.
 */
public class CheckoutRequest {

    /**
     * The connection to use for the checkout
     */
    private Connection connection;
    
    /** 
     * The list of uuids to checkout
     */
    private List<String> uuids;
    
    /**
     * Flag to instruct if referenced objects should be checked out
     */
    private boolean recurse;
    
    /**
     * Flag to force the checkout
     */
    private boolean force;

    /**
     * Flag to indicate that checkouts should be performed on sealed Objects
     */
    private boolean checkoutSealed;
    
    /**
     * If set to true, a checkout failure is ignored and the other objects
     * are still checked out
     */
    private boolean ignoreCheckoutFailures;
    
    private IProgressMonitor progressMonitor;
    
    private CheckoutListener listener;

    private Logger _log = Logger.getLogger(CheckoutRequest.class);
    
    /**
     * Filled only when a listener is set and the connection returns a list. It is never cleared,
     * so a second execute() appends after the first run's uuids.
     */
    private List<String> uuidsCheckedOut = new ArrayList<String>();
    
    public CheckoutRequest(Connection connection, List<String> uuids,
                           boolean recurse, boolean force,
                           boolean ignoreCheckoutFailures,
                           boolean checkoutSealed, CheckoutListener listener,
                           IProgressMonitor progressMonitor) {
        this.connection = connection;
        this.uuids = uuids;
        this.recurse = recurse;
        this.listener = listener;
        this.force = force;
        this.checkoutSealed = checkoutSealed;
        this.ignoreCheckoutFailures = ignoreCheckoutFailures;
        this.progressMonitor = progressMonitor;
    }
    
    public void execute() throws PersistenceException {
        executeRemote();
    }

    private void executeRemote() throws PersistenceException {
        List<Checkout> checkouts = null;
        // The monitor is reset before the remote call, which reports its own progress through it.
        progressMonitor.setProgress(0);
        progressMonitor.setKeepSpinning(false);

        checkouts = connection.workspaceCheckout(uuids, recurse, force, 
                                                 checkoutSealed, 
                                                 ignoreCheckoutFailures, 
                                                 progressMonitor);
        if (listener != null && checkouts != null) {

            for (Checkout checkout : checkouts) {
                uuidsCheckedOut.add(checkout.getObjectUuid());
            }

            // Eviction happens before any listener is notified. Keep that order if a listener
            // reads the checked-out objects.
            connection.evict(new HashSet<String>(uuidsCheckedOut));

            for (Checkout checkout : checkouts) {
                listener.notifyCheckout(checkout);
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getUuidsCheckedOut() {
        return uuidsCheckedOut;
    }
    
    public interface CheckoutListener {

        void notifyCheckout(Checkout checkout);
    }
}
