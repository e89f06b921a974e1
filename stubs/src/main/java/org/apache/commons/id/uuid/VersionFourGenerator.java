// Stand-in for Apache Commons Id (never released to a registry): generator of random (version 4) UUIDs.
package org.apache.commons.id.uuid;

import org.apache.commons.id.IdentifierGenerator;

public class VersionFourGenerator implements IdentifierGenerator {

    @Override
    public Object nextIdentifier() {
        return new UUID(java.util.UUID.randomUUID());
    }
}
