/*
 * Upgrades version 10 documents to version 11 by rewriting every identity node. Each node's
 * "_valuesStorage" map of byte arrays is rebuilt as a serialized security token, stored as Base64
 * CDATA under a new "token" attribute; the old attribute is then removed and a default access
 * control list is appended. performUpgrade runs a dom4j visitor over the whole document, and the
 * visitor hands each matching node to visitIdentity. visitIdentity calls getByteArray for each map
 * entry, then buildTokenElement (through the minimal _InternalSecToken) and setDefaultACL. The
 * document is changed in place and returned, and CoreUpgradeManager then stamps version "11" on
 * its root.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.security.IEncryptionService;
import com.bravetec.dharma.commons.security.ISecurityToken;
import com.bravetec.dharma.commons.security.SecurityTokenHelper;
import com.bravetec.dharma.commons.util.CollectionUtils;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.encoding.Base64;
import org.apache.commons.id.uuid.UUID;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

public class UpgradeRepoDoc_10_x_11 implements IRepoDocumentUpgrader {
	
	private static final Logger _log = 
		Logger.getLogger(UpgradeRepoDoc_10_x_11.class);
	
	/**
	 * This is a thoughtless internal ISecurityToken
	 * It is *just* enough security token to get our purposes acheived
	 */
	private static class _InternalSecToken implements ISecurityToken {
		
		/**
		 * Keys map to the raw byte values taken from the old map. The getters read straight from
		 * this map, so the token exposes exactly what it was built with.
		 */
		Map<String,byte[]> _storage;
		UUID	_sid;
		
		/**
		 * Constructor
		 * @param sid
		 * @param storage
		 */
		_InternalSecToken(String sid, Map<String, byte[]> storage) {
			_storage = storage;
			// The SID string comes either from the identity node's id attribute or from a freshly
			// generated UUID; see visitIdentity.
			_sid = new UUID(sid); 
		}
		
		public long getSerialVersionUID() {
			return 2748040957100218321L;
		}

		public UUID getSID() {
			return _sid;
		}
		
		public byte[] getRawValue(String name)
				throws com.bravetec.dharma.commons.security.SecurityException {
			return _storage.get(name);
		}

		public Set<String> getSecurityValueKeys()
				throws com.bravetec.dharma.commons.security.SecurityException {
			return _storage.keySet();
		}


		/**
		 * This setter and the add and delete methods below have empty bodies, so calling any of
		 * them leaves the token unchanged.
		 */
		public void setSID(UUID sid) {
		}
		
		public void setEncryptionService(IEncryptionService encSvc) {
		}
		
		public void addSecurityValue(String name, byte[] value,
				boolean encrypt)
				throws com.bravetec.dharma.commons.security.SecurityException {
		}
		
		public void deleteSecurityValue(String name)
				throws com.bravetec.dharma.commons.security.SecurityException {
		}
		
		public byte[] getSecurityValue(String name)
				throws com.bravetec.dharma.commons.security.SecurityException {
			// Returns null for every name; stored values are reachable only through getRawValue.
			return null;
		}
		
		public void addRawValue(String name, byte[] value)
				throws com.bravetec.dharma.commons.security.SecurityException {
		}
	}
	/**
	 * Constructor
	 */
	public UpgradeRepoDoc_10_x_11() {
	}
	
	/**
	 * @return A singleton List<String>, with the value "10"
	 */
	public List<String> getSourceVersions() {
		List<String> result = new ArrayList<String>();	
        result.add("10");
		return result;
	}
	/**
	 * "11"
	 */
	public String getTargetVersion() {
		return "11";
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
        
		doUpgrade(doc);
		return doc;
	}
	
	/**
	 * @param doc
	 * @return
	 */
	@SuppressWarnings("serial")
	protected Document doUpgrade(Document doc) {
		//
		// Build a VisitorSupport to intercept relevant
		//  elements
		VisitorSupport vis = 
			new VisitorSupport() {
				@SuppressWarnings("unused")
				public void visit(Element elem) {
					// dom4j calls this for every element during doc.accept. Only node elements
					// whose type attribute is identity, in any letter case, are rewritten.
					if ("node".equals(elem.getName()) 
							&& "identity".equalsIgnoreCase(elem.attributeValue("type"))) 
					{
						try {
							visitIdentity(elem);
						}
						catch (Exception ex) {
							// Any failure is logged and swallowed, including the unchecked
							// DharmaException from getByteArray. The remaining identity nodes are
							// therefore still processed, and the upgrade as a whole does not fail.
							_log.error("Failed to upgrade security token", ex);
						}
					}
				}
			};
		doc.accept(vis);
		return doc;
	}
	
	/**
	 * Transform the given Element
	 * @param elem
	 * @throws IOException
	 */
	private static void visitIdentity(Element elem) throws IOException {
		Attribute sidAttr = elem.attribute("id");
		String sidStr;
		// A node without an id attribute gets a new random SID for its token.
		if (sidAttr!= null) {
			sidStr = sidAttr.getValue();
		}
		else {
			sidStr = UUIDUtil.getNewUUID().toString();
		}
		
		Iterator iter = elem.elementIterator("attribute");
		while (iter.hasNext()) {
			Element attrElem = (Element) iter.next();
			// Only the first attribute child named _valuesStorage is converted, because the break
			// below ends the loop. Each identity node therefore gets at most one token and one
			// ACL, and nodes without this attribute are left unchanged.
			if ("_valuesStorage".equals(attrElem.attributeValue("name"))) {
				//
				// decompose map into <String, byte[]> Map
				//
				Element mapElement = attrElem.element("map");
				// Expects the attribute to hold a map element with map-entry children, each keyed
				// by its key attribute and holding an array of value elements.
				Iterator<Element> mi = mapElement.elementIterator("map-entry");
				Map<String,byte[]> secureValues = new HashMap<String,byte[]>();
				while( mi.hasNext()) {
					Element mapEntryElement = mi.next();
					String key = mapEntryElement.attributeValue("key");
					byte[] bytes = getByteArray(mapEntryElement);
					// An entry whose array has no value children yields null and is left out of
					// the token.
					if (bytes != null) {
						secureValues.put(key, bytes);
					}
				}
				
				// The resulting shape is attribute name=token, then node type=securityToken, then
				// _store_ holding the Base64 text.
				Element token = elem.addElement("attribute");
				token.addAttribute("name", "token");
				Element securityToken = token.addElement("node");
				securityToken.addAttribute("type", "securityToken");
				Element _store_ = securityToken.addElement("_store_");
				buildTokenElement(_store_, sidStr, secureValues);
				
				//
				// remove the old attribute
				elem.remove(attrElem);
				
				setDefaultACL(elem);
				
				
				break;
			}
		}
	}
	
	/**
	 * Add an access control list granting the EVERYBODY group permission 5.
	 * @param parent
	 */
	private static void setDefaultACL(Element parent) {
		// The same generated UUID serves as both the groupPermissions node id and the text of its
		// uuid attribute.
		String uuidStr = UUIDUtil.getNewUUID().toString();
		Element elem = parent.addElement("attribute")
			.addAttribute("name", "accessControlList");
		
		// <collection type="list">
		elem = elem.addElement("collection").addAttribute("type", "list");
		// <node type="groupPermissions" id="UUID">
		elem = elem.addElement("node")
			.addAttribute("type", "groupPermissions")
			.addAttribute("id",uuidStr);
		// <attribute name="modifiedTimestamp">millis</attribute>
		elem.addElement("attribute").addAttribute("name", "modifiedTimestamp")
			.setText (Long.toString(System.currentTimeMillis()));
		// <attribute name="perm">5</attribute>
		elem.addElement("attribute").addAttribute("name", "perm")
			.setText (Integer.toString(5));
		// <attribute name="uuid">UUID</attribute>
		elem.addElement("attribute")
			.addAttribute("name","uuid")
			.setText(uuidStr);
		
		// <child name="role">
		elem = elem.addElement("child").addAttribute("name", "role");
		// <ref pathref="/Configuration/Groups/EVERYBODY" />
		elem = elem.addElement("ref")
			.addAttribute("pathref", "/Configuration/Groups/EVERYBODY");
	}
	
	/**
	 * 
	 * @param parent
	 * @param sid
	 * @param storage
	 * @throws IOException
	 */
	private static void buildTokenElement(
		Element parent, 
		String sid,
		Map<String,byte[]> storage) throws IOException
	{
		_InternalSecToken token = new _InternalSecToken(sid, storage);
		ByteArrayOutputStream baos =
			new ByteArrayOutputStream(1024);
		// writeOut serializes the token into the buffer. The 1024 is only the initial capacity,
		// and the stream grows as needed.
		SecurityTokenHelper.writeOut(token, baos);
		byte[] data = baos.toByteArray();
	    // The serialized bytes are Base64-encoded in one piece and appended as a CDATA section of
	    // _store_.
	    String enc = Base64.encode(data, 0, data.length);
	    parent.addCDATA(enc);
	}	
	
	/**
	 * @param parent
	 * @return The byte[] that is a child of the given parent.
	 *     That is copied from the array of <value /> elements,
	 *     each representing one byte
	 */
	@SuppressWarnings("unchecked")
	protected static byte[] getByteArray(Element parent) {
		Element arrayElement = parent.element("array");
		if (null == arrayElement) {
			// DharmaException is unchecked here, since this method declares no throws clause. It
			// propagates through visitIdentity to the visitor's catch in doUpgrade.
			throw new DharmaException(Dharma.msg("Dharma.repo.upgrade.UpgradeRepoDoc_10_x_11.ArrayElementMissingError"));
		}
		List values = arrayElement.elements("value");
		if (CollectionUtils.isEmpty(values)) {
			return null;
		}
		
		// Produces one byte per value element, in document order. For example, the values 12, -1
		// and 127 give the bytes 0x0C, 0xFF and 0x7F.
		byte[] originalBytes = new byte[values.size()];
		int i=0;
		for (Element valElem : (List<Element>) values) {
			String val = valElem.getText();
			try {
				// parseByte accepts only -128 to 127, so text such as 200 or 0x1F raises
				// NumberFormatException, which is rethrown as DharmaException.
				originalBytes[i++] = Byte.parseByte(val);
			}
			catch (NumberFormatException ex) {
				throw new DharmaException(Dharma.msg("Dharma.repo.upgrade.UpgradeRepoDoc_10_x_11.UnparsableByteError"), ex);
			}
		}
			
		return originalBytes;			
	}
}
