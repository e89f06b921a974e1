/*
 * Walks repository objects and calls the subclass's visit once per uuid. The whole walk runs in
 * the constructor, so visit executes before any subclass constructor body. It starts either from
 * every root returned for the empty path or from one given object. It goes depth first through
 * children by popping a LinkedList from its end, and it visits referenced objects without
 * descending into them. A failure in visit aborts the walk.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Visitor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This abstract class is used to implement an algorithm for visiting every object in a Repository without duplicates.
 * 
 *
 */
public abstract class RepoObjectVisitor implements Visitor<IDharmaObject> {
	
	/**
	 * Shared by every doVisit call, so an object reached from two roots or as a reference is
	 * visited once.
	 */
	protected Set<String> visited = new HashSet<String>();

	public RepoObjectVisitor(final Connection conn, boolean secure, boolean recurse, boolean includeChildren, boolean includeReferences, Comparator<IDharmaObject> comparator) throws PersistenceException {

		// bit 0x20 is only kept for secure visits
		int flags = 39;
		if(!secure) {
			flags &= ~0x20;
		}

		List<IDharmaObject> roots = conn.getAllByPath("", flags);
		
		// The comparator orders the roots and each set of children. Children are pushed in sorted
		// order and popped from the end, so they come out in reverse.
		if(comparator != null) {
			Collections.sort(roots, comparator);
		}

		for (IDharmaObject o : roots) {
			doVisit(o, conn, secure, recurse, includeChildren, includeReferences, true, comparator);
		}
	}
	
	public RepoObjectVisitor(final Connection conn, boolean secure, boolean recurse, boolean includeChildren, boolean includeReferences) throws PersistenceException {
		this(conn, secure, recurse, includeChildren, includeReferences, null);
	}

	public RepoObjectVisitor(final IDharmaObject obj, final Connection conn, boolean secure, boolean recurse, boolean visitChildren, boolean visitReferences, boolean visitRoot) throws PersistenceException {
		doVisit(obj, conn, secure, recurse, visitChildren, visitReferences, visitRoot, null);
	}
	
	private void doVisit(final IDharmaObject obj, final Connection conn, boolean secure, boolean recurse, boolean visitChildren, boolean visitReferences, boolean visitRoot, Comparator<IDharmaObject> comparator) throws PersistenceException {

		int flags = 35;

		GetOptions getOpts;

		if(secure) {
			getOpts = GetOptions.SECURE_NO_THROW;
		}
		else {
			getOpts = GetOptions.NO_SECURE;
			flags &= ~0x20;
		}

		final LinkedList<IDharmaObject> queue = new LinkedList<IDharmaObject>();
		// A per-walk guard, so an object listed under several paths is queued once.
		final Set<String> queued = new HashSet<String>();
		queue.add(obj);
		queued.add(obj.getDharmaUuid());

		while (queue.size() > 0) {

			IDharmaObject o = queue.removeLast();

			// Identity test: only the starting object is skipped when visitRoot is false, and its
			// children and references are still processed.
			if (obj != o || visitRoot) {
				visitIfNecessary(visited, o);
			}

			if (visitReferences) {

				// Referenced objects are visited here but never queued, so their own children and
				// references are not followed; a null lookup result is skipped.
				List<String> refs = conn.getReferencesOfUuid(o.getDharmaUuid(), recurse);

				for (String ref : refs) {
					if (!visited.contains(ref)) {

						IDharmaObject refObj = conn.getById(ref, getOpts);

						if(refObj != null) {
							visitIfNecessary(visited, refObj);
						}
					}
				}
			}

			if (recurse && visitChildren) {

				List<IDharmaObject> nodes = conn.getAllByPath(o.getDharmaPath(), flags);

				if(comparator != null) {
					Collections.sort(nodes, comparator);
				}

				for(IDharmaObject child : nodes) {

					if (queued.add(child.getDharmaUuid())) {
						queue.add(child);
					}
				}
			}
		}
	}

	/**
	 * A uuid is marked visited only after visit returns. A failure is rethrown, a
	 * PersistenceException as is and anything else wrapped in DharmaException so it can leave this
	 * method.
	 */
	private void visitIfNecessary(Set<String> visited, IDharmaObject refObj) throws PersistenceException {

		try {
			// visit only if we have not already visited
			if (!visited.contains(refObj.getDharmaUuid())) {
				visit(refObj);
				visited.add(refObj.getDharmaUuid());
			}
			
		} catch(Throwable e) {
			
			if(e instanceof PersistenceException) {
				throw (PersistenceException) e;
			}
			else {
				throw new DharmaException(e);
			}
			
		}
	}
}
