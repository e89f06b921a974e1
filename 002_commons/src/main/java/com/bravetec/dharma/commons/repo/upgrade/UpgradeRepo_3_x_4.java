/*
 * Upgrades the repository layout from version 3 to version 4 in two stages. If the store has no
 * /xml entry, every non-deleted object and everything under /Configuration/Groups is loaded and
 * saved again through the connection. Then each of four old store entries that still exists is
 * deleted inside a transaction started on the connection.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.GetOptions;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.IRepoLayoutUpgrader;
import com.bravetec.dharma.commons.repo.LocalConnection;
import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.repo.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Performs the upgrade from v3 to v4. If the store has no /xml entry, re-saves all
 * non-deleted objects and the objects under /Configuration/Groups. Then deletes the old
 * /LibraryInfo.xml, /Library, /Configuration and /checkouts.xml entries from the store.
 */
public class UpgradeRepo_3_x_4 implements IRepoLayoutUpgrader {

    @Override
    public List<String> getSourceVersions() {
        List<String> result = new ArrayList<String>();
        result.add("3");
        return result;
    }

    @Override
    public String getTargetVersion() {
        return "4";
    }

    @Override
    public void performUpgrade(LocalConnection conn) throws PersistenceException {
        // The presence of /xml decides whether the re-save stage runs at all. When it exists, only
        // the deletions below take place.
        if (!conn.getStore().exists("/xml")) {
            Map<String, ObjectSummary> metaData = conn.getMetaDataById(true);

            for (ObjectSummary summary : metaData.values()) {
                if (summary.isObjectDeleted()) {
                    continue;
                }

                IDharmaObject obj = conn.getById(summary.getObjectUuid(), GetOptions.NO_SECURE);
                if (obj != null) {
                    conn.save(obj, false);
                }
            }

            // The groups are fetched by path apart from the metadata pass, so a group that also
            // appears in the metadata is saved twice.
            List<IDharmaObject> objs = conn.getAllByPath("/Configuration/Groups", 11);

            for (IDharmaObject obj : objs) {
                conn.save(obj, false);
            }
        }

        if (conn.getStore().exists("/LibraryInfo.xml")) {
            // Each delete is guarded by exists and preceded by startTxn. On a store where some
            // entries are already gone, those steps are skipped and the others still run.
            conn.startTxn();
            conn.getStore().delete(conn, null, "/LibraryInfo.xml", true);
        }


        if (conn.getStore().exists("/Library")) {
            conn.startTxn();
            conn.getStore().delete(conn, null, "/Library", true);
        }


        // The whole old /Configuration entry is removed here, after the groups beneath it were
        // re-saved through the connection in the first stage.
        if (conn.getStore().exists("/Configuration")) {
            conn.startTxn();
            conn.getStore().delete(conn, null, "/Configuration", true);
        }

        if (conn.getStore().exists("/checkouts.xml")) {
            conn.startTxn();
            conn.getStore().delete(conn, null, "/checkouts.xml", true);
        }
    }
}
