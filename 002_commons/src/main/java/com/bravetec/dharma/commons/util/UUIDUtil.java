package com.bravetec.dharma.commons.util;

import org.apache.commons.id.IdentifierGenerator;
import org.apache.commons.id.uuid.UUID;
import org.apache.commons.id.uuid.VersionFourGenerator;

/**
 * Helper class to obtain new UUID instances.
 */
public class UUIDUtil {

    /**
     * Holder class: the generator is created when getNewUUID is first called, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class _IdGeneratorHelper {
        // true is Version 1, false is version 4
        static final boolean VERSION_1_UUID_GEN = false;

        private static IdentifierGenerator _generator;
        static {
            // Always produces version 4 (random) UUIDs.
            _generator = new VersionFourGenerator();
        }

        static UUID nextUUID() {
            // The cast relies on VersionFourGenerator returning UUID instances.
            return (UUID) _generator.nextIdentifier();
        }
    }

    /**
     * Returns a new UUID instance.
     * 
     * See the Javadocs of the underlying implementation.
     * 
     */
    public static final UUID getNewUUID() {
        return _IdGeneratorHelper.nextUUID();
    }

}
