package com.bravetec.dharma.commons.properties;

import com.bravetec.dharma.commons.oge.annotations.EntityAttribute;
import com.bravetec.dharma.commons.oge.annotations.ToMany;
import com.bravetec.dharma.commons.repo.AbstractDharmaObject;
import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;
import com.bravetec.dharma.commons.util.Dharma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bag of properties that can be retrieved via "/" delimited property paths or keys.
 */
@DharmaClass(registeredName = "propertyBag")
public class PropertyBag extends AbstractDharmaObject implements PropertyNode {

	private static final long serialVersionUID = -2880639628600383848L;
	
	@DharmaAttribute(name="key")
	@EntityAttribute
    String key;
	@DharmaAttribute(name="description")
	@EntityAttribute
    String description;

	@DharmaRelationship(name="children", isRef=false, type=PropertyNode.class)
    @ToMany(copyType="deep")
    Map<String, PropertyNode> children = new HashMap<>();

	/**
	 * The key stays null until setDharmaName assigns it.
	 */
	public PropertyBag() {
	}
	
	public PropertyBag(String key) {
		if(key==null) {
			throw new IllegalArgumentException(Dharma.msg("Dharma.properties.PropertyBag.NullKeyError"));
		}
		this.key = key;
	}
	
	@Override
	public String getKey() {
		return key;
    }

    public String getDescription() {
    	return description;
    }

    public void setDescription(String description) {
    	this.description = description;
    }
   
    private PropertyNode getPropertyNode(String key) {
    	return getPropertyNode(key,0);
    }
    /**
     * pathIdx selects the segment of the full key read in this bag. Each nested bag re-splits the
     * same key and takes the next segment, so "a/b" reads child "a" here and "b" inside it.
     */
    private PropertyNode getPropertyNode(String key, int pathIdx) {
    	String[] paths = key.split("/");
    	PropertyNode t = children.get(paths[pathIdx]);
    	// The last segment is reached, so whatever node sits there is returned, bag or property,
    	// or null.
    	if(pathIdx >= paths.length-1) {
    		return t;
    	}
    	// A missing child, or a Property in the middle of the path, ends the lookup with null.
    	if(t instanceof PropertyBag) {
    		pathIdx++;
    		return ((PropertyBag)t).getPropertyNode(key, pathIdx);
    	}
    	return null;
    }
    /**
     * Uses the key delimited by the "/" path delimiter to retrieve the value of a nested Property belonging to this PropertyBag.
     * @param key what to lookup. May be a path
     * @return the value of the Property stored at the path or null if it is not found
     */
    public String getPropertyValue(String key) {
    	Property p = getProperty(key);
    	if(p!=null) {
    		return p.getValue();
    	}
    	return null;
    }
    public Property getProperty(String key) {
    	PropertyNode node = getPropertyNode(key);
    	if(node instanceof Property) {
    		return (Property)node;
    	}
    	return null;
    }
    public PropertyBag getPropertyBag(String key) {
    	PropertyNode node = getPropertyNode(key);
    	if(node instanceof PropertyBag) {
    		return (PropertyBag)node;
    	}
    	return null;
    }
    /**
     * Returns only direct children, in a fresh list each call, in HashMap order.
     */
    public List<PropertyBag> getPropertyBags() {
    	List<PropertyBag> l = new ArrayList<PropertyBag>();
    	for(PropertyNode p: children.values()) {
    		if(p instanceof PropertyBag) {
    			l.add((PropertyBag)p);
    		}
    	}
    	return l;
    }
    public List<Property> getProperties() {
    	List<Property> l = new ArrayList<Property>();
    	for(PropertyNode p: children.values()) {
    		if(p instanceof Property) {
    			l.add((Property)p);
    		}
    	}
    	return l;
    }
    /**
     * Stores the node under its own key, replacing any node with the same key.
     */
    private void add(PropertyNode property) {
    	children.put(property.getKey(), property);
	}

	/**
	 * Add a property for the provided key
	 * @param key what to key Property by. Path nodes will be created as necessary.
	 * @param value the value to store at the key.
	 */
	public void setPropertyValue(String key, String value) {
    	String[] paths = key.split("/");
    	// A key without "/" is stored directly in this bag under the whole key.
    	if(paths.length==1) {
    		add(new Property(key,value));
    	} else {
        	PropertyBag b = this;
        	int idx;
        	for(idx=0; idx < paths.length-1; idx++) {
        		// getPropertyBag also returns null for a Property, so a Property on an
        		// intermediate segment is replaced by a new empty bag.
        		PropertyBag newb = b.getPropertyBag(paths[idx]);
        		if(newb==null) {
        			newb = new PropertyBag(paths[idx]);
        			b.add(newb);
        		}
        		b = newb;
        	}
        	// idx now points at the last segment; an existing node of that name, even a bag, is
        	// overwritten.
        	b.add(new Property(paths[idx],value));
    	}
    }
    
    @Override
    public String toString() {
    	return key + children;
    }
    
    
	@Override
	public String getDharmaName() {
		return key;
	}

	@Override
	public void setDharmaName(String name) {
		this.key=name;
	}

	@Override
	public boolean shouldIndex(boolean embedded) {
		return true;
	}


}
