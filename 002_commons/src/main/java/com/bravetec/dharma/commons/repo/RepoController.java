/*
 * Reads and writes the 'current' entry of repo.properties under the central conf directory, which
 * names the active repository relative to the home directory HomeUtil returns. Both methods are
 * static synchronized, so they never run at the same time within one JVM.
 */
package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Constants;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.HomeUtil;
import com.bravetec.dharma.commons.util.RCDefaults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RepoController 
{
    private static final Logger _log = Logger.getLogger(RepoController.class);
  
    /**
     * Returns the directory of the current repository.
     */
    public static synchronized String getCurrentRepo()
    {
        Properties    properties = null;

        try
        {
            properties = HomeUtil.getLocalProperties(
                Constants.CENTRAL_ROOT_DIR+Constants.CONF_ROOT+"repo.properties", false);

            // Without a 'current' key the default Central/rcrepo is used. If the file cannot be
            // loaded, the configured dharma.repository value is returned as is, without the home
            // prefix.
            return HomeUtil.getBravetecHome() +
                   File.separator + properties.getProperty("current", "Central/rcrepo");
        }
        catch (DharmaException de)
        {
            return RCDefaults.sharedInstance().getProperty("dharma.repository");
        }
    }

    /**
     * This standard setter will set the 'current' repository and save it
     * to repo.properties.
     */
    public static synchronized void setCurrentRepo(String current) 
    {
        Properties    properties = null;

        try
        {
            // Existing properties are loaded first so other keys survive the rewrite. On failure,
            // only 'current' is written.
            properties = HomeUtil.getLocalProperties(
                Constants.CENTRAL_ROOT_DIR+Constants.CONF_ROOT+"repo.properties", false);
        }
        catch (DharmaException de)
        {
            properties = new Properties();
        }


        _log.info("Setting current repository to "+current);
        properties.setProperty("current", current);

        File f = HomeUtil.getResourceAsFile(
            Constants.CENTRAL_ROOT_DIR+Constants.CONF_ROOT+"repo.properties");

        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(f);
            properties.store(fos, "");
        }
        catch (IOException e)
        {
            // A failed save is only logged, so callers are not told the setting was not kept.
            _log.error("Unable to save current repository setting to "+f, e);
        }
        finally
        {
            Dharma.close(fos);
        }
    }
}
