package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.GetOptions;
import com.bravetec.dharma.commons.repo.IRepoLayoutUpgrader;
import com.bravetec.dharma.commons.repo.LocalConnection;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.PersistenceNeedsUpgradeException;
import com.bravetec.dharma.commons.repo.Repository;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Default implementation of RepoUpgradeManager.
 * 
 * Document and repo layout upgraders are registered by their source versions
 *  (from Repository.DOCUMENT_UPGRADES and Repository.REPO_LAYOUT_UPGRADES)
 *  and chained until the current version is reached.
 * 
 * The document version is kept in the "version" attribute of the root
 *  XML element of each document.
 */
public class CoreUpgradeManager implements RepoUpgradeManager{
    static final Log log = LogFactory.getLog(CoreUpgradeManager.class);

	private HashMap<String, IRepoDocumentUpgrader> documentUpgrades = new HashMap<String, IRepoDocumentUpgrader>();
	private HashMap<String, IRepoLayoutUpgrader> repoUpgrades = new HashMap<String, IRepoLayoutUpgrader>();
	
	public CoreUpgradeManager() {
		for (IRepoDocumentUpgrader upgrader : Repository.DOCUMENT_UPGRADES) {
			registerDocumentUpgrader(upgrader);
		}
		for (IRepoLayoutUpgrader upgrader : Repository.REPO_LAYOUT_UPGRADES) {
			registerRepoUpgrader(upgrader);
		}
	}
	public String getCurrentDocumentVersion() {
		return "14";
	}
	public String getCurrentRepoVersion() {
		return "4";
	}
	
	/**
	 * Tell this class that "upgrader" can handle upgrading between versions specified
	 * by its getSourceVersions() list and its "target" version's number.
	 * If a document node cannot be upgraded by any combination of registered upgraders, 
	 *  PersistenceException is thrown.
	 */
	public void registerDocumentUpgrader(IRepoDocumentUpgrader upgrader) {
        for (String s : upgrader.getSourceVersions()) {
    		documentUpgrades.put(s, upgrader);
        }
	}
	
	/**
	 * Tell this class that "upgrader" can handle upgrading between versions specified
	 * by its getSourceVersions() list and its "target" version's number.
	 * If a repo (meta data) cannot be upgraded by any combination of registered upgraders, 
	 *  PersistenceException is thrown.
	 */
	public void registerRepoUpgrader(IRepoLayoutUpgrader upgrader) {
        for (String s : upgrader.getSourceVersions()) {
    		repoUpgrades.put(s, upgrader);
        }
		
	}
	
	public boolean canProcessDocument(IRepoDocumentUpgrader upgrader, Document doc) {
		String docVersion = getDocVersion(doc);
		return (upgrader.getSourceVersions().contains(docVersion));
	}
	
	public boolean handleRepoUpgrade(LocalConnection conn, Store store) throws PersistenceException {
    	boolean upgraded = false;
    	
    	boolean upgrade = (conn.getCurrentSnapshot() == null); 	//don't upgrade snapshots
    	
    	if (upgrade) {
    		Repository repo = (Repository) conn.getByPath("/repository", GetOptions.NO_SECURE);
    		if (repo != null) {
        		IRepoLayoutUpgrader upgrader;
        		while ( (upgrader = repoUpgrades.get(repo.getRepoLayoutVersion())) != null) {
        			if (upgrader.getSourceVersions().contains(repo.getRepoLayoutVersion())) {
            			if (conn.isReadOnly()) {
            				throw new PersistenceNeedsUpgradeException();
            			}
        				log.info("Upgrading repo " + conn.getLocation() + " from " + repo.getRepoLayoutVersion() + " to " + upgrader.getTargetVersion());
            			upgrader.performUpgrade(conn);
            			repo.setRepoLayoutVersion(upgrader.getTargetVersion());
            			upgraded = true;
            			if (repo.getRepoLayoutVersion().equals(this.getCurrentRepoVersion())) {
            				break;
            			}
        			}
        		}
        		if (upgraded) {
        			store.save(conn, repo);
        			conn.commit();
        		}
	    		if (!getCurrentRepoVersion().equals(repo.getRepoLayoutVersion())) {
	    			throw new PersistenceException(Dharma.msg("Dharma.repo.upgrade.CoreUpgradeManager.IncompatibleRepoError", repo.getRepoLayoutVersion(), getCurrentRepoVersion()));
	    		}
    		}
    	}
		return upgraded;
	}
	
	public boolean handleDocumentUpgrade(
			Store store,
			XMLStore xmlStore,
			Document document) throws PersistenceException {
		boolean upgraded = false;
		if (document != null && documentUpgrades != null) {
			IRepoDocumentUpgrader upgrade;
			while ( (upgrade = documentUpgrades.get(getDocVersion(document))) != null) {
				if (upgrade.getSourceVersions().contains(getDocVersion(document))) {
					document = upgrade.performUpgrade(store, xmlStore, document);
					document.getRootElement().addAttribute("version", upgrade.getTargetVersion());
					upgraded = true;
	    			if (getDocVersion(document).equals(getCurrentDocumentVersion())) {
	    				break;
	    			}
        		}
			}
		}
		if (document != null && !getCurrentDocumentVersion().equals(getDocVersion(document))) {
			throw new PersistenceException(Dharma.msg("Dharma.repo.upgrade.CoreUpgradeManager.IncompatibleDocError", getDocVersion(document), getCurrentDocumentVersion()));
		}
		return upgraded;
	}
	
	/**
	 * Return the "version" attribute from the root element of the given XML document.
	 * Return "1" if no attribute is found there.
	 * @param document
	 * @return
	 */
	public static String getDocVersion(Document document) {
		String version=null;
		Element e = document.getRootElement();
		version = e.attributeValue("version");
		if (version == null) {
			version = "1";
		}
		return version;
		
	}
	
    /**
     * Given a doc to serialize, set a "version" attribute with the current
     * document version on the root node.
     */
    public void handleRootElementAttributes(Element rootElement) {
        rootElement.addAttribute("version", this.getCurrentDocumentVersion());
    }
}
