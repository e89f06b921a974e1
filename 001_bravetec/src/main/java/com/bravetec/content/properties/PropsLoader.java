/*
 * Loads three properties files from this class's own package into public static fields when the
 * class is first initialized. A missing or unreadable file throws IllegalStateException, which
 * makes the class fail to initialize instead of leaving a field empty.
 */
package com.bravetec.content.properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The actions' descriptions, response names and return codes, read from the properties files
 * beside this class.
 */
public class PropsLoader {

    public static final Properties ACTIONDESCRIPTIONS = load("actiondescriptions.properties");
    public static final Properties RESPONSES = load("responses.properties");
    public static final Properties RETURNCODES = load("returncodes.properties");

    private static Properties load(String name) {
        Properties props = new Properties();
        // getResourceAsStream resolves a relative name against this class's package, and
        // try-with-resources closes the stream whether the load succeeds or fails.
        try (InputStream in = PropsLoader.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing " + name);
            }
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
        return props;
    }
}
