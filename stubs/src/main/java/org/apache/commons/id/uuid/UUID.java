// Stand-in for Apache Commons Id (never released to a registry): a UUID, backed by java.util.UUID.
package org.apache.commons.id.uuid;

public class UUID implements java.io.Serializable {

    private final java.util.UUID uuid;

    UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    /** Parses the standard 36-character form. */
    public UUID(String uuid) {
        this(java.util.UUID.fromString(uuid));
    }

    /** The standard 36-character form, e.g. "f47ac10b-58cc-4372-a567-0e02b2c3d479". */
    @Override
    public String toString() {
        return uuid.toString();
    }
}
