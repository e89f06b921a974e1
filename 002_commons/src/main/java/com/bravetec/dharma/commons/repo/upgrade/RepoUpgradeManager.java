package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.LocalConnection;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import org.dom4j.Document;
import org.dom4j.Element;

public interface RepoUpgradeManager {
	
	/**
	 * Upgrade the repository layout of the given connection if needed.
	 * Returns true **after** completing an upgrade.
	 * 
	 * Data nodes that need refactoring are handled by
	 *   IRepoDocumentUpgrader implementations instead.
	 */
	public boolean handleRepoUpgrade(LocalConnection conn, Store store) throws PersistenceException;
	

	/**
	 * Hook executed on an XML document to upgrade it to the current
	 * document version. Returns true if the document was upgraded.
	 */
	public boolean handleDocumentUpgrade(
			Store store, 
			XMLStore xmlStore, 
			Document document) throws PersistenceException;
	
    /**
     * Given a doc to serialize, set a "version" attribute on the root node.
     */
    public void handleRootElementAttributes(Element rootElement);
    
}
