/*
 * Resolves a relationship child of referant and hands it to info.setChildValue on flip. Reference
 * strings that start with a slash are paths, and all others are looked up as references.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.repo.DharmaClassInfo;
import com.bravetec.dharma.commons.repo.DharmaPathReference;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;

public class DharmaChildResolver extends AbstractRefResolver {
	private IDharmaObject referant;
	private DharmaRelationship childRef;
	private DharmaClassInfo info;

	
	public DharmaChildResolver(IDharmaObject referant, Object refValue, DharmaRelationship childRef, DharmaClassInfo info) {
		this.referant = referant;
		this.childRef = childRef;
		this.info = info;
		this.refValue = refValue;
	}

	@Override
	public void fetchValue(ResolverFactory resolverFactory) {
		Object referee = null;
		// For example, with "/a/b", if the field type is DharmaPathReference the unresolved
		// reference itself is kept, otherwise the path is resolved to an object. refValue must be
		// a String.
		if (((String) refValue).startsWith("/")) {
			DharmaPathReference pathRef = resolverFactory.getPathRef((String)refValue);
			if (DharmaPathReference.class.isAssignableFrom(childRef.type())) {
				referee = pathRef;
			} else {
				referee = resolverFactory.resolvePathXObject(pathRef.getPath());
			}
		} else {
			referee = resolverFactory.resolveRefXObject(refValue);
			// A reference lookup may yield a path reference, which is followed unless the field
			// itself holds path references.
			if (referee instanceof DharmaPathReference && !DharmaPathReference.class.isAssignableFrom(childRef.type())) {
				referee = resolverFactory.resolvePathXObject(((DharmaPathReference)referee).getPath());
			}
		}
		
		if (referee == null) {
			noRefFound();
		} else {
			setValue(referee);
		}
	}

	protected void flip() {
		info.setChildValue(referant, childRef, getValue());
	}

	@Override
	public String toString() {
		return String.format("DharmaRefResolver { ref=%s; referant=%s }", refValue, referant);
	}

}
