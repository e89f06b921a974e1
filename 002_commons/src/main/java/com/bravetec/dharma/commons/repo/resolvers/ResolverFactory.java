/*
 * Creates resolvers for relationship children and container slots, queues them, runs them with
 * resolveRefs, and supplies the reference and path lookups they call.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.repo.DharmaClassInfo;
import com.bravetec.dharma.commons.repo.DharmaPathReference;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.IDharmaXMLSerializable;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;

public interface ResolverFactory {
	public IDharmaRefResolver createChildResolver(IDharmaObject referant, Object refValue, DharmaRelationship dc, DharmaClassInfo info);
	public IDharmaRefResolver createComponentResolver(Object parent, Object refValue, Object key, int idx);
	/**
	 * Resolvers treat a null result as no match and leave their value unset.
	 */
	public Object resolveRefXObject(Object ref);
	public IDharmaXMLSerializable getObject(Object ref, Class<?> clazz);
	public void addResolver(IDharmaRefResolver resolver);
	public void resolveRefs();
	public Object resolvePathXObject(Object ref);
	public DharmaPathReference getPathRef(String path);
}
