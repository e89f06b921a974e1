/*
 * Tracks an object's version as an ordered list of revisions plus a derivation string that records
 * the lineage of revision numbers it came from. Revision holds a repository id, a major
 * modification number and a minor checkout modification number, and Version reads its latest state
 * from the last list entry. increment replaces the list with one bumped revision, while add and
 * the one-argument constructor append, and each of these paths updates the derivation through
 * recordDerivation or DerivationHelper. Ordering queries first require isDerivedFrom, which
 * delegates to DerivationHelper, and only then compare the last revisions' numbers.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;

import java.io.Serializable;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.dom4j.Element;

@DharmaClass(registeredName = "version")
public class Version implements Serializable, IDharmaXMLSerializable {
    private static final long serialVersionUID = 805178524283956336L;

    @DharmaClass(registeredName = "revision")
    public static class Revision implements Serializable, IDharmaXMLSerializable {

        private static final long serialVersionUID = -8423379324890630251L;

        @DharmaAttribute(name = "respositoryId")
        private String repositoryId;

        /**
         * Major number; a Revision built with the no-argument constructor starts at 1, so it
         * counts as non-empty for the Version(Revision) constructor.
         */
        @DharmaAttribute(name = "modificationNum")
        private int modificationNum = 1;

        /**
         * Minor number; 0 means no checkout increment, and getLatestRevisionString leaves a 0 out
         * of the text.
         */
        @DharmaAttribute(name = "checkoutModificationNum")
        private int checkoutModificationNum = 0;

        @DharmaAttribute(name = "commitUuid")
        private String commitUuid;

        /**
         * Free-text note with no DharmaAttribute annotation, unlike the fields above; equals,
         * hashCode and copy ignore it.
         */
        private String comment;

        public Revision() {
        }

        /**
         * Starts the checkout modification number at 0, so ("r1", 3, uuid) gives r1:3.0.
         */
        public Revision(String respositoryId, int versionNum, String commitUuid) {
            this(respositoryId, versionNum, 0, commitUuid);
        }

        public Revision(String respositoryId, int versionNum, int checkoutModificationNum, String commitUuid) {
            this.repositoryId = respositoryId;
            this.modificationNum = versionNum;
            this.checkoutModificationNum = checkoutModificationNum;
            this.commitUuid = commitUuid;
        }

        /**
         * Two revisions are equal when repository id (two nulls count as equal), modification
         * number and checkout modification number match; commitUuid and comment are not compared,
         * so the same numbers from different commits are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof Revision))
                return false;
            Revision key = (Revision) obj;
            boolean equal = true;
            if (repositoryId == null && key.repositoryId != null) {
                return false;
            }
            equal = equal && (repositoryId == null || repositoryId.equals(key.repositoryId));
            equal = equal && (modificationNum == key.modificationNum);
            equal = equal && (checkoutModificationNum == key.checkoutModificationNum);
            return equal;
        }

        /**
         * Hashes exactly the three fields equals compares, so equal revisions always share a hash
         * code.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(repositoryId).append(modificationNum)
                    .append(checkoutModificationNum).toHashCode();
        }

        public String getRepositoryId() {
            return repositoryId;
        }

        public int getModificationNum() {
            return modificationNum;
        }

        public String getCommitUuid() {
            return commitUuid;
        }

        @Override
        public void readObject(IDharmaSerializer reader, Element element) {
        }

        @Override
        public void writeObject(IDharmaSerializer writer, Element parentElement) {
        }

        /**
         * Formats as repository:major.minor, e.g. "r1:3.2"; a null repository id prints as "null".
         */
        @Override
        public String toString() {
            return repositoryId + ":" + modificationNum + "." + checkoutModificationNum;
        }

        /**
         * Rebuilds from the four constructor fields, so the copy's comment is null.
         */
        protected Revision copy() {
            Revision r = new Revision(repositoryId, modificationNum, checkoutModificationNum, commitUuid);
            return r;
        }

        public void setCommitUuid(String commitUuid) {
            this.commitUuid = commitUuid;
        }

        public int getCheckoutModificationNum() {
            return checkoutModificationNum;
        }

        public void setRepositoryId(String repositoryId) {
            this.repositoryId = repositoryId;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public String getComment() {
            return comment;
        }

    }

    /**
     * Ordered oldest to newest; every "latest" accessor reads the last entry, and copy() copies
     * each entry rather than sharing it.
     */
    @DharmaRelationship(name = "revisions", isOrdered = true, type = Revision.class)
    @ToMany(copyType = "deep")
    private LinkedList<Revision> revisions = new LinkedList<Revision>();

    /**
     * Lineage string built by DerivationHelper; it starts as "", which recordDerivation and
     * getDerivation treat the same as null.
     */
    @DharmaAttribute(name = "derivation", type = String.class)
    private String derivation = "";

    public Version() {
    }

    /**
     * Creates a version holding the given revision, unless the revision has no modification numbers.
     * 
     * @param otherVersionRevision
     */
    public Version(Revision otherVersionRevision) {
        this();
        // A revision numbered 0.0, such as the placeholder getLatestRevision returns for an empty
        // list, leaves this version empty; otherwise the same instance, not a copy, is stored and
        // its numbers start the derivation.
        if(otherVersionRevision.modificationNum > 0 || otherVersionRevision.checkoutModificationNum > 0) {
            revisions.add(otherVersionRevision);
            recordDerivation(otherVersionRevision.repositoryId, otherVersionRevision.modificationNum,
                    otherVersionRevision.checkoutModificationNum);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Unlike isEqualTo, this compares the derivation null-safely and every revision in order
        // through Revision.equals.
        if (!(obj instanceof Version))
            return false;
        return StringUtils.equals(this.derivation, ((Version) obj).derivation) && revisions.equals(((Version) obj).revisions);
    }

    @Override
    public int hashCode() {
        return revisions.hashCode() + (derivation == null ? 0 : derivation.hashCode());
    }

    public LinkedList<Revision> getRevisions() {
        return revisions;
    }

    /**
     * Returns only the major number, or 0 when no revision exists; getLatestRevisionString
     * includes the minor part.
     */
    public int getLatestRevisionNum() {
        if (revisions.size() == 0) {
            return 0;
        }

        return revisions.getLast().getModificationNum();
    }

    public String getLatestRevisionString() {
        if (revisions.size() == 0) {
            return "0";
        }
        // Appends the minor part only when positive: 3.0 gives "3", 3.2 gives "3.2", and an empty
        // list gives "0".
        return revisions.getLast().getModificationNum()
                + ((revisions.getLast().getCheckoutModificationNum() > 0) ? "." + revisions.getLast().getCheckoutModificationNum() : "");
    }

    public String getLatestComment() {
        if (revisions.size() == 0) {
            return "";
        } else {
            // May be null, since no constructor sets a comment.
            return revisions.getLast().getComment();
        }
    }

    public String getLatestCommitUuid() {
        if (revisions.size() == 0) {
            return "";
        } else {
            return revisions.getLast().getCommitUuid();
        }
    }

    public Revision getLatestRevision() {
        if (revisions.size() == 0) {
            // Returns a fresh 0.0 placeholder with an empty repository id that is not added to the
            // list, so changes to it are lost.
            return new Revision("", 0, null);
        } else {
            return revisions.getLast();
        }
    }
    
    /**
     * Replaces the revision list with a single incremented revision and records it in the derivation.
     * 
     * @param incrementMinor
     *            indicates that the checkout modification number should be incremented (1.1, 1.2, ...) instead of the
     *            modification number.
     */
    public void increment(String repositoryId, String commitUuid, boolean incrementMinor) {
        // Only the last revision counts: a major bump resets minor to 0 (2.1 becomes 3.0) and a
        // minor bump keeps major (2.1 becomes 2.2); the new revision takes the given repository id
        // whatever the last one used.
        if (revisions.size() > 0) {
            Revision v = revisions.getLast();
            int major = v.modificationNum + (incrementMinor ? 0 : 1);
            int minor = incrementMinor ? v.checkoutModificationNum + 1 : 0;
            // First we set the newest revision info.
            v = new Revision(repositoryId, major, minor, commitUuid);

            // Next we clear the list.
            revisions.clear();
            // After the clear the list holds exactly this one revision; earlier entries survive
            // only in the derivation string, which recordDerivation extends.
            revisions.addLast(v);
            recordDerivation(repositoryId, major, minor);
        } else {
            // An empty version starts at 1.0, and the derivation is replaced outright rather than
            // appended, dropping any value set through setDerivation.
            Revision v = new Revision(repositoryId, 1, 0, commitUuid);
            revisions.addLast(v);
            derivation = DerivationHelper.makeDerivation(repositoryId, 1, 0);
        }
    }

    private void recordDerivation(String respositoryId, int major, int minor) {
        // StringUtils.isEmpty treats null and "" alike, so the first recorded revision starts a
        // fresh derivation and later ones extend it.
        if (StringUtils.isEmpty(derivation)) {
            derivation = DerivationHelper.makeDerivation(respositoryId, major, minor);
        } else {
            derivation = DerivationHelper.appendDerivation(derivation, respositoryId, major, minor);
        }
    }

    public void setDerivation(String derivation) {
        this.derivation = derivation;
    }

    public String getDerivation() {
        // Fills a missing derivation lazily from the latest revision and stores it, so calling
        // this getter can change the field that equals, hashCode and isDerivedFrom read.
        if (StringUtils.isEmpty(derivation)) {
            if (revisions.size() > 0) {
                Revision r = getLatestRevision();
                derivation = DerivationHelper.makeDerivation(r.getRepositoryId(), r.getModificationNum(), r.getCheckoutModificationNum());
            }
        }
        return derivation;
    }

    public boolean isDerivationNull() {
        // Checks the raw field for null only; the default "" gives false, and getDerivation's lazy
        // fill is not applied.
        return derivation == null;
    }

    public boolean isDerivedFrom(Version v) {
        if (this == v) {
            return true;
        }
        // Reads the raw fields, not getDerivation, so a version whose derivation was never filled
        // counts as a root here even if it has revisions.
        String myDerivation = derivation;
        String otherDerivation = v.derivation;

        /**
         * Versions without a derivation are root versions. All root versions are derived from one another
         */
        if (StringUtils.isEmpty(myDerivation) && StringUtils.isEmpty(otherDerivation)) {
            return true;
        }

        // With at least one derivation non-empty, DerivationHelper decides, receiving this
        // version's derivation first.
        return DerivationHelper.isDerivedFrom(myDerivation, otherDerivation);
    }

    /**
     * Rebuilds a derivation from "" by appending every revision in list order, without touching
     * the field.
     */
    final String makeDerivation() {
        String derivation = "";
        for (Revision r : revisions) {
            derivation = DerivationHelper.appendDerivation(derivation, r.getRepositoryId(), r.getModificationNum(),
                    r.getCheckoutModificationNum());
        }
        return derivation;
    }

    public boolean isNewerThan(Version v) {
        /**
         * This object is not newer than v if they they are not derivations.
         */
        if(!this.isDerivedFrom(v)) {
            return false;
        }
        // Compares only the last revisions: 3.0 is newer than 2.5 and 2.1 is not newer than 2.3;
        // an empty version is never newer, while a non-empty one is newer than an empty one.
        if (revisions.size() > 0) {
            Revision r = revisions.getLast();
            if (v.revisions.size() > 0) {
                Revision other = v.revisions.getLast();
                if (r.modificationNum > other.modificationNum) {
                    return true;
                }
                if (r.modificationNum == other.modificationNum) {
                    return r.checkoutModificationNum > other.checkoutModificationNum;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the latest revisions of both versions are equal, otherwise deeply compares the two revision
     * collections.
     * 
     * @param v
     */
    public boolean isEqualTo(Version v) {
        // The shortcut uses Revision.equals, so matching numbers suffice even when commit uuids
        // differ; derivations are never compared here.
        if (v.revisions.size() > 0 && this.revisions.size() > 0 && v.revisions.getLast().equals(this.revisions.getLast())) {
            return true;
        }
        if (this.revisions.size() != v.revisions.size()) {
            return false;
        }

        // Sizes match here, so two empty versions skip the loop and are equal.
        for (int i = 0; i < v.revisions.size(); i++) {
            if (!this.revisions.get(i).equals(v.revisions.get(i))) {
                return false;
            }
        }

        return true;
    }

    public boolean isOlderThan(Version v) {
        // Swaps the operands, so the derivation check runs as v.isDerivedFrom(this).
        return v.isNewerThan(this);
    }

    @Override
    public void readObject(IDharmaSerializer reader, Element element) {
    }

    @Override
    public void writeObject(IDharmaSerializer writer, Element parentElement) {
    }

    public String toString() {
        return this.revisions.toString();
    }

    /**
     * Each revision is copied through Revision.copy, so later changes to one version's revisions
     * do not reach the other; the derivation is taken over unchanged, without getDerivation's lazy
     * fill.
     */
    public Version copy() {
        Version v = new Version();
        for (Revision r : this.getRevisions()) {
            v.revisions.add(r.copy());
        }
        v.derivation = this.derivation;
        return v;
    }

    /**
     * Unlike increment, keeps earlier revisions and appends r itself, not a copy, then extends the
     * derivation with its numbers.
     */
    public void add(Revision r) {
        revisions.add(r);
        recordDerivation(r.repositoryId, r.modificationNum, r.checkoutModificationNum);
    }
}
