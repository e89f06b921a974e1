package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

public class UpgradeRepoDoc_11_x_12 implements IRepoDocumentUpgrader {
	
	private static final Logger _log = 
		Logger.getLogger(UpgradeRepoDoc_11_x_12.class);
	
	/**
	 * Constructor
	 */
	public UpgradeRepoDoc_11_x_12() {
	}
	
	/**
	 * @return A singleton List<String>, with the value "11"
	 */
	public List<String> getSourceVersions() {
		List<String> result = new ArrayList<String>();	
        result.add("11");
		return result;
	}
	/**
	 * "12"
	 */
	public String getTargetVersion() {
		return "12";
	}
	
	/**
	 * Execute the document transformation
	 * @param store
	 * @param xmlStore
	 * @param doc
	 */
	public Document performUpgrade(
			Store store, 
			XMLStore xmlStore, 
			Document doc) {
        
		doUpgrade(store, xmlStore, doc);
		return doc;
	}
	/**
	 * @param doc
	 * @return
	 */
	@SuppressWarnings("serial")
	protected Document doUpgrade(Store store, final XMLStore xmlStore, Document doc) {
		//
		// Build a VisitorSupport to intercept relevant
		//  elements
		VisitorSupport vis = 
			new VisitorSupport() {
				@SuppressWarnings("unused")
				public void visit(Element elem) {
					if ("attribute".equals(elem.getName())
							&& "accessControlList".equalsIgnoreCase(elem.attributeValue("name"))) 
					{
						elem.setName("child");
					}
					if ("node".equals(elem.getName())
							&& "flowRunCountOp".equalsIgnoreCase(elem.attributeValue("type"))) 
					{
						try	{
							// the source name is the document's path; the store holds it with the suffix
							store.delete(xmlStore.getXMLSourceName() + ".xml", false);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
				}
			};
		doc.accept(vis);
		return doc;
	}
}
