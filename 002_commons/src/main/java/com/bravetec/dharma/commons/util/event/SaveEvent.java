package com.bravetec.dharma.commons.util.event;

/**
 * A generic event to notify that an save of an entity object has occurred.
 */
public class SaveEvent extends Event {

    public static enum ActionType {
        INSERT, MODIFY, DELETE, MOVE, REFRESH, UNKNOWN;
    }

    private ActionType actionType;
    private Object oldParent;

    /**
     * Create the event with the specified subject and an unknown action type.
     * 
     * @param subject
     */
    public SaveEvent(Object subject) {
        // oldParent is null unless the three-argument constructor is used.
        this(subject, null, ActionType.UNKNOWN);
    }

    /**
     * Create the event with the specified subject and action type.
     * 
     * @param subject
     * @param type
     */
    public SaveEvent(Object subject, ActionType type) {
        this(subject, null, type);
    }

    /**
     * Create the event with the specified subject, old parent and action type.
     * 
     * @param subject
     * @param oldParent
     * @param type
     */
    public SaveEvent(Object subject, Object oldParent, ActionType type) {
        // type is stored as given, so it may be null.
        super(subject);
        this.oldParent = oldParent;
        this.actionType = type;
    }

    /**
     * @return the actionType
     */
    public ActionType getActionType() {
        return actionType;
    }

    /**
     * @param actionType
     *            the actionType to set
     */
    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a null subject instead of throwing like Event.toString.
        return actionType + ": " + String.valueOf(getSubject());
    }

    /**
     * @return the oldParent
     */
    public Object getOldParent() {
        return oldParent;
    }
}
