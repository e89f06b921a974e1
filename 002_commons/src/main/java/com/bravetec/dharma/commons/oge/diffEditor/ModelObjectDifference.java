package com.bravetec.dharma.commons.oge.diffEditor;

import com.bravetec.dharma.commons.oge.OGEUtilities;

import java.lang.reflect.Field;

/**
 * A new value for one field, destField of dest. apply() writes it into dest.
 */
public class ModelObjectDifference implements IModelObjectDifference {

  /**
   * The owner and field a difference was found at, chained to the level above it.
   */
  public static class LevelInfo {
    private Object owner;
    private Field field;
    private LevelInfo previous;

    public LevelInfo(Object owner, Field field) {
      this.owner = owner;
      this.field = field;
    }

    public void setPrevious(LevelInfo previous) {
      this.previous = previous;
    }
  }

  private LevelInfo level;
  private Object dest;
  private Field destField;
  private Object value;

  public ModelObjectDifference(LevelInfo level, Object parent, Object dest, Field destField, Object value) {
    this.level = level;
    this.dest = dest;
    this.destField = destField;
    this.value = value;
  }

  public LevelInfo getLevelInfo() {
    return level;
  }

  public void apply() {
    OGEUtilities.setFieldValue(destField, dest, value);
  }

  public String toString() {
    return "Changed " + destField.getName() + " in " + dest.getClass().getSimpleName().toLowerCase() + " \"" + dest
      + "\" to \"" + value + "\"";
  }
}
