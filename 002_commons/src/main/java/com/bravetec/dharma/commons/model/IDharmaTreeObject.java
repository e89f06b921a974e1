/*
 * Marks a type that is both a repository object and a tree node, with no members of its own.
 */
package com.bravetec.dharma.commons.model;

import com.bravetec.dharma.commons.repo.IDharmaObject;

public interface IDharmaTreeObject extends IDharmaObject, ITreeObject {

}
