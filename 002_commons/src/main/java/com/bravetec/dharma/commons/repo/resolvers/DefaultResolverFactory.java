/*
 * Builds the resolver that matches each kind of owner and queues resolvers until resolveRefs
 * drains them, passing itself as the factory to each one. Objects are made through their
 * constructors via BeanUtils, and getObject tags IDharmaObject instances with the reference as
 * their uuid. Here both reference and path lookups return null, so a resolver run against this
 * factory finds no referee and flips with a null value. getPathRef wraps the path without
 * resolving it.
 */
package com.bravetec.dharma.commons.repo.resolvers;

import com.bravetec.dharma.commons.concurrent.ConcurrentLinkedList;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.DharmaClassInfo;
import com.bravetec.dharma.commons.repo.DharmaPathReference;
import com.bravetec.dharma.commons.repo.IDharmaFactory;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.IDharmaXMLSerializable;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.util.BeanUtils;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultResolverFactory implements ResolverFactory, IDharmaFactory {
	private ConcurrentLinkedList<IDharmaRefResolver> resolvers = new ConcurrentLinkedList<IDharmaRefResolver>();

	public IDharmaRefResolver createChildResolver(IDharmaObject referant, Object refValue,
			DharmaRelationship dc, DharmaClassInfo info) {
		return new DharmaChildResolver(referant, refValue, dc, info);
	}

	/**
	 * Checks Map, List, Set, then arrays; key is used only for maps and idx only for lists and
	 * arrays. An array of primitives fails the Object[] cast, and a null parent fails at getClass.
	 */
	public IDharmaRefResolver createComponentResolver(Object parent, Object refValue, Object key, int idx) {
		if (parent instanceof Map) {
			return new DharmaMapEntry(key, refValue, (Map) parent);
		} else if (parent instanceof List) {
			return new DharmaListEntry((List) parent, refValue, idx);
		} else if (parent instanceof Set) {
			return new DharmaSetEntry((Set) parent, refValue);
		} else if (parent.getClass().isArray()) {
			return new DharmaArrayEntry((Object[]) parent, refValue, idx);
		}
		throw new DharmaException(Dharma.msg("Dharma.repo.resolvers.DefaultResolverFactory.CreationError") + parent);
	}

	public Object resolveRefXObject(Object ref) {
		return null; // nothing there
	}
	
	public Object resolvePathXObject(Object ref) {
		return null; // nothing there, don't resolve
	}

	/**
	 * Loops until the queue is empty, so a resolver that adds more resolvers during resolve has
	 * them drained in the same call; the lock is reentrant, so that addResolver call does not
	 * block.
	 */
	public synchronized void resolveRefs() {
		while (resolvers.size() > 0) {
			try {
				IDharmaRefResolver resolver = resolvers.take();
				if (resolver != null) {
					resolver.resolve(this);
				}
			} catch (InterruptedException e) {
				throw new DharmaException(e);
			}
		}
	}

	public synchronized void addResolver(IDharmaRefResolver resolver) {
		resolvers.offer(resolver);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IDharmaXMLSerializable getObject(Object ref, Class clazz) {

		// create the object
		IDharmaXMLSerializable obj = create(clazz);
		// set the ref so we can match it up later
		if (IDharmaObject.class.isAssignableFrom(clazz)) {
			//not all objects are DharmaObjects
			((IDharmaObject) obj).setDharmaUuid((String) ref);
		}
		return obj;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IDharmaXMLSerializable create(Class c) {
		IDharmaXMLSerializable obj = (IDharmaXMLSerializable) BeanUtils.invokeConstructor(c);
		return obj;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public IDharmaXMLSerializable create(Class c, Object[] args) {
		IDharmaXMLSerializable obj = (IDharmaXMLSerializable) BeanUtils.invokeConstructor(c, args);
		return obj;
	}

	@Override
	public DharmaPathReference getPathRef(String path) {
		return new DharmaPathReference(path); // just create the reference
												// here, no resolution
	}

}
