package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.DharmaLazyObject;
import com.bravetec.dharma.commons.repo.DharmaXMLSerializer;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.xml.XMLStore;
import com.bravetec.dharma.commons.util.xml.XStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

/**
 * Version 7 to 8: stores viewAttributes as a serialized DharmaLazyObject and strips dharmaVersion
 * from nested nodes.
 */
public class UpgradeRepoDoc_7_x_8 implements IRepoDocumentUpgrader {

	@Override
	public List<String> getSourceVersions() {
		List <String> result = new ArrayList<String>();
		result.add("7");
		return result;
	}

	@Override
	public String getTargetVersion() {
		return "8";
	}

	@Override
	public Document performUpgrade(Store store, XMLStore storeFile, Document doc) {
		doUpgrade(doc);		
		return doc;  // Document should be modified in place, but it's okay to return it.
	}
	
	/**
	 * The only viewAttributes keys kept; every other entry is dropped by the upgrade.
	 */
	private static String[] allowedKeys = new String[] { "points", "bounds", "labelposition" };
	
	
	/**
	 * Perform the upgrade steps on the document.
	 * 
	 * @param doc The document to upgrade.
	 * 
	 * @return The modified document.
	 */
	protected Document doUpgrade(final Document doc) {
		VisitorSupport vis = new VisitorSupport() {
			public void visit(Element elem) {
				// view attributes are rewritten as a DharmaLazyObject CDATA section,
				// keeping only the entries for points, bounds, and labelposition.
				if ("attribute".equals(elem.getName()) 
						&& "viewAttributes".equals(elem.attributeValue("name"))) {

					// Reads the first child element as the map; without one, the text is the
					// XStream map that steps 1 to 2 and 2 to 3 leave.
					Map m = new HashMap();
					if (elem.elements().isEmpty())
						m.putAll(XStreamUtils.fromXML(elem.getText(), Map.class));
					else
						new DharmaXMLSerializer(true).importMap(m,(Element)elem.elements().get(0),null);
					
					CollectionUtils.filterMap(m, allowedKeys);
					
					DharmaLazyObject l = new DharmaLazyObject();
					l.setValue(m);
					
					// Clears all existing children and text so the CDATA section becomes the only
					// content.
					elem.setContent(new ArrayList());
					String s = l.exportObject();
					elem.addCDATA(s);
				}
				// delete dharma version attribute child node from all non-root nodes
				else if ("node".equals(elem.getName()) 
						&& !"root".equals(elem.getParent().getName())) {
					
					// Only nodes whose parent is not named "root" lose dharmaVersion; every
					// matching attribute is removed, not just the first.
					Iterator i = elem.elementIterator("attribute");
					while (i.hasNext()) {
						Element ae = (Element)i.next();
						if ("dharmaVersion".equals(ae.attributeValue("name"))) {
							i.remove();
						}
					}
				}
			}
		};
		
		doc.accept(vis);		
		return doc;
	}
}
