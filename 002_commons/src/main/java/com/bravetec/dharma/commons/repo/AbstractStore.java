/*
 * Supplies the shared logic of a repository store: checkout and checkin bookkeeping, plus lookups
 * that delegate to the index returned by getIndex. Checkout and checkin read the connection's
 * Checkouts object and lock it. They add or remove Checkout records based on the object's
 * metadata, the caller's credentials and any existing holder. Path, uuid, reference and search
 * queries all go through getIndex. getAllByPath and getByPath then turn index hits into objects.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;

public abstract class AbstractStore implements Store {
    private RepoProperties props;

    protected AbstractStore(RepoProperties props) {
        this.props = props;
    }

    static final transient Log log = LogFactory.getLog(AbstractStore.class);

    /**
     * Passes null for the two leading arguments of the four-argument delete, whose handling lies
     * with the subclass.
     */
    public void delete(String path, boolean recurse) throws PersistenceException {
        delete(null, null, path, recurse);
    }

    public boolean isReadOnly() {
        return props.isReadOnly();
    }

    protected RepoProperties getProperties() {
        return props;
    }

    /**
     * The adapter asks storeObject for a fresh stream and its path on every call, so it reflects
     * the store object's current state.
     */
    public XMLStore getXMLStore(final StoreObject storeObject) {
        return new XMLStore() {
            protected InputStream getInputStream() throws IOException {
                return storeObject.getInputStream();
            }

            protected OutputStream getOutputStream() throws IOException {
                return storeObject.getOutputStream();
            }

            public String getXMLSourceName() throws IOException {
                return storeObject.getPath();
            }
        };
    }

    /**
     * The result holds at most one Checkout. It is empty when there is no checkout for the uuid,
     * or when the caller neither holds it nor is an administrator passing force.
     */
    public List<Checkout> checkin(LocalConnection connection, String uuid, boolean force) throws PersistenceException {
        List<Checkout> checkedIn = new ArrayList<Checkout>();
        String effectiveUser = connection.getEffectiveUser();
        Checkouts info = getCheckouts(connection);
        synchronized (info) {
            Checkout co = info.getCheckout(uuid);
            if (co != null) {
                // Ownership is tested against the connection's effective user, while checkout
                // records the credentials' qualified name as owner.
                if (co.isCheckedOutBy(effectiveUser) ||
                        (((DharmaAuthentication) connection.getCredentials()).isAdministrator() && force)) {
                    info.remove(uuid);
                    checkedIn.add(co);
                }
            }
        }
        return checkedIn;
    }

    /**
     * The whole decision runs while holding the Checkouts monitor. This keeps two callers from
     * both passing the "already checked out" test for the same uuid.
     */
    public List<Checkout> checkout(LocalConnection connection, String uuid, boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures) throws PersistenceException {
        List<Checkout> checkedOut = new ArrayList<Checkout>();
        Checkouts checkouts = getCheckouts(connection);
        List<Checkout> newCheckouts = new ArrayList<Checkout>();
        synchronized (checkouts) {
            ObjectSummary minfo = getMetaDataInfoById(connection, uuid, true);
            if (minfo != null) {
                // Objects that are not synchronizable produce no checkout, and the method returns
                // an empty list without error.
                if (minfo.isObjectSynchronizable()) {
                    Checkout co = _checkout(connection, minfo, force, checkoutSealed, ignoreCheckoutFailures, checkouts);
                    if (co != null) newCheckouts.add(co);
                }
            } else {
                // When no metadata exists for the uuid, a checkout is still created for the
                // caller. An earlier holder becomes the previous owner; with no earlier holder,
                // the previous owner is an empty string rather than null.
                Checkout oldCheckout = checkouts.getCheckout(uuid);
                Checkout co = new Checkout(uuid, (connection.getCredentials().getQName()), oldCheckout == null ? "" : oldCheckout.getOwner());
                newCheckouts.add(co);
            }

            // replace any existing checkout of each object with the new one
            if (newCheckouts.size() > 0) {
                for (Checkout checkout : newCheckouts) {
                    checkouts.remove(checkout.getObjectUuid());
                    checkouts.add(checkout);
                    checkedOut.add(checkout);
                }
            }
        }
        return checkedOut;
    }

    /**
     * Returns null either when the caller already holds the checkout or when a failure is being
     * ignored. Otherwise it throws, or returns a new Checkout carrying the earlier holder as
     * previous owner.
     */
    private Checkout _checkout(AbstractConnection conn, ObjectSummary minfo, boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures, Checkouts checkouts) throws PersistenceException {
        Checkout checkout = null;

        //if we're trying to check out a sealed object, throw an exception unless
        // we're doing so with checkout sealed (so its a privileged operation)
        if (minfo.isObjectSealed()
             && (!checkoutSealed
              ||  (!((DharmaAuthentication) conn.getCredentials()).isAdministrator()
              && !((DharmaAuthentication) conn.getCredentials()).isPromoter()))) {
            // Example: for a sealed object with checkoutSealed true, a promoter passes this test.
            // The same caller with checkoutSealed false fails it, whatever their rights.
            if (!ignoreCheckoutFailures) {
                throw new SecurityException(Dharma.msg("Dharma.repo.DirectoryStore.CheckoutSealedError", minfo.getObjectPath()));
            }

        // a caller without administrator or promoter rights cannot check out an object
        // it cannot read or write, or whose parents are not readable
        } else if (!((DharmaAuthentication) conn.getCredentials()).isAdministrator() &&
                   !((DharmaAuthentication) conn.getCredentials()).isPromoter() &&
                   (!minfo.canRead(conn.getCredentials()) || 
                   !minfo.canWrite(conn.getCredentials()) ||
                   (!minfo.isObjectDeleted() && !areParentsReadable(conn, minfo)))) {
            // For a deleted object the ancestor check is skipped, so only read and write rights on
            // the object itself matter.
            if (!ignoreCheckoutFailures) {
                throw new SecurityException(Dharma.msg("Dharma.repo.DirectoryStore.CheckoutWriteError", minfo.getObjectPath()));
            }
        } else {
            String previousOwner = null;
            Checkout co = checkouts.getCheckout(minfo.getObjectUuid());
            if (co != null) {
                previousOwner = co.getOwner();
                // A caller who already holds the checkout gets null, so no duplicate entry is
                // added.
                if (co.isCheckedOutBy(conn.getCredentials().getQName())) {
                    return null;
                }

                // only administrators can force a checkout held by another user
                else if (!force || (force && !((DharmaAuthentication) conn.getCredentials()).isAdministrator())) {
                    // The condition reduces to "not force, or not an administrator". Example: a
                    // promoter passing force against another user's checkout still fails here.
                    if (!ignoreCheckoutFailures) {
                        throw new PersistenceException(Dharma.msg("Dharma.repo.DirectoryStore.AlreadyCheckedOut", minfo.getObjectPath(), co.getOwner()));
                    } else {
                        return null;
                    }
                }
            }
            checkout = new Checkout(minfo.getObjectUuid(), conn.getCredentials().getQName(), previousOwner);
        }
        return checkout;
    }

    /**
     * Walks the ancestor chain upward and stops at the first unreadable ancestor. It returns true
     * at the root, or when an ancestor's metadata lookup yields null.
     */
    private boolean areParentsReadable(AbstractConnection conn, ObjectSummary minfo) throws PersistenceException {
        String parentUuid = minfo.getObjectParentUuid();
        if (parentUuid != null) {
            ObjectSummary parent = conn._getMetaDataById(parentUuid, false);
            while (parent != null) {
                if (!parent.canRead(conn.getCredentials())) {
                    return false;
                }
                parentUuid = parent.getObjectParentUuid();
                if (parentUuid == null) {
                    return true;
                } else {
                    parent = conn._getMetaDataById(parentUuid, false);
                }
            }
        }
        return true;
    }

    abstract RepositoryIndex getIndex(LocalConnection conn) throws PersistenceException;

    public List<Document> findDocumentsForFields(LocalConnection conn, List<Pair<String, String>> fields) throws PersistenceException {
        return getIndex(conn).findDocumentsForFields(fields);
    }

    public Set<String> getPathReferrers(LocalConnection conn, String path) throws PersistenceException {
        // The referrer list is copied into a new HashSet, which removes duplicates.
        return new HashSet<String>(getIndex(conn).getPathReferrers(path));
    }

    public List<String> getPathReferences(LocalConnection conn, String uuid) throws PersistenceException {
        return getIndex(conn).getPathRefs(uuid);
    }

    public Set<String> getUuidReferrers(LocalConnection conn, String uuid) throws PersistenceException {
        return new HashSet<String>(getIndex(conn).getUuidReferrers(uuid));
    }

    public List<String> getUuidReferences(LocalConnection conn, String uuid) throws PersistenceException {
        return getIndex(conn).getUuidRefs(uuid);
    }

    public String getUuidForPath(LocalConnection connection, String path) throws PersistenceException {
        return getIndex(connection).getUuid(connection, path);
    }

    public RepoSearchResults searchDocuments(LocalConnection conn, String criteria) throws PersistenceException {
        return getIndex(conn).searchDocuments(criteria);
    }

    public List<String> searchObjects(LocalConnection conn, String criteria) throws PersistenceException {
        return getIndex(conn).searchObjects(criteria);
    }

    public void getAllByPath(LocalConnection connection, List<IDharmaObject> list, String path, int filter) throws PersistenceException {
        // filter bits: 8 = recurse, 4 = include root, 2 = directories, 1 = files
        boolean recurse = (filter & 8) != 0;
        // Example: filter 13 (8 + 4 + 1) recurses and includes the root, but returns only files.
        // Filter 2 returns only the direct child folders.
        boolean includeRoot = (filter & 4) != 0;
        List<Document> docs = getIndex(connection).getAllByPath(connection, path, recurse, includeRoot);
        for (Document doc : docs) {
            // do not return embedded objects from this method
            if (Boolean.valueOf(doc.getField(IDocument.Field.EMBEDDED.name()).stringValue()))
                continue;
            boolean isDir = Boolean.valueOf(doc.getField(IDocument.Field.FOLDER.name()).stringValue());
            String docUuid = doc.getField(IDocument.Field.UUID.name()).stringValue();
            boolean isFile = !isDir;
            IDharmaObject o = null;
            // A document whose type bit is not set in the filter is skipped. So is one whose uuid
            // does not resolve, since o stays null.
            if (((filter & 2) != 0) && isDir) {
                    o = (IDharmaObject) connection.getResolverFactory().resolveRefXObject(docUuid);
            }
            else if ((((filter & 1) != 0) && isFile)) {
                    o = (IDharmaObject) connection.getResolverFactory().resolveRefXObject(docUuid);
            }
            if (o != null) {
                list.add(o);
            }
        }
    }

    public StoreObject getByPath(LocalConnection connection, String path) throws PersistenceException {
        // Returns null when the index has no uuid for the path, without calling getByUuid.
        String uuid = getIndex(connection).getUuid(connection, path);
        StoreObject storeObject = null;
        if (uuid != null) {
            storeObject = getByUuid(connection, uuid);
        }
        return storeObject;
    }

    /**
     * An index failure is logged and yields null, so callers cannot tell an error from an unknown
     * uuid.
     */
    public String getCurrentPath(LocalConnection connection, String uuid) {
        String path = null;
        try {
            path = getIndex(connection).getPath(connection, uuid);
        } catch (PersistenceException e) {
            log.error(e);
        }
        return path;
    }
}
