package com.bravetec.dharma.commons.repo.upgrade;

import com.bravetec.dharma.commons.repo.Store;
import com.bravetec.dharma.commons.util.xml.XMLStore;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.VisitorSupport;

/**
 * Version 6 to 7: wraps each startStep child's node in a list collection under a child renamed
 * startSteps.
 */
public class UpgradeRepoDoc_6_x_7 implements IRepoDocumentUpgrader {

	@Override
	public List<String> getSourceVersions() {
		List <String> result = new ArrayList<String>();
		result.add("6");
		return result;
	}

	@Override
	public String getTargetVersion() {
		return "7";
	}

	/**
	 * Whether this upgrader should act upon the given document.
	 * 
	 * @param doc
	 *            The document to check.
	 * @return Whether or not the document should be processed by
	 *         this upgrader.
	 */
	public boolean canProcessDocument(Document doc) {
		String docVersion = CoreUpgradeManager.getDocVersion(doc);
		return this.getSourceVersions().contains(docVersion);
	}

	@Override
	public Document performUpgrade(Store store, XMLStore storeFile, Document doc) {
		// The version is checked and set here, so a document at any other version is returned
		// untouched.
		if (canProcessDocument(doc)) {
			doUpgrade(doc);
			doc.getRootElement().attribute("version").setValue(
					getTargetVersion());
		}
		return doc; // Document should be modified in place, but it's okay to
		// return it.
	}

	public Document performDowngrade(Document doc) {
		return doc;
	}

	/**
	 * Replace the single startStep child of each node with a startSteps child
	 * holding a list collection.
	 * 
	 * @param doc
	 *            The document to upgrade.
	 * 
	 * @return The modified document.
	 */
	protected Document doUpgrade(final Document doc) {
		VisitorSupport vis = new VisitorSupport() {
			public void visit(Element elem) {
				// replace the startStep child element with an "startSteps" child carrying a list
				// of node elements. The original node element becomes part of the list.
				if ("child".equals(elem.getName())
						&& "startStep".equals(elem.attributeValue("name"))) {
						elem.attribute("name").setValue("startSteps");
						Element collectionElement = elem.addElement("collection");
						collectionElement.addAttribute("type", "list");
						// Only the first node child is moved; the collection is created first so
						// the node can be placed inside it.
						Element oldStartStepNode = elem.element("node");
						// The node must be detached first, because dom4j refuses to add a node
						// that still has a parent.
						elem.remove(oldStartStepNode);
						collectionElement.add(oldStartStepNode);
						oldStartStepNode.setParent(collectionElement);
				}
			}
		};
		doc.accept(vis);
		return doc;
	}
}
