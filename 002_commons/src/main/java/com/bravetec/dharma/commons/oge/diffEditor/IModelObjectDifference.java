/*
 * A recorded change in an object graph that can apply itself.
 */
package com.bravetec.dharma.commons.oge.diffEditor;

public interface IModelObjectDifference {

  ModelObjectDifference.LevelInfo getLevelInfo();

  void apply();
  
}
