/*
 * Checks RCDefaults lookups, where configured defaults beat the fallback and system properties are
 * read too, and checks that NodeId creates its id once and stores it under the home directory.
 */
package com.bravetec.dharma.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void rcDefaultsComeFromTheBeansAndSystemPropertiesWin() {
        RCDefaults d = RCDefaults.sharedInstance();
        assertEquals(100, d.getInteger("dharma.executor.maxConcurrentRuns", 1));
        assertEquals(7, d.getInteger("no.such.key", 7));
        System.setProperty("settings.test.value", "42");
        // "${unset}" is not a usable number, so the integer lookup falls back to 5 and the boolean
        // lookup to true.
        System.setProperty("settings.test.placeholder", "${unset}");
        try {
            assertEquals(42L, d.getLong("settings.test.value", 1L));
            assertEquals(5, d.getInteger("settings.test.placeholder", 5));
            assertTrue(d.getBoolean("settings.test.placeholder", true));
        } finally {
            // System properties are JVM-wide, so they are cleared even when an assertion fails.
            System.clearProperty("settings.test.value");
            System.clearProperty("settings.test.placeholder");
        }
    }

    @Test
    public void nodeIdIsGeneratedOnceThenReadBackFromTheHome() {
        // The first lookup creates an id starting with "default-" and writes
        // node-default.properties in the home directory. A new NodeId built on that file must read
        // back the same id.
        String id = NodeId.sharedInstance().getNodeId();
        assertNotNull(id);
        assertTrue(id, id.startsWith("default-"));
        File nodeFile = new File(HomeUtil.getBravetecHome(), "node-default.properties");
        assertTrue(nodeFile.isFile());
        assertEquals(id, new NodeId(nodeFile, "default").getNodeId());
    }
}
