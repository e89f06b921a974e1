package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.List;

import org.dom4j.Document;

/**
 * This class can upgrade specific schema elements of an
 * individual document from one version to another.
 * 
 * @see UpgradeRepoDoc_10_x_11 for an example!
 *
 */
public interface IRepoDocumentUpgrader {

	/**
	 * Get the list of document version ids that can be upgraded
	 * by this upgrader.
	 * For example, if you have an implementation to handle upgrading
	 * from version "10" to version "11" of a document schema, the list
	 * will just be: "10".
	 * 
	 * @return
	 */
	public List<String> getSourceVersions();
	
	/**
	 * Get the document version set by this upgrader.
	 * You can use this return value as a source for any other upgraders.
	 * @return
	 */
	public String getTargetVersion();
	
	/**
	 * Given a store and XML doc handle, call any upgrade/refactor
	 * methods needed, and then return the doc.
	 * 
	 * @param store
	 * @param fXML
	 * @param doc
	 * @return
	 */
	public Document performUpgrade(Store store, XMLStore fXML, Document doc);
}
