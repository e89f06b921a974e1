package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;

/**
 * This is a No-op upgrade from version "13" to "14".
 */
public class UpgradeRepoDoc_13_x_14 implements IRepoDocumentUpgrader {
	
	/**
	 * Constructor
	 */
	public UpgradeRepoDoc_13_x_14() {
	}
	
	/**
	 * @return A singleton List<String>, with the value "13"
	 */
	public List<String> getSourceVersions() {
		List<String> result = new ArrayList<String>();	
        result.add("13");
		return result;
	}
	/**
	 * @return "14"
	 */
	public String getTargetVersion() {
		return "14";
	}
	
	/**
	 * Execute the document transformation.
	 * This does not do anything.
	 * @param store
	 * @param xmlStore
	 * @param doc
	 */
	public Document performUpgrade(
			Store store, 
			XMLStore xmlStore, 
			Document doc) {
		return doc;
	}

}
