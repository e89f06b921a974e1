package com.bravetec.dharma.commons.security;

import java.io.Serializable;

/**
 * A group of users; groups are ordered and matched by name.
 */
public interface IGroup extends Serializable, Comparable<IGroup> {

    String getName();

    Capabilities getCapabilities();
}
