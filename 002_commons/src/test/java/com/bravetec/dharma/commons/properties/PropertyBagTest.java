/*
 * Checks that a property bag filled through slash-separated paths builds nested bags. It then
 * stores the bag in a repository in a temporary folder, reads it back by path, and checks each
 * leaf value, read either by its full path or through the nested bag.
 */
package com.bravetec.dharma.commons.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.DharmaClassRegistry;
import com.bravetec.dharma.commons.repo.GetOptions;
import com.bravetec.dharma.commons.repo.RepoService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyBagTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nestedBagsSetByPathAreStoredAndReadBack() throws Exception {
        // Both types are registered in the shared registry before the bag is written and read
        // back.
        DharmaClassRegistry.sharedInstance().registerClass(PropertyBag.class);
        DharmaClassRegistry.sharedInstance().registerClass(Property.class);
        PropertyBag bag = new PropertyBag("settings");
        bag.setPropertyValue("a/b/c", "deep");
        bag.setPropertyValue("a/d", "mid");
        bag.setPropertyValue("top", "flat");

        Connection repo = RepoService.open("location=" + tmp.getRoot().getPath());
        repo.add(bag, false);
        repo.commit();
        // Clearing the cache makes the path lookup below read the stored bag instead of handing
        // back the object just added.
        repo.clearCache();
        PropertyBag read = (PropertyBag) repo.getByPath("/settings", GetOptions.NO_SECURE);
        repo.close();
        assertEquals("deep", read.getPropertyValue("a/b/c"));
        assertEquals("mid", read.getPropertyBag("a").getPropertyValue("d"));
        assertEquals("flat", read.getPropertyValue("top"));
        // "a/b" names a nested bag, not a leaf, so reading it as a value gives null.
        assertNull(read.getPropertyValue("a/b"));
    }
}
