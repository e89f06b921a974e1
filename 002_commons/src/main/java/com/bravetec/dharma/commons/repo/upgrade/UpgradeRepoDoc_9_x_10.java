/*
 * Upgrades one repository XML document from version 9 to version 10 by reworking its access
 * control list in place. performUpgrade hands the document to doUpgrade, which reads the store's
 * source name and uses it to decide whether an Everybody group permission should be added and with
 * which permission value. It then passes the root's "node" element to convertElement. That method
 * finds or creates the accessControlList collection, adds or rewrites the Everybody entry, and
 * switches references for five more groups from idref to pathref. The same Document object is
 * changed and returned, so callers see the edits in the instance they passed in.
 */
package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.UUIDUtil;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jaxen.JaxenException;
import org.jaxen.dom4j.Dom4jXPath;

/**
 * This upgrade step performs some accessControlList surgery. For any Library, Configuration, or
 * Accelerator Pack section document that doesn't have an accessControlList object, it creates one
 * and assigns the "Everyone" Group permission. But, for any of the admin users or everyone group
 * permissions that are currently granted, it alters the idref along the path to be pathrefs
 * instead.
 */
public class UpgradeRepoDoc_9_x_10 implements IRepoDocumentUpgrader {
    @SuppressWarnings("unused")
    private static final Logger _log = Logger.getLogger(UpgradeRepoDoc_9_x_10.class);

    @Override
    public List<String> getSourceVersions() {
        // The upgrade framework matches this list against the document's current version; only "9"
        // qualifies.
        List<String> result = new ArrayList<String>();
        result.add("9");
        return result;
    }

    @Override
    public String getTargetVersion() {
        return "10";
    }

    /**
     * The doUpgrade result is ignored because every path in it returns the same doc instance that
     * was passed in.
     */
    @Override
    public Document performUpgrade(Store store, XMLStore storeFile, Document doc) {
        doUpgrade(store, storeFile, doc);
        return doc;
    }

    /**
     * The branches test the source name in order and stop at the first match, so the specific
     * folder prefixes win over the final generic /Library rule.
     */
    protected Document doUpgrade(Store store, XMLStore xmlStore, Document doc) {
        String storeName;
        try {
            // If the source name can't be read, the document is returned untouched rather than
            // failing the upgrade.
            storeName = xmlStore.getXMLSourceName();
        } catch (IOException ioe) {
            return doc;
        }
        // Documents whose root has no "node" child have nothing to convert and are returned as
        // they are.
        Element nodeElem = doc.getRootElement().element("node");
        if (nodeElem == null) {
            return doc;
        }

        // "15" is the value given to every matched branch except the last one, which lowers it to
        // "5".
        String perms = "15";
        boolean addEverybody = false;
        // Library section document, we need to add Everybody access
        if (storeName.equals("/Library/.section.xml")) {
            addEverybody = true;
        } else
        // System Configuration, we need to delete the old /Configuration/Roles folder and add Everybody
        if (storeName.startsWith("/Configuration/") && storeName.endsWith(".section.xml")) {
            addEverybody = true;

            try {
                // This delete runs again for every Configuration section document that is
                // upgraded, not just once. A PersistenceException is printed and the upgrade
                // carries on.
                store.delete("/Configuration/Roles", false);
            } catch (PersistenceException e) {
                e.printStackTrace();
            }
        } else
            // Accelerator packs section document, we need to add Everybody access
            if (storeName.startsWith("/Library/Accelerator Packs/")) {
                addEverybody = true;
            } else
                // braveTec Library files. Add Everybody access
                if (storeName.startsWith("/Library/braveTec/")) {
                    addEverybody = true;
                } else
                    // My ops flows section document, we need to add Everybody access
                    if (storeName.startsWith("/Library/My Ops Flows/")
                            && storeName.endsWith(Dharma.msg("Dharma.repo.upgrade.UpgradeRepoDoc_9_x_10.store.name.suffix"))) {
                        // Both the My Ops Flows prefix and a suffix read from a message resource
                        // must match, so other files in that folder fall through to the generic
                        // /Library check.
                        addEverybody = true;
                    } else
                        // Templates section document, we need to add Everybody access
                        if (storeName.startsWith("/Library/Templates/")) {
                            addEverybody = true;
                        } else
                            // Integrations section document, we need to add Everybody access
                            if (storeName.startsWith("/Library/Integrations/")) {
                                addEverybody = true;
                            } else
                                // Tutorials section document, we need to add Everybody access
                                if (storeName.startsWith("/Library/Tutorials/")) {
                                    addEverybody = true;
                                } else if (
                                // All other non-section, non-flow Library documents, we need to add
                                // Everybody access with perms 5
                                storeName.startsWith("/Library")
                                        && !storeName.endsWith(".section.xml")
                                        && !"flow".equals(nodeElem.attribute("type").getValue())) {
                                    // For example, "/Library/Foo/item.xml" whose node type is not
                                    // "flow" fails every earlier prefix, passes this test and gets
                                    // Everybody with "5". A file named "/Library/Foo/.section.xml"
                                    // matches nothing, so addEverybody stays false.
                                    addEverybody = true;
                                    perms = "5";
                                }

        // This is called even when addEverybody is false, so existing group idrefs are still
        // converted to pathrefs.
        convertElement(nodeElem, addEverybody, perms);

        return doc;
    }

    /**
     * Works on the accessControlList collection found directly under nodeElem. Every lookup
     * selects only the first matching node, so at most one ref per group is rewritten.
     */
    protected void convertElement(Element nodeElem, boolean addEverybody, String perms) {
        try {
            boolean section = false;
            // Section nodes keep their ACL under a "child" element and other nodes under an
            // "attribute" element, and a newly created ACL follows the same rule.
            if ("section".equals(nodeElem.attribute("type").getValue())) {
                section = true;
            }
            // Check for any permission assignments
            Dom4jXPath path = new Dom4jXPath("child[@name='accessControlList']/collection[@type='list']");
            // The "child" form is tried first and the "attribute" form only if that finds nothing.
            Object aclList = path.selectSingleNode(nodeElem);
            if (aclList == null) {
                path = new Dom4jXPath("attribute[@name='accessControlList']/collection[@type='list']");
                aclList = path.selectSingleNode(nodeElem);
            }
            if (aclList == null) {
                // With no existing ACL and no Everybody grant there is nothing to rewrite, so the
                // method returns without creating anything.
                if (!addEverybody) {
                    return;
                } else {
                    Element child;
                    if (section) {
                        child = nodeElem.addElement("child");
                    } else {
                        child = nodeElem.addElement("attribute");
                    }
                    child.addAttribute("name", "accessControlList");
                    Element coll = child.addElement("collection");
                    coll.addAttribute("type", "list");
                    // aclList now points at the new empty collection, so the Everybody lookup
                    // below fails and a fresh entry is appended, while the group lookups find
                    // nothing.
                    aclList = coll;
                }
            }

            if (addEverybody) {
                path = new Dom4jXPath(
                        "node/child[@name='role']/ref[@idref='6fbe84a8-d471-4fac-9b68-4416e17b3a15']");
                // If an Everybody ref already exists, it is rewritten in place instead of a second
                // grant being added. Its existing perm value is left as it was.
                Object everyOneRole = path.selectSingleNode(aclList);
                if (everyOneRole instanceof Element) {
                    ((Element) everyOneRole).remove(((Element) everyOneRole).attribute("idref"));
                    ((Element) everyOneRole).addAttribute("pathref",
                            "/Configuration/Groups/EVERYBODY");
                } else {
                    Element list = (Element) aclList;
                    // One new UUID serves as both the node's id attribute and its "uuid"
                    // attribute.
                    String uuid = UUIDUtil.getNewUUID().toString();
                    Element node = list.addElement("node");
                    node.addAttribute("type", "groupPermissions");
                    node.addAttribute("id", uuid);
                    Element attr = node.addElement("attribute");
                    attr.addAttribute("name", "modifiedTimestamp");
                    // The timestamp is written as milliseconds since the epoch in decimal text.
                    attr.setText(String.valueOf(System.currentTimeMillis()));
                    attr = node.addElement("attribute");
                    attr.addAttribute("name", "perm");
                    // The permission value comes from doUpgrade, so it is "15" or "5".
                    attr.setText(perms);
                    attr = node.addElement("attribute");
                    attr.addAttribute("name", "uuid");
                    attr.setText(uuid);
                    Element child = node.addElement("child");
                    child.addAttribute("name", "role");
                    attr = child.addElement("ref");
                    attr.addAttribute("pathref", "/Configuration/Groups/EVERYBODY");
                }
            }

            // System Admin
            path = new Dom4jXPath(
                    "node/child[@name='role']/ref[@idref='a06bed09-9983-42af-a8ee-c34b30fd3913']");
            // For each fixed group, the idref attribute is removed and a pathref to the group's
            // /Configuration/Groups path takes its place, so the ref is then resolved by path.
            Object role = path.selectSingleNode(aclList);
            if (role instanceof Element) {
                ((Element) role).remove(((Element) role).attribute("idref"));
                ((Element) role).addAttribute("pathref",
                        "/Configuration/Groups/ADMINISTRATOR");
            }
            // Auditor
            path = new Dom4jXPath(
                    "node/child[@name='role']/ref[@idref='5d03b4a0-9eb6-43b9-8053-dfbc6e0a778d']");
            role = path.selectSingleNode(aclList);
            if (role instanceof Element) {
                ((Element) role).remove(((Element) role).attribute("idref"));
                ((Element) role).addAttribute("pathref", "/Configuration/Groups/AUDITOR");
            }
            // Level1
            path = new Dom4jXPath(
                    "node/child[@name='role']/ref[@idref='a06bed09-9983-42af-a8ee-c34b30fd3914']");
            role = path.selectSingleNode(aclList);
            if (role instanceof Element) {
                ((Element) role).remove(((Element) role).attribute("idref"));
                ((Element) role)
                        .addAttribute("pathref", "/Configuration/Groups/LEVEL_ONE");
            }
            // Level2
            path = new Dom4jXPath(
                    "node/child[@name='role']/ref[@idref='a06bed09-9983-42af-a8ee-c34b30fd3915']");
            role = path.selectSingleNode(aclList);
            if (role instanceof Element) {
                ((Element) role).remove(((Element) role).attribute("idref"));
                ((Element) role)
                        .addAttribute("pathref", "/Configuration/Groups/LEVEL_TWO");
            }
            // Level3
            path = new Dom4jXPath(
                    "node/child[@name='role']/ref[@idref='a06bed09-9983-42af-a8ee-c34b30fd3916']");
            role = path.selectSingleNode(aclList);
            if (role instanceof Element) {
                ((Element) role).remove(((Element) role).attribute("idref"));
                ((Element) role)
                        .addAttribute("pathref", "/Configuration/Groups/LEVEL_THREE");
            }

        } catch (JaxenException je) {
            // An XPath error is printed and the method returns. Any edits made before the failure
            // stay in the document.
            je.printStackTrace();
        }

    }

}
