package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.exception.DharmaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The home folder: the system property bravetec.home, else ".bravetec" under the user's home.
 */
public class HomeUtil {

    public static String getBravetecHome() {
        File home = new File(System.getProperty("bravetec.home",
            System.getProperty("user.home") + File.separator + ".bravetec"));
        if (!home.isDirectory() && !home.mkdirs())
            throw new DharmaException(Dharma.msg("Dharma.util.HomeUtil.HomeError", home));
        return home.getPath();
    }

    /**
     * The file at path under the home folder; its parent folder is created.
     */
    public static File getResourceAsFile(String path) {
        File f = new File(getBravetecHome(), path);
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Loads the properties file at path under the home folder. A missing file gives empty
     * properties unless it is required; a file that cannot be read throws.
     */
    public static Properties getLocalProperties(String path, boolean required) {
        File f = new File(getBravetecHome(), path);
        Properties properties = new Properties();
        if (!required && !f.exists())
            return properties;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            properties.load(fis);
            return properties;
        } catch (IOException e) {
            throw new DharmaException(Dharma.msg("Dharma.util.HomeUtil.PropertiesError", f), e);
        } finally {
            Dharma.close(fis);
        }
    }
}
