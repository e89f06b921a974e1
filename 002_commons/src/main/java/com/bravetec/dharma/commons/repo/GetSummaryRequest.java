/*
 * Mutable parameter holder for a summary lookup: the target is named by UUID or path, versionKey
 * starts at UUIDVersionKey.LATEST, and the child and recursion flags start false until set.
 */
package com.bravetec.dharma.commons.repo;

public class GetSummaryRequest {

    private String uuid;
    
    private String path;
    
    /**
     * Callers who never call setVersionKey request LATEST.
     */
    private String versionKey = UUIDVersionKey.LATEST;
    
    private boolean returnChildren;
    
    private boolean recurse;
    
    private String tagName;
    
    public String getUuid() {
        return uuid;
    }
    
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public String getVersionKey() {
        return versionKey;
    }
    
    public void setVersionKey(String versionKey) {
        this.versionKey = versionKey;
    }
    
    /**
     * Reads the plain field only; returnChildren and recurse are independent flags with no
     * cross-check between them.
     */
    public boolean shouldReturnChildren() {
        return returnChildren;
    }
    
    public void setReturnChildren(boolean returnChildren) {
        this.returnChildren = returnChildren;
    }
    
    public boolean isRecurse() {
        return recurse;
    }
    
    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }
    
    public String getTagName() {
        return tagName;
    }
    
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
