/*
 * Follows the same flow as the path-based parent resolver but starts from a known parent uuid.
 * Without a version key it resolves that uuid alone, leaving parent null when the uuid is null or
 * not found. With a key it tries the current object's parent first, then the parent recorded for
 * that version. The result lives in the parent field rather than value, and flip sets it on
 * referant even when null.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.repo.AbstractConnection;
import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.List;

public class DharmaParentResolver2 extends AbstractRefResolver {
	private AbstractConnection connection;
	private Store store;
	private IDharmaObject referant;
	private String parentUuid;
	private IDharmaObject parent;
	private String forVersionKey;

	public DharmaParentResolver2(AbstractConnection connection, Store store, IDharmaObject referant, String parentUuid, String forVersionKey) {
		this.connection = connection;
		this.store = store;
		this.referant = referant;
		this.parentUuid = parentUuid;
		this.forVersionKey = forVersionKey;
	}

	@Override
	public void fetchValue(ResolverFactory resolverFactory) {
		try {
			if (StringUtils.isEmpty(forVersionKey)) {
				if (parentUuid != null) {
					parent = (IDharmaObject)resolverFactory.resolveRefXObject(parentUuid);
				}
			} else {
				//get the parent stored at the point of the version
				IDharmaObject current = (IDharmaObject)resolverFactory.resolveRefXObject(referant.getDharmaUuid()); //current version
				if (current != null) {
					parent = current.getDharmaParentObject();
				}
				if (parent == null) {
					//try and resolve the parent using the parent recorded in the version info
					List<ObjectSummary> infos = connection.getAllMetaDataById(referant.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
					for (ObjectSummary info : infos) {
						// For example, forVersionKey "3" matches a summary whose version key
						// prints as 3; the loop stops at the first match.
						if(String.valueOf(info.getVersionKey()).equals(forVersionKey)) {
							if (info.getObjectParentUuid() != null) {
								parent = (IDharmaObject) resolverFactory.resolveRefXObject(info.getObjectParentUuid());
							}
							if (parent == null && info.getObjectParentPath() != null) {
								parent = (IDharmaObject) resolverFactory.resolvePathXObject(info.getObjectParentPath());
							}
							break;
						}
					}
				}
			}
		} catch (PersistenceException e) {
			// Only logged; flip still runs with the parent found so far.
			_log.warn("Unable to resolve parent reference for " + parentUuid, e);
		}
	}

	@Override
	protected void flip() {
		referant.setDharmaParentObject(parent);
	}

	@Override
	public String toString() {
		return String.format("DharmaRefResolver { ref=%s; referant=%s }", refValue, referant);
	}

}
