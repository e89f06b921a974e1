/*
 * Presents two local connections as one repository: a workspace layer (source) stacked over a
 * backing store (target). Reads look in the workspace first and fall back to the target, hiding
 * target entries whose uuid the workspace also tracks; list results from both stores are combined
 * with ListUtils.merge under a per-method equivalence. Writes are routed by
 * DharmaClassInfo.canBeInWorkspace, and add and save can also create the object in the target.
 * Most public operations run inside executeRead, executeWrite or the two mixed helpers, which take
 * the global locks of both stores, source first. workspaceCheckout copies checked-out target
 * objects into the workspace, and workspaceCheckin syncs workspace changes into the target, then
 * purges them from the workspace and checks them in.
 */
package com.bravetec.dharma.commons.repo;

import com.hp.dharma.eventchannel.comet.server.BufferingEventChannelListener;
import com.hp.dharma.lockmanager.LockedContext;
import com.bravetec.dharma.commons.collections.TreeNode;
import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.repo.event.RepoEventListener;
import com.bravetec.dharma.commons.repo.resolvers.ResolverFactory;
import com.bravetec.dharma.commons.repo.sync.AbandonOptions;
import com.bravetec.dharma.commons.repo.sync.Change;
import com.bravetec.dharma.commons.repo.sync.CheckinOptions;
import com.bravetec.dharma.commons.repo.sync.SyncFilter;
import com.bravetec.dharma.commons.repo.sync.SyncListener;
import com.bravetec.dharma.commons.repo.sync.SyncOptions;
import com.bravetec.dharma.commons.repo.sync.SynchronizationRequest;
import com.bravetec.dharma.commons.security.IDharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.IEquivalence;
import com.bravetec.dharma.commons.util.ListUtils;
import com.bravetec.dharma.commons.util.Pair;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.document.Document;

/**
 * Implements the connection contract mostly by delegating to source and target; its own state is
 * the two connections, the shared resolver factory and whatever caches AbstractConnection keeps.
 */
public class WorkspaceConnection extends AbstractConnection {
	
	/**
	 * Workspace-side connection: isUuidInWorkspace and isPathInWorkspace count a uuid or path as
	 * "in the workspace" whenever this store returns metadata for it.
	 */
	private LocalConnection source;
	/**
	 * Backing connection; it supplies the open parameters passed to the superclass and alone
	 * answers for checkouts, snapshots, backup and buffered events.
	 */
	private LocalConnection target;
	
	/**
	 * Builds one layered resolver factory and installs it on both this connection and source, so
	 * references met while reading workspace objects use the same three-level lookup; the target
	 * keeps its own factory, which the overrides query last.
	 */
	public WorkspaceConnection(LocalConnection source, LocalConnection target) {
		super(target.openParams, source.getRemoteConnectionId());
		this.source = source;
		this.target = target;
		
		// Captured before source.setResolverFactory replaces it further down, so the anonymous
		// factory still reaches the source's previous resolver rather than itself.
		final ResolverFactory sourceFactory = source.getResolverFactory();

		XMLPersistenceResolverFactory resolverFactory = new XMLPersistenceResolverFactory() {
			@Override
			public Object resolveRefXObject(Object ref) {
				Object obj = super.resolveRefXObject(ref);
				if(obj == null) {
					obj = sourceFactory.resolveRefXObject(ref);
				}
				if(obj == null && !isUuidInWorkspace((String) ref)) {
					obj = target.getResolverFactory().resolveRefXObject(ref);
				}
				return obj;
			}
			
			@Override
			public Object resolvePathXObject(Object path) {
				Object obj = super.resolvePathXObject(path);
				if(obj == null) {
					obj = sourceFactory.resolvePathXObject(path);
				}
				if(obj == null && !isPathInWorkspace((String) path)) {
					obj = target.getResolverFactory().resolvePathXObject(path);
				}
				return obj;
			}
			
			@Override
			public synchronized void resolveRefs() {
				super.resolveRefs();
				target.getResolverFactory().resolveRefs();
			}
		};
		
		// Installed on source as well, so objects loaded through source resolve references across
		// both stores.
		source.setResolverFactory(resolverFactory);
		setResolverFactory(resolverFactory);
	}
	
	@Override
	public void add(final IDharmaObject object, final boolean secure) throws PersistenceException {
		executeRead(new PersistenceRunnable<Void>() {
			@Override
			public Void run() throws PersistenceException {
				checkForPendingParentMove(object);
				
				// Metadata is read without resolving the path; only existence and the deleted flag
				// are used here.
				ObjectSummary targetSummary = target._getMetaDataById(object.getDharmaUuid(), false);
				if(targetSummary == null || targetSummary.isObjectDeleted()) {
					ObjectSummary targetByPathSummary = target._getMetaDataByPath(object.getDharmaPath());
					if(targetByPathSummary != null) {
						// The target object occupying this path is checked against the workspace:
						// if the workspace tracks it, adding here would collide, and the message
						// differs for a workspace copy that is deleted versus one still present.
						ObjectSummary sourceByPathSummary = source._getMetaDataById(targetByPathSummary.getObjectUuid(), true);
						if(sourceByPathSummary != null) {
							if(sourceByPathSummary.isObjectDeleted()) {
								throw new PersistenceException(Dharma.msg("Dharma.repo.WorkspaceConnection.ConflictAtPathIsDeleteError", object.getDharmaPath()));
							}
							throw new PersistenceException(Dharma.msg("Dharma.repo.WorkspaceConnection.ConflictAtPathError", sourceByPathSummary.getObjectPath(), object.getDharmaPath()));
						}
					}
					// The target receives the object first, so the workspace copy written below
					// has a target counterpart.
					target.add(object, secure);
				}
				
				// Re-read after the possible add: a target object at this path with a different
				// uuid is a name clash, even when the target already held this uuid elsewhere.
				ObjectSummary targetSummaryByPath = target._getMetaDataByPath(object.getDharmaPath());
				if(targetSummaryByPath != null && !targetSummaryByPath.getObjectUuid().equals(object.getDharmaUuid())) {
					throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectExistsError", object.getDharmaPath()));
				}
				
				if(DharmaClassInfo.canBeInWorkspace(object)) {
					source.add(object, secure);
				}
				return null;
			}
		});
	}

	/**
	 * Walks from the immediate parent up to the root. For each ancestor known to both stores, the
	 * paths are compared with StringUtils.equals; a mismatch fails with a conflict naming the
	 * workspace path. Ancestors known to only one store are not checked.
	 */
	protected void checkForPendingParentMove(IDharmaObject object) throws PersistenceException {
		IDharmaObject parent = object.getDharmaParentObject();
		while(parent != null) {
			ObjectSummary sourceSummary = source._getMetaDataById(parent.getDharmaUuid(), true);
			if(sourceSummary != null) {
				ObjectSummary targetSummary = target._getMetaDataById(parent.getDharmaUuid(), true);
				if(targetSummary != null) {
					if(!StringUtils.equals(sourceSummary.getObjectPath(), targetSummary.getObjectPath(), true)) {
						throw new PersistenceException(Dharma.msg("Dharma.repo.WorkspaceConnection.ConflictAtPathError", sourceSummary.getObjectPath(), object.getDharmaPath()));
					}
				}
			}
			parent = parent.getDharmaParentObject();
		}
	}

	/**
	 * Registers the same listener on both stores so events from either side reach it;
	 * removeEventListener undoes both.
	 */
	@Override
	public void addEventListener(RepoEventListener listener) throws PersistenceException {
		source.addEventListener(listener);
		target.addEventListener(listener);
	}

	@Override
	public void backup(File file) throws PersistenceException {
		target.backup(file);
	}

	@Override
	public List<Checkout> checkin(final List<String> uuids, final boolean revert, final boolean force, final CommitContext commitContext) throws PersistenceException {
		return executeTargetWriteWithWorkspaceRead(new PersistenceRunnable<List<Checkout>>() {
			@Override
			public List<Checkout> run() throws PersistenceException {
				return target.checkin(uuids, revert, force, commitContext);
			}
		});
	}

	@Override
	public List<Checkout> checkout(final List<String> uuids, final boolean recurse, final boolean force, final boolean checkoutSealed, final boolean ignoreCheckoutFailures) throws PersistenceException {
		return executeTargetWriteWithWorkspaceRead(new PersistenceRunnable<List<Checkout>>() {
			@Override
			public List<Checkout> run() throws PersistenceException {
				return target.checkoutForEffectiveConnection(WorkspaceConnection.this, uuids, recurse, force, checkoutSealed, ignoreCheckoutFailures);
			}
		});
	}

	@Override
	public void clearCache() {
		// This connection's caches go first, then each store's.
		super.clearCache();
		source.clearCache();
		target.clearCache();
	}
	
	@Override
	public void clearCache(boolean clearPinned) {
		super.clearCache(clearPinned);
		source.clearCache(clearPinned);
		target.clearCache(clearPinned);
	}

	@Override
	public void close() throws PersistenceException {
		// super.close runs first; if it throws, source and target are left open.
		super.close();
		source.close();
		target.close();
	}

	@Override
	public void commit(final CommitContext context) throws PersistenceException {
		if(source.getTxn() != null && target.getTxn() != null) {
			executeWrite(new PersistenceRunnable<Void>() {
				@Override
				public Void run() throws PersistenceException {
					target.commit(context);
					source.commit(context);
					return null;
				}
			});
		}
		else if(source.getTxn() != null) {
			executeWorkspaceWriteWithTargetRead(new PersistenceRunnable<Void>() {
				@Override
				public Void run() throws PersistenceException {
					source.commit(context);
					return null;
				}
			});
		} else if(target.getTxn() != null) {
			executeTargetWriteWithWorkspaceRead(new PersistenceRunnable<Void>() {
				@Override
				public Void run() throws PersistenceException {
					target.commit(context);
					return null;
				}
			});
		}
	}

	@Override
	public List<String> delete(final IDharmaObject object, final boolean secure, final boolean recurse) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				if(DharmaClassInfo.canBeInWorkspace(object)) {
					return source.delete(object, secure, recurse);
				}
				return target.delete(object, secure, recurse);
			}
		});
	}

	@Override
	public void purge(String uuid) throws PersistenceException {
		source.purge(uuid);
	}

	@Override
	public void dumpDebugInfo(OutputStream outputStream) throws PersistenceException {
		source.dumpDebugInfo(outputStream);
		target.dumpDebugInfo(outputStream);
	}

	@Override
	public List<IDharmaObject> getAllByPath(final String path, final int flags) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
			@Override
			public List<IDharmaObject> run() throws PersistenceException {
				ObjectSummary targetInfo;
				ObjectSummary sourceInfo = source._getMetaDataByPath(path);
				if(sourceInfo != null) {
					targetInfo = target._getMetaDataById(sourceInfo.getObjectUuid(), true);
				} else {
					targetInfo = target._getMetaDataByPath(path);
					if(targetInfo != null) {
						sourceInfo = source._getMetaDataById(targetInfo.getObjectUuid(), true);
						if(sourceInfo != null) {
							if(sourceInfo.isObjectDeleted() || !sourceInfo.getObjectPath().equalsIgnoreCase(path)) {
								targetInfo = null;
							}
						}
					}
				}
				List<IDharmaObject> targetChildren = new ArrayList<IDharmaObject>();
				if(targetInfo != null) {
					// The target is queried at its own recorded path, which can differ from the
					// requested path when the workspace matched by uuid.
					targetChildren = target.getAllByPath(targetInfo.getObjectPath(), flags);
					Iterator<IDharmaObject> itr = targetChildren.iterator();
					while(itr.hasNext()) {
						IDharmaObject o = itr.next();
						// A target result whose workspace copy is deleted or sits at a path other
						// than the requested one (compared ignoring case) is removed, so only
						// results the workspace agrees with survive.
						ObjectSummary info = source._getMetaDataById(o.getDharmaUuid(), true);
						if(info != null) {
							if(info.isObjectDeleted() || !info.getObjectPath().equalsIgnoreCase(path)) {
								itr.remove();
							}
						}
					}
				}
				
				List<IDharmaObject> sourceChildren = source.getAllByPath(path, flags);
				
				// Source results are passed first and entries are matched by uuid; the null guard
				// after the call turns a null merge result into an empty list.
				List<IDharmaObject> finalInfo = ListUtils.merge(sourceChildren, targetChildren, new IEquivalence<IDharmaObject>() {
					@Override
					public boolean equivalent(IDharmaObject first, IDharmaObject second) {
						return first.getDharmaUuid().equals(second.getDharmaUuid());
					}
				});
				if(finalInfo == null) {
					finalInfo = new ArrayList<IDharmaObject>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public LinkedList<ObjectSummary> getAllMetaDataById(String uuid, Connection.GetMetaDataOptions option) throws PersistenceException {
		LinkedList<ObjectSummary> targetInfo = target.getAllMetaDataById(uuid, option);
		LinkedList<ObjectSummary> sourceInfo = source.getAllMetaDataById(uuid, option);
		if(sourceInfo.size() > 0 && targetInfo.size() > 0) {
			ObjectSummary sourceFirst = sourceInfo.getFirst();
			ObjectSummary targetLast = targetInfo.getLast();
			if(sourceFirst.getObjectVersion().isEqualTo(targetLast.getObjectVersion())) {
				targetInfo.removeLast();
				String comment = targetLast.getObjectVersion().getLatestRevision().getComment();
				sourceFirst.getObjectVersion().getLatestRevision().setComment(comment);
			}
		}
		LinkedList<ObjectSummary> finalInfo = new LinkedList<ObjectSummary>();
		finalInfo.addAll(targetInfo);
		finalInfo.addAll(sourceInfo);
		return finalInfo;
	}

	@Override
	public IDharmaObject getById(String uuid, GetOptions options) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException {
		return getById(uuid, options, false);
	}

	@Override
	public IDharmaObject getById(final String uuid, final GetOptions options, final boolean refresh) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException {
		return executeRead(new PersistenceRunnable<IDharmaObject>() {
			@Override
			public IDharmaObject run() throws PersistenceException {
				IDharmaObject object = null;
				if(uuid.contains("#")) {
					object = source.getById(uuid, options, refresh);
					if(object == null) {
						// This fallback uses the two-argument overload, so the refresh flag is not
						// passed on for versioned keys.
						object = target.getById(uuid, options);
						if(object != null && object.getParentUuid() != null) {
							ObjectSummary parent = WorkspaceConnection.this._getMetaDataById(object.getParentUuid(), false);
							if(parent != null) {
								if(parent.isObjectDeleted()) {
									// The version part is stripped so the lookup below finds the
									// current object's metadata rather than the version's.
									UUIDVersionKey key = UUIDVersionKey.fromString(uuid);
									ObjectSummary current = WorkspaceConnection.this._getMetaDataById(key.getUuid(), false);
									if(current != null && !current.isObjectDeleted()) {
										if(current.getObjectParentUuid() != null) {
											object.setDharmaParentObject(WorkspaceConnection.this.getById(current.getObjectParentUuid(), GetOptions.NO_SECURE));
										}
									}
								}
							}
						}
					}
				} else {
					ObjectSummary info = source._getMetaDataById(uuid, false);
					if(info != null) {
						object = source.getById(uuid, options, refresh);
					} else {
						object = target.getById(uuid, options, refresh);
						if(object == null) {
							object = source.getById(uuid, options, refresh);
						}
					}
				}
				return object;
			}
		});
	}

	@Override
	public List<IDharmaObject> getByIdAndReferences(final String uuid, final GetOptions options) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException {
		return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
			@Override
			public List<IDharmaObject> run() throws PersistenceException {
				List<IDharmaObject> list = new ArrayList<IDharmaObject>();
				checkClosed();
				IDharmaObject object = getById(uuid, options);
				if (object != null) {
					list.add(object);
					List<String> refs = getReferencesOfUuid(uuid, true);
					for (String ref : refs) {
						IDharmaObject refObject = getById(ref, options);
						if (refObject != null) {
							list.add(refObject);
						}
					}
				}
				return list;
			}
		});
	}

	@Override
	public IDharmaObject getByPath(final String path, final GetOptions options) throws PersistenceException, com.bravetec.dharma.commons.security.SecurityException {
		return executeRead(new PersistenceRunnable<IDharmaObject>() {
			@Override
			public IDharmaObject run() throws PersistenceException {
				IDharmaObject object = null;
				ObjectSummary info = source._getMetaDataByPath(path);
				if(info != null) {
					object = source.getByPath(path, options);
				} else {
					ObjectSummary targetInfo = target._getMetaDataByPath(path);
					if(targetInfo != null) {
						ObjectSummary sourceById = source._getMetaDataById(targetInfo.getObjectUuid(), false);
						if(sourceById == null) {
							object = target.getByPath(path, options);
						}
					} else {
						object = source.getByPath(path, options);
						if(object == null) {
							object = target.getByPath(path, options);
						}
					}
				}
				return object;
			}
		});
	}

	@Override
	public Checkout getCheckout(String uuid) throws PersistenceException {
		return _getCheckout(uuid);
	}
	
	@Override
	protected Checkout _getCheckout(String uuid) throws PersistenceException {
		Checkout co = null;
		ObjectSummary sourceObject = source._getMetaDataById(uuid, false);
		ObjectSummary targetObject = target._getMetaDataById(uuid, false);

		if(targetObject != null && (!targetObject.isObjectDeleted() || sourceObject == null || sourceObject.isObjectDeleted())) {
			co = target._getCheckout(uuid);
		} else {
			co = new Checkout(uuid, credentials.getQName());
		}
		
		return co;
	}
	
	@Override
	public Checkouts getCheckouts(boolean resolvePath) throws PersistenceException {
		return target.getCheckouts(resolvePath);
	}

	@Override
	public List<ObjectSummary> getMetaDataInPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
			@Override
			public List<ObjectSummary> run() throws PersistenceException {
				return _getMetaDataInPath(path);
			}
		});
	}

	@Override
	protected List<ObjectSummary> _getMetaDataInPath(String path) throws PersistenceException {
		List<ObjectSummary> finalInfo = new ArrayList<ObjectSummary>();
		
		ObjectSummary byPath = source._getMetaDataByPath(path);
		if(byPath == null) {
			byPath = target._getMetaDataByPath(path);
			if(byPath != null) {
				if(isUuidInWorkspace(byPath.getObjectUuid())) {
					byPath = null;
				}
			}
		}
		
		if(byPath != null && !byPath.isObjectDeleted()) {
			finalInfo.add(byPath);
			Stack<String> stack = new Stack<String>();
			stack.push(byPath.getObjectUuid());
			
			while(!stack.isEmpty()) {
				String uuid = stack.pop();
				List<ObjectSummary> infos = _getChildMetaDataById(uuid, false);
				for(ObjectSummary info : infos) {
					finalInfo.add(info);
					stack.push(info.getObjectUuid());
				}
			}
		}
		return finalInfo;
	}

	@Override
	public Checkouts getMyCheckoutsInPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<Checkouts>() {
			@Override
			public Checkouts run() throws PersistenceException {
				Checkouts co = target.getMyCheckoutsInPath(path);
				List<ObjectSummary> sourceInfos = source._getMetaDataInPath(path);
				for(ObjectSummary sourceInfo : sourceInfos) {
					ObjectSummary targetInfo = target._getMetaDataById(sourceInfo.getObjectUuid(), false);
					if(targetInfo == null) {
						co.add(new Checkout(sourceInfo.getObjectUuid(), credentials.getQName()));
					}
				}
				return co;
			}
		});
	}

	@Override
	public boolean hasChangesCheckoutsInPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<Boolean>() {
			@Override
			public Boolean run() throws PersistenceException {
				boolean result = false;
				Checkouts co = target.getMyCheckoutsInPath(path);
				if(co.size() > 0) {
					result = true;
				} else {
					List<ObjectSummary> sourceInfos = source._getMetaDataInPath(path);
					for(ObjectSummary sourceInfo : sourceInfos) {
						ObjectSummary targetInfo = target._getMetaDataById(sourceInfo.getObjectUuid(), false);
						if(targetInfo == null) {
							result = true;
							break;
						}
						if(!sourceInfo.getObjectVersion().isEqualTo(targetInfo.getObjectVersion())) {
							result = true;
							break;
						}
					}
				}
				return result;
			}
		});
	}

	@Override
	public boolean hasCheckoutsByOthersInPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<Boolean>() {
			@Override
			public Boolean run() throws PersistenceException {
				Checkouts cos = target.getCheckouts(false);
				if(cos != null) {
					String myName = getCredentials().getQName();
					for(Iterator<Checkout> checkoutIter = cos.getIterator(); checkoutIter.hasNext(); ) {
						Checkout co = checkoutIter.next();
						if(!co.isCheckedOutBy(myName)) {
							ObjectSummary info = _getMetaDataById(co.getObjectUuid(), true);
							if(info != null) {
								if(StringUtils.pathStartsWith(info.getObjectPath(), path)) {
									return true;
								}
							}
						}
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public List<ObjectSummary> getChildMetaDataById(final String uuid, final boolean includeDeleted) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
			@Override
			public List<ObjectSummary> run() throws PersistenceException {
				return _getChildMetaDataById(uuid, includeDeleted);
			}
		});
	}
	
	@Override
	protected List<ObjectSummary> _getChildMetaDataById(final String uuid, final boolean includeDeleted) throws PersistenceException {
		List<ObjectSummary> sourceInfo = source._getChildMetaDataById(uuid, includeDeleted);
		List<ObjectSummary> targetInfo = target._getChildMetaDataById(uuid, includeDeleted);
		Iterator<ObjectSummary> itr = targetInfo.iterator();
		while(itr.hasNext()) {
			ObjectSummary t = itr.next();
			ObjectSummary s = source._getMetaDataById(t.getObjectUuid(), false);
			if(s != null) {
				itr.remove();
			}
		}
		
		List<ObjectSummary> finalInfo = ListUtils.merge(sourceInfo, targetInfo, new IEquivalence<ObjectSummary>() {
			@Override
			public boolean equivalent(ObjectSummary first, ObjectSummary second) {
				return first.equals(second) || first.getObjectName().equalsIgnoreCase(second.getObjectName());
			}
		});
		
		if(finalInfo == null) {
			finalInfo = new ArrayList<ObjectSummary>();
		}
		return finalInfo;
	}
	
	@Override
	public List<ObjectSummary> getChildMetaDataByPath(final String path, final boolean includeDeleted)	throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<ObjectSummary>>() {
			@Override
			public List<ObjectSummary> run() throws PersistenceException {
				return _getChildMetaDataByPath(path, includeDeleted);
			}
		});
	}
	
	@Override
	protected List<ObjectSummary> _getChildMetaDataByPath(String path, boolean includeDeleted) throws PersistenceException {
		ObjectSummary sourceSummary = source._getMetaDataByPath(path);
		
		ObjectSummary targetSummary;
		if(sourceSummary != null) {
			targetSummary = target._getMetaDataById(sourceSummary.getObjectUuid(), true);
		} else {
			targetSummary = target._getMetaDataByPath(path);
			if(targetSummary != null) {
				sourceSummary = source._getMetaDataById(targetSummary.getObjectUuid(), true);
				if(sourceSummary != null) {
					if((sourceSummary.isObjectDeleted() && !includeDeleted) || !sourceSummary.getObjectPath().equalsIgnoreCase(path)) {
						targetSummary = null;
					}
				}
			}
		}
		
		List<ObjectSummary> targetInfo = new ArrayList<ObjectSummary>();
		if(targetSummary != null) {
			targetInfo = target._getChildMetaDataByPath(targetSummary.getObjectPath(), includeDeleted);
			Iterator<ObjectSummary> itr = targetInfo.iterator();
			while(itr.hasNext()) {
				ObjectSummary t = itr.next();
				ObjectSummary s = source._getMetaDataById(t.getObjectUuid(), false);
				if(s != null) {
					// Reads as A || (B && C): a target child is removed when its workspace copy
					// has another parent uuid, or is deleted while deleted entries are excluded.
					if(!StringUtils.equals(s.getObjectParentUuid(), t.getObjectParentUuid()) || s.isObjectDeleted() && includeDeleted == false) {
						itr.remove();
					}
				}
			}
		}
		
		List<ObjectSummary> sourceInfo = source._getChildMetaDataByPath(path, includeDeleted);
		// When neither store has metadata at the path, the target's children are fetched by path
		// directly, replacing the empty list.
		if(sourceSummary == null && targetSummary == null) {
			targetInfo = target._getChildMetaDataByPath(path, includeDeleted);
		}
		
		List<ObjectSummary> finalInfo = ListUtils.merge(sourceInfo, targetInfo, new IEquivalence<ObjectSummary>() {
			@Override
			public boolean equivalent(ObjectSummary first, ObjectSummary second) {
				return first.equals(second) || (first.getObjectName().equalsIgnoreCase(second.getObjectName()));
			}
		});
		
		if(finalInfo == null) {
			finalInfo = new ArrayList<ObjectSummary>();
		}
		return finalInfo;
	}

	@Override
	public IDharmaAuthentication getCredentials() {
		return source.getCredentials();
	}
	
	@Override
	public String getCurrentPath(final String uuid) throws PersistenceException {
		return executeRead(new PersistenceRunnable<String>() {
			@Override
			public String run() throws PersistenceException {
				String path = source.getCurrentPath(uuid);
				if(path == null && !isUuidInWorkspace(uuid)) {
					path = target.getCurrentPath(uuid);
				}
				return path;
			}
		});
	}
	
	@Override
	public String getUuidForPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<String>() {
			@Override
			public String run() throws PersistenceException {
				return _getUuidForPath(path);
			}
		});
	}

	@Override
	public String getLocation() {
		return target.getLocation();
	}

	@Override
	public Map<String, ObjectSummary> getMetaDataById(boolean returnSealed) throws PersistenceException {
		Map<String, ObjectSummary> targetInfo = target.getMetaDataById(returnSealed);
		Map<String, ObjectSummary> sourceInfo = source.getMetaDataById(returnSealed);
		Map<String, ObjectSummary> finalInfo = new HashMap<String, ObjectSummary>();
		finalInfo.putAll(targetInfo);
		finalInfo.putAll(sourceInfo);
		return finalInfo;
	}
	
	@Override
	public ObjectSummary getMetaDataByPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<ObjectSummary>() {
			@Override
			public ObjectSummary run() throws PersistenceException {
				return _getMetaDataByPath(path);
			}
		});
	}
	
	@Override
	protected ObjectSummary _getMetaDataByPath(String path) throws PersistenceException {
		ObjectSummary info = source._getMetaDataByPath(path);
		if(info == null) {
			info = target._getMetaDataByPath(path);
			if(info != null) {
				ObjectSummary sourceInfo = source._getMetaDataById(info.getObjectUuid(), false);
				if(sourceInfo != null) {
					return null;
				}
			}
		}
		return info;
	}

	@Override
	public ObjectSummary getMetaDataById(final String uuid) throws PersistenceException {
		return executeRead(new PersistenceRunnable<ObjectSummary>() {
			@Override
			public ObjectSummary run() throws PersistenceException {
				return _getMetaDataById(uuid, true);
			}
		});
	}

	@Override
	public ObjectSummary _getMetaDataById(String uuid, boolean resolvePath) throws PersistenceException {
		ObjectSummary info = source._getMetaDataById(uuid, resolvePath);
		if(info == null) {
			info = target._getMetaDataById(uuid, resolvePath);
		}
		return info;
	}

	@Override
	public List<String> getPathReferences(final String objectUuid) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				List<String> targetRefs = target.getPathReferences(objectUuid);
				List<String> sourceRefs = source.getPathReferences(objectUuid);
				List<String> finalInfo = ListUtils.merge(sourceRefs, targetRefs, new IEquivalence<String>() {
					@Override
					public boolean equivalent(String first, String second) {
						return first.equals(second);
					}
				});
				
				if(finalInfo == null) {
					finalInfo = new ArrayList<String>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public List<String> getReferencesOfUuid(final String uuid, final boolean recurse)	throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				HashSet<String> allRefs = new HashSet<String>();
				addReferencesOfUuid(allRefs, uuid, recurse);
				return new ArrayList<String>(allRefs);
			}
		});
	}

	private void addReferencesOfUuid(Set<String> allRefs, String uuid, boolean recurse) throws PersistenceException {
		// Only one store answers for each uuid: the workspace when it tracks the uuid, the target
		// otherwise.
		List<String> refs;
		if(isUuidInWorkspace(uuid)) {
			refs = source.getReferencesOfUuid(uuid, false);
		} else {
			refs = target.getReferencesOfUuid(uuid, false);
		}
		for(String ref : refs) {
			// The membership check stops revisiting, so a chain such as A to B to A ends after B.
			if(!allRefs.contains(ref)) {
				allRefs.add(ref);
				if(recurse) {
					addReferencesOfUuid(allRefs, ref, recurse);
				}
			}
		}
	}

	@Override
	public List<String> getReferencesOfUuids(final List<String> uuids, final boolean recurse) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				List<String> finalUuids = new ArrayList<String>();
				for(String uuid : uuids) {
					finalUuids.addAll(getReferencesOfUuid(uuid, recurse));
				}
				return finalUuids;
			}
		});
	}

	@Override
	public List<IDharmaObject> getReferrersToPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
			@Override
			public List<IDharmaObject> run() throws PersistenceException {
				List<IDharmaObject> targetRefs = target.getReferrersToPath(path);
				List<IDharmaObject> sourceRefs = source.getReferrersToPath(path);
				List<IDharmaObject> finalInfo = ListUtils.merge(sourceRefs, targetRefs, new IEquivalence<IDharmaObject>() {
					@Override
					public boolean equivalent(IDharmaObject first, IDharmaObject second) {
						return first.equals(second);
					}
				});
				
				if(finalInfo == null) {
					finalInfo = new ArrayList<IDharmaObject>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public List<IDharmaObject> getReferrersToUuid(final String uuid) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
			@Override
			public List<IDharmaObject> run() throws PersistenceException {
				List<IDharmaObject> targetRefs = target.getReferrersToUuid(uuid);
				List<IDharmaObject> sourceRefs = source.getReferrersToUuid(uuid);
				List<IDharmaObject> finalInfo = ListUtils.merge(sourceRefs, targetRefs, new IEquivalence<IDharmaObject>() {
					@Override
					public boolean equivalent(IDharmaObject first, IDharmaObject second) {
						return first.equals(second);
					}
				});
				
				if(finalInfo == null) {
					finalInfo = new ArrayList<IDharmaObject>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public List<String> getUuidReferences(final String objectUuid) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				List<String> targetRefs = target.getUuidReferences(objectUuid);
				List<String> sourceRefs = source.getUuidReferences(objectUuid);
				List<String> finalInfo = ListUtils.merge(sourceRefs, targetRefs, new IEquivalence<String>() {
					@Override
					public boolean equivalent(String first, String second) {
						return first.equals(second);
					}
				});
				
				if(finalInfo == null) {
					finalInfo = new ArrayList<String>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public List<String> getUuidReferrersToPath(final String path) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				List<String> targetRefs = target.getUuidReferrersToPath(path);
				List<String> sourceRefs = source.getUuidReferrersToPath(path);
				List<String> finalInfo = ListUtils.merge(sourceRefs, targetRefs, new IEquivalence<String>() {
					@Override
					public boolean equivalent(String first, String second) {
						return first.equals(second);
					}
				});
				
				if(finalInfo == null) {
					finalInfo = new ArrayList<String>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public List<String> getUuidReferrersToUuid(final String uuid, final boolean recurse) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				HashSet<String> allRefs = new HashSet<String>();
				addUuidReferrersToUuid(allRefs, uuid, recurse);
				return new ArrayList<String>(allRefs);
			}
		});
	}

	@Override
	public List<String> getUuidReferrersToUuids(final Set<String> uuids, final boolean recurse) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<String>>() {
			@Override
			public List<String> run() throws PersistenceException {
				HashSet<String> allRefs = new HashSet<String>();
				for(String uuid : uuids) {
					addUuidReferrersToUuid(allRefs, uuid, recurse);
				}
				return new ArrayList<String>(allRefs);
			}
		});
	}

	/**
	 * Workspace referrers are taken first; target referrers are added only when the workspace does
	 * not track them, since the workspace copy's own references are already covered by the first
	 * loop. Each new referrer is expanded when recurse is true.
	 */
	private void addUuidReferrersToUuid(Set<String> allRefs, String uuid, boolean recurse) throws PersistenceException {
		List<String> refs = source.getUuidReferrersToUuid(uuid, false);
		for(String ref : refs) {
			if(!allRefs.contains(ref)) {
				allRefs.add(ref);
				if(recurse) {
					addUuidReferrersToUuid(allRefs, ref, recurse);
				}
			}
		}
		
		refs = target.getUuidReferrersToUuid(uuid, false);
		for(String ref : refs) {
			if(!isUuidInWorkspace(ref) && !allRefs.contains(ref)) {
				allRefs.add(ref);
				if(recurse) {
					addUuidReferrersToUuid(allRefs, ref, recurse);
				}
			}
		}
	}

	@Override
	public boolean isReadOnly() {
		// Read-only if either store is.
		return source.isReadOnly() || target.isReadOnly();
	}

	@Override
	public void move(final IDharmaObject object, final boolean secure) throws PersistenceException {
		executeRead(new PersistenceRunnable<Void>() {
			@Override
			public Void run() throws PersistenceException {
				if(DharmaClassInfo.canBeInWorkspace(object)) {
					checkExistingByPath(object);
					if(source._getMetaDataById(object.getDharmaUuid(), false) == null) {
						source.save(object, secure);
					} else {
						ObjectSummary current = _getMetaDataByPath(object.getDharmaPath());
						if(current == null || current.getObjectUuid().equals(object.getDharmaUuid())) {
							source.move(object, secure);
						} else {
							throw new PersistenceException(Dharma.msg("Dharma.repo.TransactionInfo.ObjectExistsError", object.getDharmaPath()));
						}
					}
				} else {
					target.move(object, secure);
				}
				return null;
			}
		});
	}

	/**
	 * Rejects only when a different target object occupies the path and the workspace holds that
	 * object as deleted; an occupant that the workspace lacks or holds live passes here, leaving
	 * other checks to catch it.
	 */
	private void checkExistingByPath(IDharmaObject object) throws PersistenceException {
		ObjectSummary targetByPathSummary = target._getMetaDataByPath(object.getDharmaPath());
		if(targetByPathSummary != null) {
			if(!targetByPathSummary.getObjectUuid().equals(object.getDharmaUuid())) {
				ObjectSummary sourceByPathSummary = source._getMetaDataById(targetByPathSummary.getObjectUuid(), false);
				if(sourceByPathSummary != null) {
					if(sourceByPathSummary.isObjectDeleted()) {
						throw new PersistenceException(Dharma.msg("Dharma.repo.WorkspaceConnection.ConflictAtPathIsDeleteError", object.getDharmaPath()));
					}
				}
			}
		}
	}

	@Override
	public void ping() {
		source.ping();
		target.ping();
	}
	
	@Override
	public void purge() throws PersistenceException {
		source.purge();
	}
	
	@Override
	public IDharmaObject refreshObject(final String uuid, final GetOptions options) throws PersistenceException {
		return executeRead(new PersistenceRunnable<IDharmaObject>() {
			@Override
			public IDharmaObject run() throws PersistenceException {
				ObjectSummary info = source._getMetaDataById(uuid, false);
				if(info == null) {
					return target.refreshObject(uuid, options);
				}
				return source.refreshObject(uuid, options);
			}
		});
	}
	
	@Override
	public void reindex() throws PersistenceException {
		source.reindex();
	}

	@Override
	public void removeEventListener(RepoEventListener listener) {
		source.removeEventListener(listener);
		target.removeEventListener(listener);
	}

	@Override
	public void rollback() throws PersistenceException {
		try {
			source.rollback();
		} finally {
			target.rollback();
		}
	}

	@Override
	public void save(final IDharmaObject object, final boolean secure) throws PersistenceException {
		executeRead(new PersistenceRunnable<Void>() {
			@Override
			public Void run() throws PersistenceException {
				if(DharmaClassInfo.canBeInWorkspace(object)) {
					checkExistingByPath(object);
					ObjectSummary targetSummary = target._getMetaDataById(object.getDharmaUuid(), false);
					if(targetSummary == null || targetSummary.isObjectDeleted()) {
						try {
							DharmaXMLSerializer serializer = new DharmaXMLSerializer(true);
							serializer.setResolverFactory(target.getResolverFactory());
							IDharmaObject targetObject = serializer.copyObject(object);
							target.save(targetObject, secure);
						} catch (IOException e) {
							throw new PersistenceException(e);
						}
					}
					source.save(object, secure);
				} else {
					target.save(object, secure);
				}
				return null;
			}
		});
	}

	@Override
	public RepoSearchResults searchDocuments(final String query) throws PersistenceException {
		return executeRead(new PersistenceRunnable<RepoSearchResults>() {
			@Override
			public RepoSearchResults run() throws PersistenceException {
				RepoSearchResults targetResults = target.searchDocuments(query);
				Iterator<RepoSearchResults.RepoSearchResult> itr = targetResults.getResults().iterator();
				while(itr.hasNext()) {
					RepoSearchResults.RepoSearchResult result = itr.next();
					String uuid = result.getDocument().getField(IDocument.Field.UUID.name()).stringValue();
					if(isUuidInWorkspace(uuid)) {
						itr.remove();
					}
				}
				RepoSearchResults sourceResults = source.searchDocuments(query);
				List<RepoSearchResults.RepoSearchResult> finalInfo = ListUtils.merge(sourceResults.getResults(), targetResults.getResults(), new IEquivalence<RepoSearchResults.RepoSearchResult>() {
					@Override
					public boolean equivalent(RepoSearchResults.RepoSearchResult first, RepoSearchResults.RepoSearchResult second) {
						return first.getDocument().getField(IDocument.Field.UUID.name()).stringValue().equals(second.getDocument().getField(IDocument.Field.UUID.name()).stringValue());
					}
				});
				RepoSearchResults finalResults = new RepoSearchResults();
				if(finalInfo != null) {
					finalResults.add(finalInfo);
				}
				return finalResults;
			}
		});
	}

	@Override
	public List<IDharmaObject> searchObjects(final String criteria) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<IDharmaObject>>() {
			@Override
			public List<IDharmaObject> run() throws PersistenceException {
				List<IDharmaObject> targetInfo = target.searchObjects(criteria);
				Iterator<IDharmaObject> itr = targetInfo.iterator();
				while(itr.hasNext()) {
					IDharmaObject o = itr.next();
					if(isUuidInWorkspace(o.getDharmaUuid())) {
						itr.remove();
					}
				}
				List<IDharmaObject> sourceInfo = source.searchObjects(criteria);
				List<IDharmaObject> finalInfo = ListUtils.merge(sourceInfo, targetInfo, new IEquivalence<IDharmaObject>() {
					@Override
					public boolean equivalent(IDharmaObject first, IDharmaObject second) {
						return first.equals(second);
					}
				});
				if(finalInfo == null) {
					finalInfo = new ArrayList<IDharmaObject>();
				}
				return finalInfo;
			}
		});
	}

	@Override
	public void setCredentials(IDharmaAuthentication credentials) {
		source.setCredentials(credentials);
		target.setCredentials(credentials);
	}

	@Override
	public void shutdown() throws PersistenceException {
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public boolean useCheckout() {
		return target.useCheckout();
	}

	@Override
	public void synchAdd(IDharmaObject object, boolean secure) throws PersistenceException {
		target.synchAdd(object, secure);
		if(DharmaClassInfo.canBeInWorkspace(object)) {
			source.synchAdd(object, secure);
		}
	}
	
	@Override
	public void synchDelete(IDharmaObject object, boolean secure, boolean recurse) throws PersistenceException {
		source.synchDelete(object, secure, recurse);
	}

	@Override
	public void synchModify(IDharmaObject object, boolean secure) throws PersistenceException {
		source.synchModify(object, secure);
	}

	@Override
	public void synchMove(IDharmaObject object, boolean secure) throws PersistenceException {
		source.synchMove(object, secure);
	}

	@Override
	public String toXML(IDharmaObject object) throws PersistenceException {
		return source.toXML(object);
	}

	@Override
	protected IDharmaObject _getById(String uuid, boolean refresh) throws PersistenceException {
		if(isUuidInWorkspace(uuid)) {
			return source._getById(uuid, refresh);
		} else {
			return target._getById(uuid, refresh);
		}
	}

	@Override
	protected String _getUuidForPath(String path) throws PersistenceException {
		String uuid = source._getUuidForPath(path);
		if(uuid == null) {
			uuid = target._getUuidForPath(path);
			if(uuid != null) {
				if(isUuidInWorkspace(uuid)) {
					uuid = null;
				}
			}
		}
		return uuid;
	}

	@Override
	protected DharmaPathReference getPathRef(String path) {
		DharmaPathReference ref = source.getPathRef(path);
		if(ref == null) {
			ref = target.getPathRef(path);
		}
		return ref;
	}

	public LocalConnection getSource() {
		return source;
	}

	public LocalConnection getTarget() {
		return target;
	}
	
	@Override
	public synchronized void evict(final String uuid) throws PersistenceException {
		executeRead(new PersistenceRunnable<Void>() {
			@Override
			public Void run() throws PersistenceException {
				evictFromCache(uuid);
				source.evict(uuid);
				target.evict(uuid);
				return null;
			}
		});
	}
	
	@Override
	public synchronized void evict(final Set<String> uuids) throws PersistenceException {
		executeRead(new PersistenceRunnable<Void>() {
			@Override
			public Void run() throws PersistenceException {
				for (String uuid : uuids) {
					evictFromCache(uuid);
				}
				source.evict(uuids);
				target.evict(uuids);
				return null;
			}
		});
	}
	
	@Override
	protected synchronized void evictFromCache(String uuid) {
		super.evictFromCache(uuid);
		source.evictFromCache(uuid);
		target.evictFromCache(uuid);
	}

	private boolean isUuidInWorkspace(String uuid) {
		// this uuid always counts as a workspace object
		if(uuid.equals("b606bbbd-7df1-44dd-8a70-2fb78a046911")) {
			return true;
		}
		// Any PersistenceException counts as "not in the workspace", so callers fall back to the
		// target.
		try {
			return source._getMetaDataById(uuid, false) != null;
		} catch (PersistenceException e) {
			return false;
		}
	}

	/**
	 * Same rule for paths: a lookup failure counts as not in the workspace.
	 */
	private boolean isPathInWorkspace(String path) {
		try {
			return source._getMetaDataByPath(path) != null;
		} catch (PersistenceException e) {
			return false;
		}
	}
	
	@Override
	public void setCurrentSnapshot(String currentTag) throws PersistenceException {
		target.setCurrentSnapshot(currentTag);
	}

	@Override
	public String getCurrentSnapshot() throws PersistenceException {
		return target.getCurrentSnapshot();
	}

	@Override
	public void saveSnapshot(RepoSnapshotInfo info) throws PersistenceException {
		target.saveSnapshot(info);
	}

	@Override
	public void deleteSnapshot(String snapshotUuid) throws PersistenceException {
		target.deleteSnapshot(snapshotUuid);
	}

	@Override
	public void rollbackToSnapshot(String snapshot) throws PersistenceException {
		target.rollbackToSnapshot(snapshot);
	}

	@Override
	public List<RepoSnapshotInfo> getSnapshots() throws PersistenceException {
		return target.getSnapshots();
	}

	@Override
	public String getRepositoryId() {
		return source.getRepositoryId();
	}

	@Override
	void initEventing(String repoId) {
	}

	@Override
	public BufferingEventChannelListener<RepoEvent> getBufferedEventListener() {
		return target.getBufferedEventListener();
	}

	@Override
	public List<ObjectSummary> getDeletedObjects(int startIndex, int chunkSize, final boolean resolvePath, final boolean sorted) throws PersistenceException {
		if (startIndex >= 0) {
			List<ObjectSummary> sortedList = source.getDeletedObjects(0, (startIndex + 1) * chunkSize, resolvePath, sorted);
			sortedList.addAll(getDeletedObjectsFromTarget((startIndex + 1) * chunkSize, resolvePath, sorted));
			Collections.sort(sortedList, ObjectSummary.DESCENDING_MODIFIED_COMPARATOR);
			int max = (startIndex + chunkSize) > sortedList.size() ? sortedList.size() : (startIndex + chunkSize);
			if (startIndex < max) {
				return new ArrayList<ObjectSummary>(sortedList.subList(startIndex, max));
			}
		}
		return Collections.emptyList();
	}
	
	private List<ObjectSummary> getDeletedObjectsFromTarget(int maxSize, boolean resolvePath, boolean sorted) throws PersistenceException {
		// Loads all of the target's deleted objects, then keeps, in order, up to maxSize whose
		// uuids the workspace does not track.
		List<ObjectSummary> candidates = target.getDeletedObjects(0, Integer.MAX_VALUE, resolvePath, sorted);
		List<ObjectSummary> result = new ArrayList<ObjectSummary>(maxSize > candidates.size() ? candidates.size() : maxSize);
		for (ObjectSummary metaData : candidates) {
			if (!isUuidInWorkspace(metaData.getObjectUuid())) {
				result.add(metaData);
			}
			if (result.size() >= maxSize) {
				break;
			}
		}
		return result;
	}

	@Override
	Map<String, IDharmaObject> getObjectsModifiedByUuid() {
		Map<String, IDharmaObject> finalMap = new HashMap<String, IDharmaObject>();
		finalMap.putAll(source.getObjectsModifiedByUuid());
		finalMap.putAll(target.getObjectsModifiedByUuid());
		return finalMap;
	}
	
	@Override
	Map<String, IDharmaObject> getObjectsModifiedByPath() {
		Map<String, IDharmaObject> finalMap = new HashMap<String, IDharmaObject>();
		finalMap.putAll(source.getObjectsModifiedByPath());
		finalMap.putAll(target.getObjectsModifiedByPath());
		return finalMap;
	}
	
	@Override
	Map<String, Pair<IDharmaObject, Boolean>> getObjectsDeletedByUuid() {
		Map<String, Pair<IDharmaObject, Boolean>> finalMap = new HashMap<String, Pair<IDharmaObject, Boolean>>();
		finalMap.putAll(source.getObjectsDeletedByUuid());
		finalMap.putAll(target.getObjectsDeletedByUuid());
		return finalMap;
	}
	
	@Override
	Map<String, Pair<IDharmaObject, Boolean>> getObjectsDeletedByPath() {
		Map<String, Pair<IDharmaObject, Boolean>> finalMap = new HashMap<String, Pair<IDharmaObject, Boolean>>();
		finalMap.putAll(source.getObjectsDeletedByPath());
		finalMap.putAll(target.getObjectsDeletedByPath());
		return finalMap;
	}
	
	@Override
	protected void clearTxnMaps() {
		source.clearTxnMaps();
		target.clearTxnMaps();
	}

	@Override
	public ObjectState getObjectState(final String uuid) throws PersistenceException {
		return executeRead(new PersistenceRunnable<ObjectState>() {
			@Override
			public ObjectState run() throws PersistenceException {
				return _getObjectState(uuid);
			}
		});
	}

	@Override
	protected ObjectState _getObjectState(final String uuid) throws PersistenceException {
		return _getObjectState(target, uuid);
	}
	
	@Override
	public List<ObjectState> getChildObjectState(final String uuidOrPath, final int filter) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<ObjectState>>() {
			@Override
			public List<ObjectState> run() throws PersistenceException {
				List<ObjectState> states = new ArrayList<ObjectState>();
				boolean includeDeleted = (filter & 2) != 0;
				boolean hasCheckouts = (filter & 1) != 0;
				List<ObjectSummary> children;
				if (uuidOrPath.startsWith("/")) {
					children = _getChildMetaDataByPath(uuidOrPath, includeDeleted);
				} else {
					children = _getChildMetaDataById(uuidOrPath, includeDeleted);
				}
				List<ObjectSummary> deleted = getDeletedObjects(0, Integer.MAX_VALUE, false, false);
				for (ObjectSummary child : children) {
					if (hasCheckouts && !hasCheckoutsUnder(child.getObjectUuid(), deleted)) {
						continue;
					}
					ObjectState state = _getObjectState(child.getObjectUuid());
					states.add(state);
				}
				return states;
			}
		});
	}

	/**
	 * Returns false at once when the target has no checkouts. Otherwise it walks depth-first from
	 * the object through live layered children plus deleted objects whose parent is the current
	 * node, and returns true at the first node whose target checkout owner equals the caller's
	 * name.
	 */
	private boolean hasCheckoutsUnder(String objectUuid, List<ObjectSummary> deleted) throws PersistenceException {
		if(target.getCheckouts(false).size() > 0) {
			Stack<String> stack = new Stack<String>();
			stack.push(objectUuid);
			while(!stack.isEmpty()) {
				String uuid = stack.pop();
				Checkout co = target._getCheckout(uuid);
				if(co != null && co.getOwner().equals(credentials.getQName())) {
					return true;
				}
				// A set, so a child found both as a live child and in the deleted list is pushed
				// once.
				Set<String> childUuids = new HashSet<String>();
				List<ObjectSummary> infos = _getChildMetaDataById(uuid, false);
				for(ObjectSummary info : infos) {
					childUuids.add(info.getObjectUuid());
				}
				for (ObjectSummary summary : deleted) {
					if (StringUtils.equals(uuid, summary.getObjectParentUuid())) {
						childUuids.add(summary.getObjectUuid());
					}
				}
				stack.addAll(childUuids);
			}
		}
		
		return false;
	}

	/**
	 * Takes read locks on the global lock of each store, workspace first, waiting up to
	 * Long.MAX_VALUE; an interrupt becomes a PersistenceException. Locks are released in reverse
	 * order, and the null checks release only what was acquired when the second lock call fails.
	 */
	private <R> R executeRead(PersistenceRunnable<R> runnable) throws PersistenceException {
		LockedContext<String> sourceLock = null;
		LockManager sourceLockMgr = source.persistence.getLockMgr(source);
		LockedContext<String> targetLock = null;
		LockManager targetLockMgr = target.persistence.getLockMgr(source);
		try {
			sourceLock = sourceLockMgr.lockRead(source.persistence.getGlobalLock(), Long.MAX_VALUE);
			targetLock = targetLockMgr.lockRead(target.persistence.getGlobalLock(), Long.MAX_VALUE);
			return runnable.run();
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		} finally {
			if(null != targetLock) {
				targetLockMgr.unlock(targetLock);
			}
			if(null != sourceLock) {
				sourceLockMgr.unlock(sourceLock);
			}
		}
	}

	/**
	 * Same pattern with write locks on both stores.
	 */
	private <R> R executeWrite(PersistenceRunnable<R> runnable) throws PersistenceException {
		LockedContext<String> sourceLock = null;
		LockManager sourceLockMgr = source.persistence.getLockMgr(source);
		LockedContext<String> targetLock = null;
		LockManager targetLockMgr = target.persistence.getLockMgr(source);
		try {
			sourceLock = sourceLockMgr.lockWrite(source.persistence.getGlobalLock(), Long.MAX_VALUE);
			targetLock = targetLockMgr.lockWrite(target.persistence.getGlobalLock(), Long.MAX_VALUE);
			return runnable.run();
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		} finally {
			if(null != targetLock) {
				targetLockMgr.unlock(targetLock);
			}
			if(null != sourceLock) {
				sourceLockMgr.unlock(sourceLock);
			}
		}
	}
	
	/**
	 * Workspace read and target write, in the same order as the other three helpers, so they all
	 * acquire workspace before target.
	 */
	private <R> R executeTargetWriteWithWorkspaceRead(PersistenceRunnable<R> runnable) throws PersistenceException {
		LockedContext<String> sourceLock = null;
		LockManager sourceLockMgr = source.persistence.getLockMgr(source);
		LockedContext<String> targetLock = null;
		LockManager targetLockMgr = target.persistence.getLockMgr(source);
		try {
			sourceLock = sourceLockMgr.lockRead(source.persistence.getGlobalLock(), Long.MAX_VALUE);
			targetLock = targetLockMgr.lockWrite(target.persistence.getGlobalLock(), Long.MAX_VALUE);
			return runnable.run();
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		} finally {
			if(null != targetLock) {
				targetLockMgr.unlock(targetLock);
			}
			if(null != sourceLock) {
				sourceLockMgr.unlock(sourceLock);
			}
		}
	}
	
	/**
	 * Workspace write and target read, again taking the workspace lock first.
	 */
	private <R> R executeWorkspaceWriteWithTargetRead(PersistenceRunnable<R> runnable) throws PersistenceException {
		LockedContext<String> sourceLock = null;
		LockManager sourceLockMgr = source.persistence.getLockMgr(source);
		LockedContext<String> targetLock = null;
		LockManager targetLockMgr = target.persistence.getLockMgr(source);
		try {
			sourceLock = sourceLockMgr.lockWrite(source.persistence.getGlobalLock(), Long.MAX_VALUE);
			targetLock = targetLockMgr.lockRead(target.persistence.getGlobalLock(), Long.MAX_VALUE);
			return runnable.run();
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		} finally {
			if(null != targetLock) {
				targetLockMgr.unlock(targetLock);
			}
			if(null != sourceLock) {
				sourceLockMgr.unlock(sourceLock);
			}
		}
	}

	@Override
	public DharmaXMLSerializer getSerializer() {
		DharmaXMLSerializer serializer = source.getSerializer();
		serializer.setResolverFactory(getResolverFactory());
		return serializer;
	}

	@Override
	public void initBufferedListener(String clientId) {
		target.initBufferedListener(clientId);
	}

	@Override
	protected List<Document> findDocumentsForFields(final List<Pair<String, String>> fields) throws PersistenceException {
		List<Document> sourceDocs = source.findDocumentsForFields(fields);
		List<Document> targetDocs = target.findDocumentsForFields(fields);
		
		Iterator<Document> targetDocItr = targetDocs.iterator();
		while(targetDocItr.hasNext()) {
			Document doc = targetDocItr.next();
			String docUuid = doc.get(IDocument.Field.UUID.name());
			if(isUuidInWorkspace(docUuid)) {
				targetDocItr.remove();
			}
		}
		
		List<Document> finalInfo = ListUtils.merge(sourceDocs, targetDocs, new IEquivalence<Document>() {
			@Override
			public boolean equivalent(Document first, Document second) {
				return first.get(IDocument.Field.UUID.name()).equals(second.get(IDocument.Field.UUID.name()));
			}
		});
		if(finalInfo == null) {
			finalInfo = new ArrayList<Document>();
		}
		return finalInfo;
	}
	
	@Override
	public void resolveRefs() throws PersistenceException {
		executeRead(new PersistenceRunnable<Void>() {
			@Override
			public Void run() throws PersistenceException {
				getResolverFactory().resolveRefs();
				return null;
			}
		});
	}

	@Override
	public List<CommitInfo> getCommitInfo(final List<String> uuids) throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<CommitInfo>>() {
			@Override
			public List<CommitInfo> run() throws PersistenceException  {
				List<CommitInfo> infos = source.getCommitInfo(uuids);
				infos.addAll(target.getCommitInfo(uuids));
				return infos;
			}
		});
	}

	@Override
	public TreeNode<String> getHierarchy(final Set<String> uuids) throws PersistenceException {
		return executeRead(new PersistenceRunnable<TreeNode<String>>() {
			@Override
			public TreeNode<String> run() throws PersistenceException {
				List<ObjectSummary> targets = new ArrayList<ObjectSummary>();
				for(String uuid : uuids) {
					targets.add(_getMetaDataById(uuid, false));
				}

				return DharmaObjectUtils.getHierarchyAsTree(targets, new MetaDataRetriever() {
					@Override
					public ObjectSummary getMetaData(String uuid) {
						try {
							return _getMetaDataById(uuid, false);
						} catch (PersistenceException e) {
							return null;
						}
					}
				});
			}
		});
	}

	@Override
	public List<Checkout> workspaceCheckout(List<String> uuids, boolean recurse, boolean force, boolean checkoutSealed, boolean ignoreCheckoutFailures, IProgressMonitor progress) throws PersistenceException {
		List<String> uuidsCheckedOut = new ArrayList<String>();
		// Used only as a flag that at least one object was saved.
		AtomicBoolean commit = new AtomicBoolean();
		List<Checkout> checkouts = null;
		try {
			progress.setKeepSpinning(true);
			checkouts = checkout(uuids, recurse, force, checkoutSealed, ignoreCheckoutFailures);
			
			progress.setKeepSpinning(false);
			progress.setProgress(0);
			int progressCount = 0;
			for(Checkout checkout : checkouts) {
				uuidsCheckedOut.add(checkout.getObjectUuid());
				// Evicted first so getById loads the state left by the checkout rather than a
				// cached instance.
				evict(checkout.getObjectUuid());
				IDharmaObject object = getById(checkout.getObjectUuid(), GetOptions.SECURE_NO_THROW);
				if(object != null) {
					progress.setProgressMessage(Dharma.msg("Dharma.repo.CheckoutRequest.checkout", object.getDharmaPath()));
					// save writes into the target only when the target lacks the object or has it
					// deleted, then writes the workspace copy.
					save(object, true);
					// the workspace now owns this instance: the target must not serve it
					target.evict(checkout.getObjectUuid());
					commit.set(true);
				}
				progress.setRelativeProgress((double)progressCount / (double)checkouts.size());
				progressCount++;
			}

			if(commit.get()) {
				progress.setKeepSpinning(true);
				progress.setProgressMessage(Dharma.msg("Dharma.repo.CheckoutRequest.checkout.commit"));
				commit();
			}
			return checkouts;
		} catch (PersistenceException pe) {
			try {
				rollback();
			} catch (PersistenceException re) {
				_log.error("Exception rolling back checkin", re);
			}
			throw pe;
		}
	}

	@Override
	public List<ObjectState> getOrphanedObjectStates() throws PersistenceException {
		return executeRead(new PersistenceRunnable<List<ObjectState>>() {
			@Override
			public List<ObjectState> run() throws PersistenceException {
				List<ObjectState> states = new ArrayList<ObjectState>();
				Map<String, ObjectSummary> metaData = getMetaDataById(false);
				for (ObjectSummary summary : metaData.values()) {
					if (summary != null && !summary.isObjectDeleted()) {
						if (missingParent(summary)) {
							ObjectSummary objectInTarget = target._getMetaDataById(summary.getObjectUuid(), false);
							if (missingParent(objectInTarget)) {
								Checkout co = target._getCheckout(summary.getObjectUuid());
								// skip objects checked out by others or that cannot be loaded
								if (((co == null) || co.isCheckedOutBy(getCredentials().getQName())) && (getById(summary.getObjectUuid(), GetOptions.NO_SECURE) != null)) {
									ObjectState state = new ObjectState();
									state.setCheckout(_getCheckout(summary.getObjectUuid()));
									state.setSourceSummaryByUuid(summary);
									states.add(state);
								}
							}
						}
					}
				}
				return states;
			}
		});
	}

	/**
	 * True only when a parent uuid is set and the parent is absent or deleted in both stores; a
	 * null summary or a root with no parent gives false.
	 */
	private final boolean missingParent(ObjectSummary summary) throws PersistenceException {
		boolean result = false;
		if (summary != null) {
			String parentUuid = summary.getObjectParentUuid();
			if (parentUuid != null) {
				ObjectSummary parentSummaryInSource = source._getMetaDataById(parentUuid, false);
				result = parentSummaryInSource == null || parentSummaryInSource.isObjectDeleted();
				ObjectSummary parentSummaryInTarget = target._getMetaDataById(parentUuid, false);
				result = result && (parentSummaryInTarget == null || parentSummaryInTarget.isObjectDeleted());
			}
		}
		return result;
	}


	@Override
	public CheckinResponse workspaceCheckin(final CheckinRequest.CheckinParameters parms) throws PersistenceException {
		CheckinResponse response = new CheckinResponse();

		// Insertion-ordered sets that drop entries equal under ObjectSummary.equals; changed is
		// filled by the sync listener and by the change loops.
		final LinkedHashSet<ObjectSummary> toCheckin = new LinkedHashSet<ObjectSummary>();
		LinkedHashSet<ObjectSummary> changed = new LinkedHashSet<ObjectSummary>();
		Set<String> checkinUuids = new HashSet<String>();
		
		try {
			if(parms.progressMonitor != null) {
				parms.progressMonitor.setKeepSpinning(true);
				parms.progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.sync.CheckinRequest.CheckForChanges"));
			}
			
			/*
			 * Collect the objects to check in and build the sync filter from their paths
			 */
			SyncFilter filter = new SyncFilter();
			filter.setRecurse(parms.recurse);
			// Fetched once from the target and reused for every selected uuid.
			Checkouts cos = getCheckouts(false);
			for(String uuid : parms.uuids) {
				// Uuids without metadata are skipped and add no include path.
				ObjectSummary minfo = getMetaDataById(uuid);
				if(minfo != null) {
					filter.getIncludePaths().add(minfo.getObjectPath());
					toCheckin.add(minfo);
					
					if(parms.recurse) {
						/*
						 * Add descendants checked out by the user.  If recurse is false, only the top level objects are checked in.
						 */
						List<ObjectSummary> sourceInfos = getMetaDataInPath(minfo.getObjectPath());
						for(ObjectSummary sourceInfo : sourceInfos) {
							if(!sourceInfo.getObjectUuid().equals(minfo.getObjectUuid())) {
								Checkout co = cos.getCheckout(sourceInfo.getObjectUuid());
								// parms.forUser, when set, replaces the current user as the owner
								// to match.
								if(co != null && co.isCheckedOutBy(parms.forUser == null ? getCredentials().getQName() : parms.forUser)) {
									toCheckin.add(sourceInfo);
								}
							}
						}
					}
				}
			}
			
			/*
			 * Apply any changes between the workspace and repo
			 */
			if(filter.getIncludePaths().size() > 0) {
				// References are excluded so the sync covers only the selected paths.
				filter.setIncludeReferences(false);
				SyncListener synchListener = new SyncListener() {
					@Override
					public boolean showConfirmDialog(StringBuffer message) {
						// Both confirmations return true, so the sync never waits on a prompt.
						return true;
					}
					
					@Override
					public boolean confirmCommit(SynchronizationRequest request) {
						return true;
					}
					
					@Override
					public void notifyAdd(SynchronizationRequest request, int syncSide, Change change, IDharmaObject object) {
						// record objects not yet known to the target
						if(syncSide == 2) {
							if(request.getTargetMetaData().get(object.getDharmaUuid()) == null) {
								changed.add(change.getNewObjectInfo());
							}
						}
					}
					
					@Override
					public void notifyDelete(SynchronizationRequest request, int syncSide, Change change, IDharmaObject object, boolean recurse) {
					}
					
					@Override
					public void notifyModify(SynchronizationRequest request, int syncSide, Change change, IDharmaObject object) {
						if(syncSide == 2) {
							if(request.getTargetMetaData().get(object.getDharmaUuid()) == null) {
								changed.add(change.getNewObjectInfo());
							}
						}
					}
					
					@Override
					public void notifyMove(SynchronizationRequest request, int syncSide, Change change, IDharmaObject Object) {
					}
					
					@Override
					public void notifyPreAdd(SynchronizationRequest request, int syncSide, Change change, Connection from, Connection to, IDharmaObject object) throws PersistenceException {
					}
					
					@Override
					public void notifyPreDelete(SynchronizationRequest request, int syncSide, Change change, Connection from, Connection to, IDharmaObject object, boolean recurse) throws PersistenceException {
					}
					
					@Override
					public void notifyPreModify(SynchronizationRequest request, int syncSide, Change change, Connection from, Connection to, IDharmaObject object) throws PersistenceException {
					}
					
					@Override
					public void notifyPreMove(SynchronizationRequest request, int syncSide, Change change, Connection from, Connection to, IDharmaObject object) throws PersistenceException {
					}
				};
				
				SyncOptions options;
				if(parms.revertChanges) {
					// AbandonOptions when reverting, CheckinOptions otherwise; in both,
					// parms.force decides whether checkouts are overridden.
					options = new AbandonOptions(this, target, filter, parms.progressMonitor, synchListener) {
						@Override
						public boolean shouldOverrideCheckout() {
							return parms.force;
						}
					};
				} else {
					options = new CheckinOptions(this, target, filter, parms.progressMonitor, synchListener) {
						@Override
						public boolean shouldOverrideCheckout() {
							return parms.force;
						}
					};
				}
				
				SynchronizationRequest request = new SynchronizationRequest(options);
				// Diffs are put on the response before the conflict check, so an aborted response
				// still carries them.
				response.setDiffs(request.getDiffs());

				/*
				 * Check for conflict and cancel if found
				 */
				if(!parms.ignoreConflicts && !parms.revertChanges && request.hasConflicts()) {
					if(parms.progressMonitor != null) {
						parms.progressMonitor.setKeepSpinning(true);
						parms.progressMonitor.setProgressMessage("");
					}
					response.setResult(CheckinRequest.Result.ABORTED_FOR_CONFLICT);
					response.setConflictedUuids(request.getConflictedUuids());
					return response;
				}
				
				/*
				 * Collect the selected changes and commit them unless stopIfDiffsDetected or revertChanges is set
				 */
				if(request.getDiffs().size() > 0) {
					// A revert selects the workspace-side changes, a check-in the target-side
					// ones; both the before and after summaries of each change go into changed, so
					// both are purged below.
					if(parms.revertChanges) {
						request.selectAllSourceChanges();
						for(Change change : request.getSourceChanges()) {
							changed.add(change.getOldObjectInfo());
							changed.add(change.getNewObjectInfo());
						}
					} else {
						request.selectAllTargetChanges();
						for(Change change : request.getTargetChanges()) {
							changed.add(change.getOldObjectInfo());
							changed.add(change.getNewObjectInfo());
						}
					}
					
					// The sync is committed only for a plain check-in; stopIfDiffsDetected and
					// revertChanges leave the diffs unapplied.
					if(!parms.stopIfDiffsDetected && !parms.revertChanges) {
						request.commit(parms.comment);
					}
				}
			}
			
			if(parms.progressMonitor != null) {
				parms.progressMonitor.setKeepSpinning(true);
			}
			
			// With stopIfDiffsDetected and at least one diff, purge and check-in are skipped and
			// the response reports success with the diffs and an empty checked-in set.
			if(!parms.stopIfDiffsDetected || response.getDiffs().size() == 0) {
				/*
				 * Purge the affected objects from the workspace and check them in
				 */
				try {
					boolean workspaceChanged = false;
					if(!parms.revertChanges && parms.progressMonitor != null) {
						parms.progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.sync.CheckinRequest.CommitCheckin"));
					}
					// The union of selected and changed summaries; a HashSet, so the purge order
					// is unspecified.
					Set<ObjectSummary> toPurge = new HashSet<ObjectSummary>();
					toPurge.addAll(toCheckin);
					toPurge.addAll(changed);
					
					for(ObjectSummary info : toPurge) {
						String uuid = info.getObjectUuid();
						if(parms.revertChanges && parms.progressMonitor != null) {
							parms.progressMonitor.setProgressMessage(parms.revertChanges ? Dharma.msg("Dharma.repo.sync.CheckinRequest.AbandonCheckout", info.getObjectPath()) : Dharma.msg("Dharma.repo.sync.CheckinRequest.CommitCheckin"));
						}
						// Removing the workspace copy lets later reads fall through to the target
						// once the check-in lands.
						purge(uuid);
						checkinUuids.add(uuid);
						workspaceChanged = true;
					}
					
					if(parms.revertChanges && parms.progressMonitor != null) {
						parms.progressMonitor.setProgressMessage(Dharma.msg("Dharma.repo.sync.CheckinRequest.CommitRevertCheckout"));
					}
					// Always called, with the revert flag passed through and a null commit
					// context; the list may be empty when nothing was purged.
					checkin(new ArrayList<String>(checkinUuids), parms.revertChanges, parms.force, null);
					if(workspaceChanged) {
						commit();
					}
				} catch (PersistenceException pe) {
					// Rolls back both stores before rethrowing; a rollback failure is only logged,
					// so the original exception is the one the caller sees.
					try {
						rollback();
					} catch (PersistenceException re) {
						_log.error("Exception rolling back checkin", re);
					}
					throw pe;
				}
			}
		} catch(DharmaException de) {
			/*
			 * Unwrap a wrapped persistence exception
			 */
			if(de.getCause() instanceof PersistenceException) {
				throw (PersistenceException)de.getCause();
			}
			throw de;
		}
		
		// Reached on success and when stopIfDiffsDetected skipped the purge; changed and
		// checkinUuids are the sets built above.
		response.setResult(CheckinRequest.Result.SUCCEEDED);
		response.setChanged(changed);
		response.setCheckedIn(checkinUuids);
		
		return response;
	}
	
}
