package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.IEncryptionService;
import com.bravetec.dharma.commons.util.ArrayUtils;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;

/**
 * Version 8 to 9: re-encrypts stored secrets, moving them from the built-in encryption service to
 * the default one.
 */
public class UpgradeRepoDoc_8_x_9 implements IRepoDocumentUpgrader {
	
	private static final Logger _log = Logger.getLogger(UpgradeRepoDoc_8_x_9.class);
	
	/**
	 * Both services are fetched once when the class loads and are shared by every upgrade.
	 */
	private static IEncryptionService builtInCrypt = EncryptorFactory.getBuiltInEncryptionServ();
	private static IEncryptionService defaultCrypt = EncryptorFactory.getDefaultEncryptionServ();
	
    @Override
    public List<String> getSourceVersions() {
        List<String> result = new ArrayList<String>();
        result.add("8");
        return result;
    }

    @Override
    public String getTargetVersion() {
        return "9";
    }

    @Override
    public Document performUpgrade(Store store, XMLStore storeFile, Document doc) {
        doUpgrade(doc);
        return doc; // Document should be modified in place, but it's okay to
        // return it.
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
			public void visit(Element elem) {
				// The path is relative to the visited element, so each staticBinding node is
				// matched while its parent is being visited.
				final String xpath = "node[@type='staticBinding']/attribute[@name='inputType' and text() = 'Encrypted']/..";
				try {
					Dom4jXPath path = new Dom4jXPath(xpath);
					List nodes = path.selectNodes(elem);
					for(Object obj : nodes) {
						if (obj instanceof Element) {
							upgradeStaticBinding((Element)obj);
						}
					}
				} 
				catch (JaxenException e) {
					_log.error("failed to migrate encrypted value for xpath: " + xpath, e);
				}
				
				// Returning ends only this element's visit; the traversal still goes on to other
				// elements.
				if ("node".equals(elem.getName())
						&& "identity".equalsIgnoreCase(elem.attributeValue("type"))) {
					visitIdentity(elem);
					return;
				}
			}
		};
		
		doc.accept(vis);
        return doc;
    }

    /**
     * Blank values are skipped. A value that cannot be decrypted or re-encrypted is removed
     * together with its attribute element.
     */
    private static void upgradeStaticBinding(Element elem) {
		// re-encrypt the text of the attribute named "value" with the default encryption service
		Iterator iter = elem.elementIterator("attribute");
		while (iter.hasNext()) {
			Element attrElem = (Element)iter.next();
			if ("value".equalsIgnoreCase(attrElem.attributeValue("name"))) {
				String desEncryptedVal = attrElem.getText();
				if (StringUtils.isBlank(desEncryptedVal)) {
					continue;
				}
				try {
					String clearVal = builtInCrypt.decrypt(desEncryptedVal);
					String cryptVal = defaultCrypt.encrypt(clearVal);
					attrElem.setText(cryptVal);
				} catch (Exception ex) {
					iter.remove();
					_log.error("failed to migrate encrypted value", ex);
				}
			}
		}
    }
	
	/**
	 * Handles only the first password entry found; the method returns right after it, even when
	 * the entry has no array.
	 */
	private static void visitIdentity(Element elem) {
		// Find the attribute named '_valuesStorage' and its <map> child
		// then find the map entry for key 'password'
		// then find the child <array element-type="PRIM_BYTE">
		// then re-encrypt it
		Iterator iter = elem.elementIterator("attribute");
		while (iter.hasNext()) {
			Element attrElem = (Element)iter.next();
			if (!"_valuesStorage".equals(attrElem.attributeValue("name"))) {
				continue;
			}
			Element mapElem = attrElem.element("map");
			if (null == mapElem) {
				continue;
			}
			Iterator mapIter = mapElem.elementIterator("map-entry");
			while (mapIter.hasNext()) {
				Element mapEntry = (Element)mapIter.next();
				if (!"password".equalsIgnoreCase(mapEntry.attributeValue("key"))) {
					continue;
				}
				Element passElem = mapEntry.element("array");
				if (null == passElem) {
					return;
				}
				try {
					byte[] newBytes = visitPassword(passElem);
					// A null or empty result removes the password entry entirely.
					if (ArrayUtils.isEmpty(newBytes)) {
						mapIter.remove();
						return;
					}
					// The old array is replaced, so the new one holds a leading 1 followed by the
					// encrypted bytes; for example, 3 encrypted bytes give 4 value children.
					mapEntry.remove(passElem);
					passElem = mapEntry.addElement("array");
					passElem.addAttribute("element-type", "PRIM_BYTE");
					// leading byte precedes the encrypted bytes
					Element valElem = passElem.addElement("value");
					valElem.addAttribute("type", "BYTE").setText("1");
					for (byte val : newBytes) {
						valElem = passElem.addElement("value");
						valElem.addAttribute("type", "BYTE");
						// Bytes are written signed, from -128 to 127, the same range
						// Byte.parseByte accepts when the value is read back.
						valElem.setText(Integer.toString(val));
					}
				} catch (Exception e) {
					// On any failure the password entry is removed rather than kept in its old
					// form.
					mapIter.remove();
					_log.error("failed to migrate system account password", e);
				}
				return;
			}
		}
	}

	/**
	 * Returns null when there are no value children; text outside -128 to 127 makes Byte.parseByte
	 * throw.
	 */
	private static byte[] visitPassword(Element elem) {
		// We have a 'passElem' which contains children 'value' tags
		// We only care about the text of those child tags
		// We'll take those strings and jam them into a byte array
		List values = elem.elements("value");
		if (CollectionUtils.isEmpty(values)) {
			return null;
		}
		byte[] originalBytes = new byte[values.size()];
		int i = 0;
		for (Element valElem : (List<Element>)values) {
			String val = valElem.getText();
			originalBytes[i++] = Byte.parseByte(val);
		}
		// the first byte is skipped; the rest is the encrypted data
		byte[] clearBytes = builtInCrypt.decrypt(originalBytes, 1, originalBytes.length - 1);
		return defaultCrypt.encrypt(clearBytes, 0, clearBytes.length);
	}
    
}
