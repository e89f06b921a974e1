/*
 * Finds the parent of referant and sets it through setDharmaParentObject on flip. The result is
 * kept in its own parent field and setValue is never called, so hasValue stays false and flip may
 * pass null. Without a version key the parent comes from the parent path; with one it comes from
 * the current object or from the metadata of the matching version.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.LocalConnection;
import com.bravetec.dharma.commons.repo.ObjectSummary;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.List;

public class DharmaParentResolver extends AbstractRefResolver {
	private LocalConnection connection;
	private Store store;
	private IDharmaObject referant;
	private String path;
	private IDharmaObject parent;
	private String forVersionKey;

	public DharmaParentResolver(LocalConnection connection, Store store, IDharmaObject referant, String path, String forVersionKey) {
		this.connection = connection;
		this.store = store;
		this.referant = referant;
		this.path = path;
		this.forVersionKey = forVersionKey;
	}

	@Override
	public void fetchValue(ResolverFactory resolverFactory) {
		try {
			if (StringUtils.isEmpty(forVersionKey)) {
				//get the current parent
				String parentUuid = connection.getEffectiveConnection().getUuidForPath(this.path);
				// The effective connection maps the path to a uuid; when none exists the path is
				// resolved directly.
				if (parentUuid != null) {
					parent = (IDharmaObject)resolverFactory.resolveRefXObject(parentUuid);
				} else {	//no uuid for the path, resolve the path itself
					parent = (IDharmaObject) resolverFactory.resolvePathXObject(path);
				}
			} else {
				//get the parent stored at the point of the version
				IDharmaObject current = (IDharmaObject)resolverFactory.resolveRefXObject(referant.getDharmaUuid()); //current version
				if (current != null) {
					parent = current.getDharmaParentObject();
				}
				// Falls back to metadata only when the current object is missing or has no parent.
				if (parent == null) {
					//try and resolve the parent using the parent recorded in the version info
					List<ObjectSummary> infos = connection.getAllMetaDataById(referant.getDharmaUuid(), Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS);
					for (ObjectSummary info : infos) {
						// Version keys are compared as strings, so key 3 matches "3"; only the
						// first match is used, and its parent uuid is tried before its parent
						// path.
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
			// A persistence failure is logged, and parent keeps whatever was found before it.
			_log.warn("Unable to resolve parent reference for " + path, e);
		}
	}

	protected void flip() {
		referant.setDharmaParentObject(parent);
	}

	@Override
	public String toString() {
		return String.format("DharmaRefResolver { ref=%s; referant=%s }", refValue, referant);
	}

}
