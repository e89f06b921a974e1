// Stand-in for Apache Commons Id (never released to a registry): a generator of identifiers.
package org.apache.commons.id;

public interface IdentifierGenerator {

    Object nextIdentifier();
}
