/*
 * Hands out one DharmaPathReference per path. refToPaths, the stored relationship, maps each
 * reference's uuid to the reference, while pathToRefs is a transient path-to-uuid index rebuilt
 * from it on first use. The public lookups are synchronized and are the only callers of the lazy
 * getters, so both maps are built and changed under the object's lock.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.repo.annotations.DharmaClass;
import com.bravetec.dharma.commons.repo.annotations.DharmaRelationship;

import java.util.HashMap;
import java.util.Map;

@DharmaClass(registeredName="pathRefs", isSynchronizable=false, saveSummary=false)
public class PathReferences extends AbstractDharmaObject
{
    /**
     * Automatically generated
     */
    private static final long serialVersionUID = -293854216213842949L;
    public static final String NAME = "pathrefs";
    public static final String PATH = "/pathrefs";
    
    @DharmaRelationship(name="refToPaths", isRef=false, type=DharmaPathReference.class)
    private Map<String, DharmaPathReference> refToPaths = new HashMap<String, DharmaPathReference>();
    private transient Map<String, String> pathToRefs;
    
    public synchronized DharmaPathReference getPathRef(String path)
    {
    	String uuid = getPathToRefs().get(path);
        DharmaPathReference ref;
        // Unknown path: a new reference is made and entered in both maps, so later calls for the
        // same path get this one.
        if(uuid == null)
        {
            ref = new DharmaPathReference(path);
            uuid = ref.getDharmaUuid();
            getRefToPaths().put(uuid, ref);
            getPathToRefs().put(path, uuid);
        }
        else
        {
            ref = getByUuid(uuid);
            // The index knows the path but the uuid has no reference, so one is rebuilt under the
            // same uuid to keep earlier uuid lookups valid.
            if(ref == null)
            {
                ref = new DharmaPathReference(path);
                ref.setDharmaUuid(uuid);
                getRefToPaths().put(uuid, ref);
                getPathToRefs().put(path, uuid);
            }
        }
        return ref;
    }
    
    public synchronized DharmaPathReference getByUuid(String uuid)
    {
        return getRefToPaths().get(uuid);
    }
    
    private Map<String,String> getPathToRefs()
    {
        // Because the field is transient it is null after deserialization, and the index is
        // refilled from every stored reference's path.
        if(pathToRefs == null)
        {
            pathToRefs = new HashMap<String,String>();
            for(Map.Entry<String, DharmaPathReference> e : getRefToPaths().entrySet())
            {
                pathToRefs.put(e.getValue().getPath(), e.getKey());
            }
        }
        return pathToRefs;
    }
    
    private Map<String,DharmaPathReference> getRefToPaths()
    {
        if(refToPaths == null)
        {
            refToPaths = new HashMap<String,DharmaPathReference>();
        }
        return refToPaths;
    }
    
    @Override
    public String getDharmaName()
    {
        return NAME;
    }

    @Override
    public boolean shouldIndex(boolean embedded)
    {
        return true;
    }

    @Override
    public boolean isSecure()
    {
        return false;
    }

    @Override
    public boolean isGridShared()
    {
        return true;
    }
}
