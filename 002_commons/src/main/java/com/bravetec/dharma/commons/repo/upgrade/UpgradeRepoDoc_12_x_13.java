/*
 * Upgrades version 12 documents to 13 by converting every attribute element named viewAttributes
 * from a Base64, Java-serialized value into XML. A dom4j visitor marks each such element with
 * io="xml". It then either deserializes the element's text and exports the object as XML content
 * or, when the text is empty, writes an exported empty map. Elements are changed in place, and
 * performUpgrade ignores its store arguments.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.repo.DharmaLazyObject;
import com.bravetec.dharma.commons.repo.DharmaXMLSerializer;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

public class UpgradeRepoDoc_12_x_13 implements IRepoDocumentUpgrader {
	
	/**
	 * Constructor
	 */
	public UpgradeRepoDoc_12_x_13() {
	}
	
	/**
	 * @return A singleton List<String>, with the value "12"
	 */
	public List<String> getSourceVersions() {
		List<String> result = new ArrayList<String>();	
        result.add("12");
		return result;
	}
	/**
	 * "13"
	 */
	public String getTargetVersion() {
		return "13";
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
					if ("attribute".equals(elem.getName())
							&& "viewAttributes".equals(elem.attributeValue("name"))) 
					{
						// The io attribute is forced to xml whether or not it already exists, and
						// this happens even when the conversion below is skipped.
						Attribute io = elem.attribute("io");
						if (io != null) {
							io.setValue("xml");
						}
						else {
							elem.addAttribute("io", "xml");
						}
						if (!StringUtils.isEmpty(elem.getText())) {
							ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(elem.getText().getBytes()));
							ObjectInputStream ois = null;
							try	{
								// ObjectInputStream reads the serialization header when it is
								// constructed. Text that does not decode to such a stream raises
								// StreamCorruptedException before setContent runs, so the element
								// keeps its existing content.
								ois = new ObjectInputStream(bais);
								Object obj = ois.readObject();
								// Existing children and text are cleared only after a successful
								// read. Plain objects are written as child XML by
								// DharmaXMLSerializer. A DharmaLazyObject writes its own exported
								// string as text, and a null export leaves the element empty.
								elem.setContent(new ArrayList());
								if (!(obj instanceof DharmaLazyObject)) {
									DharmaXMLSerializer.exportXmlObject(obj , elem);
								}
								else {
									String exported = ((DharmaLazyObject) obj).exportObject();
									if (exported != null)
										elem.setText(exported);
								}
							} catch (StreamCorruptedException sce)	{
								//DO NOTHING; it is already xml
							}
							catch (IOException e) {
								// Other read failures and unknown classes are wrapped in
								// DharmaException. It is not caught here, so it propagates out of
								// doc.accept and the upgrade.
								throw new DharmaException(e);
							} catch (ClassNotFoundException e) {
								throw new DharmaException(e);
							}
							finally {
								Dharma.close(ois);
								Dharma.close(bais);
							}
						}
						else {
							// Empty text becomes an empty map wrapped in a DharmaLazyObject, so
							// every viewAttributes element ends up with exported content.
							Map map = new HashMap();
							DharmaLazyObject lazyObject = new DharmaLazyObject();
							lazyObject.setValue(map);
							elem.setContent(new ArrayList());
							String exported = lazyObject.exportObject();
							elem.setText(exported);
						}
					}
					
				}
			};
		doc.accept(vis);
		return doc;
	}
}
