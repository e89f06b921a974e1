package com.bravetec.dharma.commons.repo;

import com.bravetec.dharma.commons.util.RCDefaults;
import com.bravetec.dharma.commons.util.StringUtils;

import java.util.StringTokenizer;

/**
 * This is a special properties class which is used to hold repository
 * connection properties.
 * 
 *
 */
public class RepoProperties extends RCDefaults {
	
	public enum PROPERTY {
		LOCATION 			("location"),
		AUTO_BACKUP_COUNT 	("autoBackupCount"),
		AUTO_BACKUP_FREQUENCY ("autoBackupFrequency"),
		READ_ONLY 			("readOnly"),
		SHARED 				("shared"),
		ENCRYPTED 			("encrypted"),
		PASSWORD 			("password"),
		MAX_HISTORY_LENGTH  ("maxHistoryLength");
		
		public String name;
		
		private PROPERTY(String name) {
			this.name = name;
		}
	}
	
	private static final long serialVersionUID = 3290115467699870745L;

	/**
	 * This constructor takes either a plain repository location or a list of
	 * key=value pairs separated by ';'.
	 */
	public RepoProperties(String repoLocation) {
		
		if(repoLocation.contains(";") || repoLocation.contains("=")) {
			StringTokenizer st = new StringTokenizer(repoLocation, ";");
			
			while(st.hasMoreTokens()) {
				String entry = st.nextToken();
				int eq       = entry.indexOf('=');
				String key   = eq >= 0 ? entry.substring(0, eq) : null;
				String value = eq >= 0 ? entry.substring(eq + 1) : null;
				
				if(key != null && value != null) {
					setProperty(StringUtils.trim(key), StringUtils.trim(value));
				}
			}
		}
		else {
			put(PROPERTY.LOCATION.name, repoLocation);
		}
	}
	
	/**
	 * The repository location which specifies the location of the repository.
	 */
	public String getLocation() {
		return getProperty(PROPERTY.LOCATION.name);
	}
	
	/**
	 * The auto-backup count for the repository.
	 */
	public int getAutoBackupCount() {
		return getInteger(PROPERTY.AUTO_BACKUP_COUNT.name, 10);
	}

	/**
	 * The frequency between auto backup operations on the repository.
	 */
	public int getAutoBackupFrequency() {
		return getInteger(PROPERTY.AUTO_BACKUP_FREQUENCY.name, 0);
	}
	
	/**
	 * Whether or not the repository is read only.
	 */
	public boolean isReadOnly() {
		return getBoolean(PROPERTY.READ_ONLY.name, false);
	}
	
	/**
	 * Whether or not the repository is shared.
	 */
	public boolean isShared() {
		return getBoolean(PROPERTY.SHARED.name, false);
	}
	
	/**
	 * Whether or not the repository is encrypted.
	 */
	public boolean isEncrypted() {
		return getBoolean(PROPERTY.ENCRYPTED.name, false);
	}
	
	/**
	 * The password used to connect to the repository
	 */
	public String getPassword() {
		return getProperty(PROPERTY.PASSWORD.name);
	}
	
	/**
	 * The maximum history length. 5000 by default
	 */
	public int getMaxHistoryLength() {
		return getInteger(PROPERTY.MAX_HISTORY_LENGTH.name, 5000);
	}
	
	/**
	 * Returns the properties as a string (but minus the password field).
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		for(PROPERTY key : PROPERTY.values()) {
			
			// never append password!
			if(key != PROPERTY.PASSWORD) {
				String value = getProperty(key.name);
				
				if(key != null && value != null) {
					builder.append(key.name).append("=").append(value).append(";");	
				}
			}
		}
		
		return builder.toString();
	}
	

}
