package com.bravetec.dharma.commons.oge;

/**
 * Hooks an object graph editor calls on the objects it copies or applies changes into. Each method
 * receives the editor doing the work.
 */
public interface IObjectGraphEditing {

    /**
     * Allocate a copy of this object instance. This should only allocate and
     * not copy any fields.
     * 
     * @return a blank instance to be used as the copy of this object
     */
    public Object createCopy(IObjectGraphEditor editor);

    /**
     * @return true if this instance fields should be copied to clone
     */
    public boolean shouldCopyFields(IObjectGraphEditor editor);

    /**
     * Called after this object has been copied.
     * 
     * @param clone
     *            is the copy of this object
     */
    public void didCopy(Object clone, IObjectGraphEditor editor);

    /**
     * Used in applying changes from sourceOfChange into this object instance.
     * 
     * @return true if a custom apply implementation should be done
     */
    public boolean shouldCustomApply(Object sourceOfChange, IObjectGraphEditor editor);

    /**
     * Apply changes from sourceOfChange into this object instance.
     * 
     * @param sourceOfChange
     *            is the instance that has changed
     */
    public Object apply(Object sourceOfChange, IObjectGraphEditor editor);

    /**
     * Called after the changes from sourceOfChange have been applied to us.
     * 
     * @param sourceOfChange
     *            is the instance that has changed and may be a Collection
     * @param editor is the OGE doing this work
     */
    public void didApply(Object sourceOfChange, IObjectGraphEditor editor);

}
