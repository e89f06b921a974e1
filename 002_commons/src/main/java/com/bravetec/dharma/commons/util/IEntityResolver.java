/*
 * Contract that turns an IEntityResolvable into an object for a given authentication.
 */
package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.security.DharmaAuthentication;

public interface IEntityResolver {

   Object resolve(
                  final IEntityResolvable entity, final DharmaAuthentication authentication);

}
