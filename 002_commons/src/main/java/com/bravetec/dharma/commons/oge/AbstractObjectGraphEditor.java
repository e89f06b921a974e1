/*
 * Holds the state that object graph editors share: a CloneMap pairing originals with their copies,
 * an optional callback, a debug helper and an identical-copy flag. Subclasses supply the copy and
 * apply logic. Every lookup here goes to the current CloneMap, which setCloneMap can replace, for
 * instance so that several editors share one.
 */
package com.bravetec.dharma.commons.oge;

public abstract class AbstractObjectGraphEditor implements IObjectGraphEditor {

    private IOGECallBack _ogeCallback;
    protected OGEDebug _debug = new OGEDebug();
    private CloneMap cloneMap = new CloneMap();
    private boolean isIdentical = false;

    public AbstractObjectGraphEditor() {
        super();
    }

    public void addGraphCascadeBoundary(Object o) {
        cloneMap.addGraphCascadeBoundary(o);
    }

    public boolean isClone(Object obj) {
        // Boundaries are mapped to themselves, so without the boundary test getOriginal would
        // report them as clones.
        return !cloneMap.isGraphCascadeBoundary(obj) && cloneMap.getOriginal(obj) != null;
    }

    public Object getOriginal(Object obj) {
        return cloneMap.getOriginal(obj);
    }

    public Object getClone(Object orig) {
        return cloneMap.getClone(orig);
    }

    public CloneMap getCloneMap() {
        return cloneMap;
    }

    public void setCloneMap(CloneMap cloneMap) {
        this.cloneMap = cloneMap;
    }

    public void setOGECallback(IOGECallBack cb) {
        _ogeCallback = cb;
    }

    public IOGECallBack getCallBack() {
        return _ogeCallback;
    }

    public boolean isIdenticalCopy() {
        return isIdentical;
    }

    public void setIsIdenticalCopy(boolean isIdentical) {
        this.isIdentical = isIdentical;
    }

}
