/*
 * Converts a version 3 repository document to version 4 by turning the first extensible operation
 * node that names the web operation class into a webOp node. performUpgrade ignores its store
 * arguments and hands doc to doUpgrade, which edits the dom4j tree in place with XPath queries
 * relative to the root element. The node's Service Name entry in its fieldValues map moves into a
 * new rasRef attribute holding a path reference. doDowngrade reverses these steps on the first
 * webOp node, and getElementAttribute finds a node's attribute child by name for it.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;

public class UpgradeRepoDoc_3_x_4 implements IRepoDocumentUpgrader {

	@Override
	public List<String> getSourceVersions() {
		List <String> result = new ArrayList<String>();
		result.add("3");
		return result;
	}

	@Override
	public String getTargetVersion() {
		return "4";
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
		if (root==null) return doc;
		try {
			// The query runs against the root, so only node children directly under the root are
			// searched, and only the first match is used; the trailing /.. steps back from the
			// matching attribute to its node.
			Dom4jXPath path = new Dom4jXPath("node[@type='extensibleOp']/attribute[@name='opClassName' and text() = 'com.bravetec.dharma.model.operations.extensions.WebOperation']/..");
			Object nodeElement = path.selectSingleNode(root);
			if (nodeElement instanceof Element) {
				// Modify fieldValues map.
				path = new Dom4jXPath("attribute[@name='fieldValues']/map/map-entry[@key='Service Name']/value");
				Object serviceElement = path.selectSingleNode(nodeElement);
				if (serviceElement instanceof Element) {
					
					// Insert new rasRef attribute.
					Element attribute = ((Element)nodeElement).addElement("attribute");
					attribute.addAttribute("name", "rasRef");
					Element ref = attribute.addElement("ref");
					ref.addAttribute("path", "/Configuration/Remote Action Services/" + ((Element)serviceElement).getText());					
					
					// Remove old field from map.
					Element mapEntry = ((Element)serviceElement).getParent();
					mapEntry.getParent().remove(mapEntry);
				}

				// Modify element to be webOp.
				((Element)nodeElement).attribute("type").setValue("webOp");
			}
		}
		catch (JaxenException e) {
			// On an XPath error the document is returned with whatever edits were made before it.
			e.printStackTrace();
		}
				
		return doc;
	}
	
	/**
	 * Perform the downgrade steps on the document.
	 * 
	 * @param doc The document to downgrade.
	 * 
	 * @return The modified document.
	 */
	protected Document doDowngrade(Document doc) {
		Element root = doc.getRootElement();
		if (root==null) return doc;
		try {
			Dom4jXPath path = new Dom4jXPath("node[@type='webOp']");
			Object nodeElement = path.selectSingleNode(root);
			if (nodeElement instanceof Element) {
				
				// Put rasRef back into fieldValues.
				Element rasRefAttr = getElementAttribute((Element)nodeElement, "rasRef");
				if (rasRefAttr != null) {
					Element refAttr = rasRefAttr.element("ref");
					if (refAttr != null) {
						// The service name is taken from the ref path using '/' as the separator.
						String serviceName = StringUtils.getLastPathComponent(refAttr.attribute("path").getValue(), '/');
						Element fieldValuesAttr = getElementAttribute((Element)nodeElement, "fieldValues");
						// If fieldValues or its map is missing, no entry is rebuilt, but rasRef is
						// still removed below.
						Element map = fieldValuesAttr != null ? fieldValuesAttr.element("map") : null;
						if (map != null) {
							Element mapEntry = map.addElement("map-entry");
							mapEntry.addAttribute("key", "Service Name");
							Element value = mapEntry.addElement("value");
							value.addAttribute("type", "STRING");
							value.setText(serviceName);
						}							
					}
					
					// Remove rasRef.
					rasRefAttr.getParent().remove(rasRefAttr);
				}
				
				// Modify element type from webOp to extensibleOp.
				((Element)nodeElement).attribute("type").setValue("extensibleOp");
				
				// Add opClassName attribute.
				Element opClassNameAttr = getElementAttribute((Element)nodeElement, "opClassName");
				// opClassName is added only when absent, so the node never gets two of them.
				if (opClassNameAttr == null) {
					Element attribute = ((Element)nodeElement).addElement("attribute");
					attribute.addAttribute("name", "opClassName");
					attribute.setText("com.bravetec.dharma.model.operations.extensions.WebOperation");
				}
			}
		}
		catch (JaxenException e) {
			e.printStackTrace();
		}
				
		return doc;
	}
	
	/**
	 * Returns the first attribute child whose name attribute equals attributeName, or null;
	 * children with no name attribute are skipped.
	 */
	private static Element getElementAttribute(Element e, String attributeName) {
		Iterator i = e.elementIterator("attribute");
		while (i.hasNext()) {
			Element attrElement = (Element)i.next();
			Attribute attr = attrElement.attribute("name");
			if (attr != null && attr.getValue().equals(attributeName)) {				
				return attrElement;
			}
		}
		return null;
	}
}
