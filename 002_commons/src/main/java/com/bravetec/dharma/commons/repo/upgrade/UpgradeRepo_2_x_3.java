/*
 * Upgrades the repository layout from version 2 to version 3. It goes through the id-keyed
 * metadata map, loads each non-deleted object without security checks, copies the derivation from
 * its summary into the object's own version, and saves it.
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
 * Performs the upgrade from v2 to v3. Re-saves all non-deleted objects with the
 * derivation recorded in their object summaries.
 */
public class UpgradeRepo_2_x_3 implements IRepoLayoutUpgrader {

    @Override
    public List<String> getSourceVersions() {
        List<String> result = new ArrayList<String>();
        result.add("2");
        return result;
    }

    @Override
    public String getTargetVersion() {
        return "3";
    }

    @Override
    public void performUpgrade(LocalConnection conn) throws PersistenceException {
        Map<String, ObjectSummary> metaData = conn.getMetaDataById(true);

        for (ObjectSummary summary : metaData.values()) {
            if (summary.isObjectDeleted()) {
                continue;
            }

            // Objects that getById can't return as null are skipped silently, so a summary without
            // a loadable object doesn't stop the loop.
            IDharmaObject obj = conn.getById(summary.getObjectUuid(), GetOptions.NO_SECURE);
            if (obj != null) {
                obj.getDharmaVersion()
                .setDerivation(summary.getObjectVersion().getDerivation());
                conn.save(obj, false);
            }
        }

    }
}
