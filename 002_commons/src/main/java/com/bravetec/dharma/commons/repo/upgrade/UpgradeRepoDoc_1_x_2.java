/*
 * Upgrades version 1 documents to 2 by renaming and reserializing view attributes.
 * convertViewAttributes walks the tree from the root, handling children before their parent. For
 * each qualifying attribute element it reads the text as a Map with XStreamUtils and replaces it
 * with CDATA written by a plain XStream instance. The document is edited in place and returned.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;
import com.bravetec.dharma.commons.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class UpgradeRepoDoc_1_x_2 implements IRepoDocumentUpgrader {
    
    /**
     * Constructor
     */
    public UpgradeRepoDoc_1_x_2() {
    }
    
    /**
     * @return A singleton List<String>, with the value "1"
     */
    public List<String> getSourceVersions() {
        List<String> result = new ArrayList<String>();    
        result.add("1");
        return result;
    }
    /**
     * "2"
     */
    public String getTargetVersion() {
        return "2";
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
    protected Document doUpgrade(Document doc) {
        Element root = doc.getRootElement();
        convertViewAttributes(root);
        return doc;
    }
    
    private void convertViewAttributes(Element element) {
        // Children are handled first, so a parent's text is rewritten only after all of its
        // descendants have been processed.
        Iterator<Element> elementIter = element.elementIterator();
        while (elementIter.hasNext()) {
            convertViewAttributes(elementIter.next());
        }
        if (element.getName().equals("attribute")) {
            Attribute nameAttribute = element.attribute("name");
            // An element qualifies when its name is viewAttributesBlob, or when it is
            // viewAttributes and its parent's type is callout. Because || and && short-circuit,
            // the parent is consulted only in the viewAttributes case.
            if (nameAttribute.getValue().equals("viewAttributesBlob") || 
                    (nameAttribute.getValue().equals("viewAttributes") && 
                        element.getParent().attribute("type").getValue().equals("callout"))) {
                // If it's a viewAttributesBlob or callout.viewAttributes, convert to 
                //  viewAttributes and convert the serialized Map...
                nameAttribute.setValue("viewAttributes");
                @SuppressWarnings("unchecked")
                Map m = (Map) XStreamUtils.fromXML (element.getText(), Map.class);
                // Clearing the text first ensures the old serialized form does not remain beside
                // the new CDATA.
                element.setText("");
                element.addCDATA(new XStream().toXML(m));
            }
        }
    }    

}
