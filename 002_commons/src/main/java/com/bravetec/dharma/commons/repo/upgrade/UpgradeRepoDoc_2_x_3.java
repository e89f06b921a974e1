/*
 * Upgrades version 2 documents to 3 by reserializing XStream data held as CDATA.
 * convertViewAttributes walks the tree from the root, handling children first. For each element
 * named attribute that contains a CDATA node, it reads the text with a plain XStream and writes it
 * back as CDATA through XStreamUtils. This is the opposite pairing to the one used in the 1-to-2
 * step.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;
import com.bravetec.dharma.commons.util.xml.XStreamUtils;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.DefaultCDATA;

public class UpgradeRepoDoc_2_x_3 implements IRepoDocumentUpgrader {
    
    /**
     * Constructor
     */
    public UpgradeRepoDoc_2_x_3() {
    }
    
    /**
     * @return A singleton List<String>, with the value "2"
     */
    public List<String> getSourceVersions() {
        List<String> result = new ArrayList<String>();    
        result.add("2");
        return result;
    }
    /**
     * "3"
     */
    public String getTargetVersion() {
        return "3";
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
        Iterator<Element> elementIter = element.elementIterator();
        while (elementIter.hasNext()) {
            convertViewAttributes(elementIter.next());
        }
        
        // If there is CDATA content, convert the attribute XStream'ed map
        List l = element.content();
        // Only content nodes that are DefaultCDATA instances set this flag. Plain text children do
        // not, so attribute elements holding ordinary text are left alone.
        boolean cdata = false;
        Iterator iter = l.iterator();
        while (iter.hasNext()) {
           Object o = iter.next();
            if (o instanceof DefaultCDATA) {
               cdata = true;
           }
        }
 

        if ( element.getName().equals("attribute") && cdata) {
            // The CDATA content is read through getText and must parse as XStream XML. A parse
            // failure is not caught here and propagates out of doUpgrade.
            String t = element.getText();
            Object o = new XStream().fromXML(t);
            // The text is cleared before the new CDATA is added, so only the rewritten form
            // remains.
            element.setText("");
            element.addCDATA(XStreamUtils.toXML(o));            
        }
    }

}
