/*
 * Converts a version 5 document to version 6 by renaming the raw-result-source attribute of
 * expression nodes to source-type and replacing its boolean text with a named value. doUpgrade
 * walks the whole tree with a dom4j visitor, so expression nodes at any depth are changed.
 * performUpgrade ignores the store arguments and edits doc in place.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

public class UpgradeRepoDoc_5_x_6 implements IRepoDocumentUpgrader {

	@Override
	public List<String> getSourceVersions() {
		List <String> result = new ArrayList<String>();
		result.add("5");
		return result;
	}

	@Override
	public String getTargetVersion() {
		return "6";
	}

	@Override
	public Document performUpgrade(Store store, XMLStore storeFile, Document doc) {
		doUpgrade(doc);		
		return doc;  // Document should be modified in place, but it's okay to return it.
	}
	
	/**
	 * Perform the upgrade steps on the document.
	 * 
	 * @param doc The document to upgrade.
	 * 
	 * @return The modified document.
	 */
	protected Document doUpgrade(Document doc) {
		VisitorSupport vis = new VisitorSupport() {
			// Called once for each element in the document.
			public void visit(Element elem) {
				if ("node".equals(elem.getName()) && 
						"expression".equals(elem.attributeValue("type"))) {
					Iterator iter = elem.elementIterator("attribute");
					while (iter.hasNext()) {
						Element ea = (Element)iter.next();
						Attribute na = ea.attribute("name");
						// Text true becomes RAWRESULT; any other text, including false or empty,
						// becomes AVAILABLE_RESULT.
						if ("raw-result-source".equals(na.getValue())) {
							na.setValue("source-type");
							if ("true".equals(ea.getText())) 
								ea.setText("RAWRESULT");
							else
								ea.setText("AVAILABLE_RESULT");
						}
					}
				}
			}
		};
		
		// accept visits the document and every element below it.
		doc.accept(vis);		
		return doc;
	}
}
