/*
 * Declares a named, serializable node of a parent-child tree, with children found by index or
 * name, plus details, an XPath and an icon name.
 */
package com.bravetec.dharma.commons.model;

import java.io.Serializable;
import java.util.List;

public interface ITreeObject extends Serializable {

    public ITreeObject getParent();

    public void setParent(ITreeObject parent);

    public boolean isLeaf();

    public boolean isHidden();

    public List getChildren();

    public ITreeObject getChildAtIndex(int index);

    public int getChildCount();

    public String getName();

    public void setName(String name);

    public ITreeObject getChildNamed(String name);

    public String getDetails();

    public String getXPath();

    public String getIconName();
}
