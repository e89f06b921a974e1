package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaAttribute;
import com.bravetec.dharma.commons.repo.annotations.DharmaClass;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a container for a list of {@link IDharmaObject} objects that you wish to all be stored as one object.
 */
@DharmaClass(registeredName = "objectList")
public class DharmaObjectList extends AbstractDharmaObject {

    /**
     * Serialized form identifier; changing it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = 1395725770559909513L;

    @DharmaAttribute(name = "list")
    private List<IDharmaObject> list;
    
    public DharmaObjectList() {
        // Starts with an empty list so add works right after default construction.
        list = new ArrayList<IDharmaObject>();
    }
    
    /**
     * This object should probably not be created with a null list.
     * 
     * @param list
     */
    public DharmaObjectList(List<IDharmaObject> list) {
        // Keeps the caller's list itself, not a copy; later changes to either side are shared.
        this.list = list;
    }
    
    public void add(IDharmaObject o) {
        list.add(o);
    }
    
    /**
     * Returns the live backing list, not a copy.
     */
    public List<IDharmaObject> getList() {
        return list;
    }
}
