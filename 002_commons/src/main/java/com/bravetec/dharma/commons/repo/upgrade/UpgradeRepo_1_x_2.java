/*
 * Upgrades the repository layout from version 1 to version 2 by cutting each object's version
 * history down to its latest revision. performUpgrade runs an anonymous RepoObjectVisitor over the
 * connection, saves each object whose history it trimmed, and commits once at the end, and only if
 * at least one save happened.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.IRepoLayoutUpgrader;
import com.bravetec.dharma.commons.repo.LocalConnection;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.RepoObjectVisitor;
import com.bravetec.dharma.commons.repo.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Performs the upgrade from v1 to v2. Removes all but the latest revision from the
 * Version of each object in the repository.
 */
public class UpgradeRepo_1_x_2 implements IRepoLayoutUpgrader {

    @Override
    public List<String> getSourceVersions() {
        List<String> result = new ArrayList<String>();
        result.add("1");
        return result;
    }

    @Override
    public String getTargetVersion() {
        return "2";
    }

    @Override
    public void performUpgrade(LocalConnection conn) throws PersistenceException {
        // An AtomicBoolean is used because the anonymous visitor can only capture an effectively
        // final reference, yet it must report back whether anything changed.
        final AtomicBoolean changed = new AtomicBoolean();

        new RepoObjectVisitor(conn, false, true, true, false) {
            @Override
            public void visit(IDharmaObject t) throws Throwable {
                Version v = t.getDharmaVersion();
                // Objects with no revisions are skipped and are never saved.
                if (v.getRevisions().size() > 0) {
                    // The latest revision is read before the list is cleared, because clearing
                    // empties the very list it comes from.
                    Version.Revision r = v.getLatestRevision();
                    v.getRevisions().clear();
                    v.add(r);
                    changed.set(true);
                    conn.save(t, false);
                }
            }
        };

        if (changed.get()) {
            conn.commit();
        }
    }
}
