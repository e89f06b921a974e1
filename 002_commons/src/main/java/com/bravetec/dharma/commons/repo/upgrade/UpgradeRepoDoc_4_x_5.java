/*
 * Converts a version 4 document to version 5 by rewriting four role nodes, each found by a fixed
 * uuid, with a new name, annotation and capabilities value. doUpgrade calls updateRole once per
 * role, and each call looks up its node on its own, so a role that is not present is left alone.
 * performUpgrade ignores the store arguments and edits doc in place. performDowngrade returns the
 * document unchanged.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;

public class UpgradeRepoDoc_4_x_5 implements IRepoDocumentUpgrader {

	@Override
	public List<String> getSourceVersions() {
		List <String> result = new ArrayList<String>();
		result.add("4");
		return result;
	}

	@Override
	public String getTargetVersion() {
		return "5";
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
		Element root = doc.getRootElement();
		if (null == root) return doc;
		
		// The mask sets bits 0 through 8, so its value is 511; the other three roles get 0.
		updateRole(root, "ADMINISTRATOR", "Represents PAS administrators.",
				"a06bed09-9983-42af-a8ee-c34b30fd3913", ((1l << 0) | (1l << 1) | (1l << 2) | (1l << 3) | (1l << 4) | (1l << 5) | (1l << 6) | (1l << 7) | (1l << 8)));
		
		updateRole(root, "LEVEL_ONE", "Represents PAS level one users.",
				"a06bed09-9983-42af-a8ee-c34b30fd3914", 0);
		
		updateRole(root, "LEVEL_TWO", "Represents PAS level two users.",
				"a06bed09-9983-42af-a8ee-c34b30fd3915", 0);

		updateRole(root, "LEVEL_THREE", "Represents PAS level three users.",
				"a06bed09-9983-42af-a8ee-c34b30fd3916", 0);

		return doc;
	}
	
	private void updateRole(Element root, String name, String anno, 
			String uuid, long caps) {
		try {
			// The uuid is placed inside the XPath text; only role nodes directly under the root
			// are searched, and /.. returns the node that owns the matching uuid attribute.
			Dom4jXPath path = new Dom4jXPath("node[@type='role']/attribute[@name='uuid' and text() = '" + 
					uuid + "']/..");
			Object nodeObj = path.selectSingleNode(root);
			if (!(nodeObj instanceof Element))
				return;
			
			// Name and annotation are rewritten only if those attributes already exist; missing
			// ones are not created. A capabilities attribute is then appended with the value as
			// decimal text, e.g. 511 for ADMINISTRATOR.
			path = new Dom4jXPath("attribute[@name='name']");
			Object elemObj = path.selectSingleNode(nodeObj);
			if (elemObj instanceof Element)
				((Element)elemObj).setText(name);

			path = new Dom4jXPath("attribute[@name='annotation']");
			elemObj = path.selectSingleNode(nodeObj);
			if (elemObj instanceof Element)
				((Element)elemObj).setText(anno);

			((Element)nodeObj).addElement("attribute")
				.addAttribute("name", "capabilities")
				.setText(Long.toString(caps));

		} catch (JaxenException e) {
			// An XPath error is only printed, and that role is left as it was.
			e.printStackTrace();
		}
	}
	
	/**
	 * Perform the downgrade steps on the document.
	 * 
	 * @param doc The document to downgrade.
	 * 
	 * @return The modified document.
	 */
	public Document performDowngrade(Document doc) {
		return doc;
	}	
}
