/*
 * Marker interface with no methods, taken as input by IEntityResolver.resolve.
 */
package com.bravetec.dharma.commons.util;

public interface IEntityResolvable {

}
